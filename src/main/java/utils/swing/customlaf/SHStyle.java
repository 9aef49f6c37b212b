package utils.swing.customlaf;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Colours and borders the windows share.
 */
public class SHStyle {

	/** Background of the button and group panels. */
	public static Color BACKGROUND_COLOR = new Color(236, 240, 245);

	/** Grey of example and hint texts. */
	public static Color EXAMPLE_TEXT_COLOR = new Color(120, 120, 120);

	/**
	 * A 3-pixel empty margin on every side. Like every field here it is shared and not final, so
	 * assigning a new value changes it for all later users.
	 */
	public static Border EMPTYBORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);

	/** A thin grey line with rounded corners. */
	public static Border ROUNDRECTBORDER = new LineBorder(new Color(170, 175, 185), 1, true);
}
