package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Border of text fields and scroll panes: a grey line, with the given insets (by default 3 above
 * and below, 4 at the sides).
 */
public class SHTextFieldBorder extends AbstractBorder implements UIResource {

	private static final Color LINE = new Color(150, 155, 165);

	private Insets insets;

	public SHTextFieldBorder() {
		this(new Insets(3, 4, 3, 4));
	}

	public SHTextFieldBorder(Insets insets) {
		// The Insets object is kept as given, not copied.
		this.insets = insets;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(LINE);
		// w - 1 and h - 1 keep the one-pixel line inside the component; a width of 100 draws
		// columns 0 to 99.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public Insets getBorderInsets(Component c, Insets in) {
		// Fills the caller's Insets instead of creating a new one, and returns that same object.
		in.set(insets.top, insets.left, insets.bottom, insets.right);
		return in;
	}
}
