package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalMenuBarUI;

/**
 * MenuBar delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHMenuBarUI extends MetalMenuBarUI {

	public static ComponentUI createUI(JComponent c) {
		// Each menu bar gets its own delegate, created reflectively by the look and feel.
		return new SHMenuBarUI();
	}
}
