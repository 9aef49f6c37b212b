package utils.swing.cui.types.fields;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * A text area of a form; its component is the scroll pane around the area.
 */
public class TextAreaField extends AbstractField {

	private JTextArea area = new JTextArea();
	private JScrollPane scroll = new JScrollPane(area);

	public TextAreaField(String label, String defaultValue) {
		super(label);
		// The default goes in before the area listens to its document, so setting it reports no
		// change.
		setDefaultValue(defaultValue);
		area.getDocument().addDocumentListener(this);
	}

	protected JTextComponent getTextComponent() {
		return area;
	}

	/**
	 * The scroll pane is what gets laid out; getTextArea returns the area itself.
	 */
	public JComponent getComponent() {
		return scroll;
	}

	public JTextArea getTextArea() {
		return area;
	}
}
