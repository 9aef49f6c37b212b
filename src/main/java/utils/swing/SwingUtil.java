package utils.swing;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Sizing rules shared by the windows.
 */
public class SwingUtil {

	/** Reference text field whose preferred size and background the fixed-width fields copy. */
	public static final JTextField JTEXTFIELD_REF = new JTextField(12);

	/** Gives every component the preferred width of the widest one; heights stay their own. */
	public static void setSizesToWidest(JComponent... components) {
		// Two passes: every width is measured before any is set. With no components, nothing
		// changes.
		int widest = 0;
		for (int i = 0; i < components.length; i++) {
			widest = Math.max(widest, components[i].getPreferredSize().width);
		}
		for (int i = 0; i < components.length; i++) {
			setWidth(components[i], widest);
		}
	}

	/** Fixes the preferred and minimum width; the height stays the preferred one. */
	public static void setWidth(JComponent c, int width) {
		// The maximum size is left alone, so a stretching layout can still make the component
		// wider.
		Dimension d = new Dimension(width, c.getPreferredSize().height);
		c.setPreferredSize(d);
		c.setMinimumSize(d);
	}

	/** Fixes the preferred and minimum height; the width stays the preferred one. */
	public static void setHeight(JComponent c, int height) {
		Dimension d = new Dimension(c.getPreferredSize().width, height);
		c.setPreferredSize(d);
		c.setMinimumSize(d);
	}
}
