package utils.swing;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 *   JTextField that has a constant fixed size,
 *   which is encapsulated within the JFixedWidthTextField class
 *
 */
public class JFixedWidthTextField extends JTextField {

	/**
	 * Captured once at class load, so neither the text nor the column count changes the reported
	 * preferred size.
	 */
	private static final Dimension bestSize = SwingUtil.JTEXTFIELD_REF.getPreferredSize();
	
	public JFixedWidthTextField(){ }

	public JFixedWidthTextField(String string){
		super(string);
	}

	public Dimension getPreferredSize(){
		return bestSize;
	}

}
