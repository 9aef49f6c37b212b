package utils.swing.cui.layouts;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.layout.GbPanel;

/**
 * Lays out form fields one per row, each label left of its input.
 */
public class CUIHorizontalPanel {

	private GbPanel root;
	private boolean fillWidth;
	private CUIField[] fields = new CUIField[0];

	/** fillWidth: the inputs stretch to the panel's width rather than keep their own. */
	public CUIHorizontalPanel(Insets insets, boolean fillWidth) {
		root = new GbPanel(insets);
		this.fillWidth = fillWidth;
	}

	public JComponent getRootComponent() {
		return root;
	}

	public void addAll(CUIField[] add) {
		// New fields go after the existing ones, so fields added over several calls stack in call
		// order.
		CUIField[] all = new CUIField[fields.length + add.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(add, 0, all, fields.length, add.length);
		for (int i = 0; i < add.length; i++) {
			// The row is counted from the old length, which is why fields is replaced only after
			// the loop. For example, with 2 fields already present, the first new field lands on
			// row 2.
			int row = fields.length + i;
			if (add[i].getLabel() != null) {
				// The label sits in column 0, right-aligned. A null label leaves that cell empty,
				// but the input still goes in column 1.
				root.add(new JLabel(add[i].getLabel()), 0, row, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
			}
			root.add(add[i].getComponent(), 1, row, 1, 1, 1, 1, GridBagConstraints.WEST,
					fillWidth ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE);
		}
		fields = all;
	}

	/** Tells the listener of every change in any field. */
	public void addChangeListener(AbstractField.ChangeListener listener) {
		// Only fields already added are hooked up. Fields added by a later addAll do not get this
		// listener.
		for (int i = 0; i < fields.length; i++) {
			fields[i].addChangeListener(listener);
		}
	}

	/** True when every field is valid. */
	public boolean isValid() {
		for (int i = 0; i < fields.length; i++) {
			// Stops at the first invalid field. A panel with no fields counts as valid.
			if (!fields[i].isValid()) return false;
		}
		return true;
	}

	/**
	 * The value of each field, in order. The fields hold plain text, so the
	 * caller's translations are not needed for it.
	 */
	public ResultPair[] getFilledOutResults(ResourceBundle bundle) {
		ResultPair[] results = new ResultPair[fields.length];
		for (int i = 0; i < fields.length; i++) {
			results[i] = new ResultPair(fields[i].getValue());
		}
		return results;
	}
}
