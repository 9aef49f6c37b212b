package utils.swing.cui.types.fields;

import java.util.ArrayList;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import utils.swing.cui.types.CUIField;

/**
 * A text field of a form. It is valid while it holds text other than blanks, and tells its
 * change listeners of every edit.
 */
public abstract class AbstractField implements CUIField, DocumentListener {

	/** Told of every change to a field's value. */
	public interface ChangeListener {
		public void changed();
	}

	private String label;
	/**
	 * Listeners in the order added. Adding one twice makes it hear each change twice.
	 */
	private ArrayList listeners = new ArrayList();

	protected AbstractField(String label) {
		this.label = label;
	}

	/** The component that holds the text. */
	protected abstract JTextComponent getTextComponent();

	public String getLabel() {
		return label;
	}

	/** Puts text in the field; null empties it. */
	public void setDefaultValue(String value) {
		getTextComponent().setText(value);
		// Puts the caret at the start, so a long default shows its beginning.
		getTextComponent().setCaretPosition(0);
	}

	public String getValue() {
		return getTextComponent().getText();
	}

	public boolean isValid() {
		// Empty or blank-only text is invalid; for example, "   " fails.
		return getValue().trim().length() > 0;
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Every kind of document change reaches each listener once, in the order added. removeUpdate
	 * and changedUpdate go through here as well.
	 */
	public void insertUpdate(DocumentEvent e) {
		for (int i = 0; i < listeners.size(); i++) {
			((ChangeListener) listeners.get(i)).changed();
		}
	}

	public void removeUpdate(DocumentEvent e) {
		insertUpdate(e);
	}

	public void changedUpdate(DocumentEvent e) {
		insertUpdate(e);
	}
}
