package utils.swing.cui.types;

import javax.swing.JComponent;

import utils.swing.cui.types.fields.AbstractField;

/**
 * One labelled input of a form.
 */
public interface CUIField {

	/** The label text, or null for none. */
	public String getLabel();

	/** The input component, without its label. */
	public JComponent getComponent();

	/**
	 * The field's current text.
	 */
	public String getValue();

	/**
	 * The panel is valid only while every one of its fields is.
	 */
	public boolean isValid();

	public void addChangeListener(AbstractField.ChangeListener listener);
}
