package utils.swing;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPasswordField;

import utils.ostools.OS;

/**
 *  JPasswordField that has an invariant size, determined when the class is loaded.
 *  Uses JTextField.getPreferredSize to determine a constant size for itself. 
 */
public class JFixedWidthPasswordField extends JPasswordField {

	/** used when the object is constructed, and when setPreferredSize is called */
	private static Dimension dummyDimension = SwingUtil.JTEXTFIELD_REF.getPreferredSize();

	/**
	 * Captured once at class load from the reference JTextField, so setBackground has no visible
	 * effect.
	 */
	private static Color dummyColor = SwingUtil.JTEXTFIELD_REF.getBackground();



	/**
	 * Only this constructor sets the bullet echo character on macOS; the column constructor keeps
	 * the default.
	 */
	public JFixedWidthPasswordField(){

		if (OS.isMacOS()) {
			setEchoChar('\u2022');
		}

	}


	public JFixedWidthPasswordField(int columnCount) {
		super(columnCount);
	}




	public Dimension getPreferredSize() {
		return dummyDimension;
	}

	public Dimension getMinimumSize() {
		return dummyDimension;
	}


	public Color getBackground() {
		return dummyColor;
	}


	public void setPreferredSize(Dimension dim) {
		super.setPreferredSize(dim);
		// The static size is shared, so this call changes the size reported by every instance,
		// existing and future.
		dummyDimension = dim;
	}


}
