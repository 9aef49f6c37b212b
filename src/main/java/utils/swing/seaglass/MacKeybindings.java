/*
 * Rewrites the text-component focus input maps named in KEYS inside a UIDefaults table. Each map
 * is copied into a new map, with Ctrl key-press strokes turned into Command strokes and every
 * other stroke kept. The copy then replaces the entry; entries that are missing or are not
 * InputMaps are left alone.
 */
package utils.swing.seaglass;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.plaf.InputMapUIResource;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * macOS key bindings for the text components: every binding made with Ctrl is made with the
 * Command key instead (Command-C copies, Command-A selects all, ...).
 */
public class MacKeybindings {

	private static final String[] KEYS = {"TextField.focusInputMap", "PasswordField.focusInputMap",
			"FormattedTextField.focusInputMap", "TextArea.focusInputMap", "TextPane.focusInputMap",
			"EditorPane.focusInputMap"};

	public static void installKeybindings(UIDefaults table) {
		for (int i = 0; i < KEYS.length; i++) {
			Object o = table.get(KEYS[i]);
			if (!(o instanceof InputMap)) continue;
			InputMap from = (InputMap) o;
			InputMap to = new InputMapUIResource();
			// allKeys includes the bindings of parent maps, so the new map, which has no parent,
			// holds them all directly.
			KeyStroke[] keys = from.allKeys();
			for (int k = 0; keys != null && k < keys.length; k++) {
				KeyStroke ks = keys[k];
				int mod = ks.getModifiers();
				if ((mod & InputEvent.CTRL_DOWN_MASK) != 0 && ks.getKeyEventType() == KeyEvent.KEY_PRESSED) {
					// Both Ctrl masks are cleared and the meta mask is added, so Ctrl+Shift+Z
					// becomes Command+Shift+Z.
					mod = (mod & ~(InputEvent.CTRL_DOWN_MASK | InputEvent.CTRL_MASK)) | InputEvent.META_DOWN_MASK;
					ks = KeyStroke.getKeyStroke(ks.getKeyCode(), mod, ks.isOnKeyRelease());
				}
				// The action is looked up with the original stroke, because the rewritten one is
				// not in the source map.
				to.put(ks, from.get(keys[k]));
			}
			table.put(KEYS[i], to);
		}
	}
}
