/*
 * A one-line form field whose component is the bare JTextField, with no scroll pane around it.
 */
package utils.swing.cui.types.fields;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A one-line text field of a form.
 */
public class TextField extends AbstractField {

	private JTextField field = new JTextField();

	public TextField(String label, String defaultValue) {
		super(label);
		// The default is set before the document listener is added, so filling it in notifies no
		// change listener.
		setDefaultValue(defaultValue);
		field.getDocument().addDocumentListener(this);
	}

	protected JTextComponent getTextComponent() {
		return field;
	}

	public JComponent getComponent() {
		return field;
	}
}
