package utils.swing.components;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A label whose HTML text wraps to the label's width: its preferred height is the height of the
 * text at its current width, and a change of width asks for a new layout. Its preferred width is
 * at most DEFAULT_WIDTH, so long texts wrap rather than widen the window.
 */
public class JWrapLabel extends JLabel {

	private static final int DEFAULT_WIDTH = 300;

	public JWrapLabel() {
		super();
	}

	public JWrapLabel(String text) {
		super(text);
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		View view = (View) getClientProperty(BasicHTML.propertyKey);
		// Plain text, or a preferred size set explicitly, keeps JLabel's own sizing.
		if (view == null || isPreferredSizeSet()) {
			return d;
		}
		Insets in = getInsets();
		int width = Math.min(d.width, DEFAULT_WIDTH);
		// The HTML is laid out at the real width once the label has one, otherwise at the capped
		// width, less the insets. The width is at least 1.
		view.setSize(Math.max(1, (getWidth() > 0 ? getWidth() : width) - in.left - in.right), 0);
		return new Dimension(width, (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + in.top + in.bottom);
	}

	public Dimension getMinimumSize() {
		Dimension d = getPreferredSize();
		// A minimum width of 1 lets layouts shrink the label, and the text then wraps further.
		return new Dimension(Math.min(d.width, 1), d.height);
	}

	public void setBounds(int x, int y, int w, int h) {
		// Compared before super updates the width. Only a change of width triggers a new layout.
		boolean widthChanged = w != getWidth();
		super.setBounds(x, y, w, h);
		if (widthChanged && getClientProperty(BasicHTML.propertyKey) != null) {
			revalidate();
		}
	}
}
