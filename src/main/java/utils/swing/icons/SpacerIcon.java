/*
 * Wraps another icon and reports its size grown by fixed margins, painting the inner icon shifted
 * by the top and left margins so the margins stay blank.
 */
package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with empty space around it.
 */
public class SpacerIcon implements Icon {

	private Icon icon;
	private int top, left, bottom, right;

	public SpacerIcon(Icon icon, int top, int left, int bottom, int right) {
		this.icon = icon;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public int getIconWidth() {
		// For example, a 16-pixel-wide icon with a left margin of 2 and a right margin of 4
		// reports a width of 22.
		return left + icon.getIconWidth() + right;
	}

	public int getIconHeight() {
		return top + icon.getIconHeight() + bottom;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x + left, y + top);
	}
}
