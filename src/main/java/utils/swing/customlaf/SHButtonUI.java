/*
 * Leaves buttons to the inherited delegate unless they carry the makeButtonBlue flag. For a
 * flagged button, update fills a rounded vertical gradient itself, paintButtonPressed draws
 * nothing, and paintText draws white text while the button is enabled. isBlue is checked on every
 * paint, so the flag and the content-area setting take effect as soon as either changes.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import com.birosoft.liquid.LiquidButtonUI;

/**
 * Button delegate of the custom look and feel. A button marked with makeButtonBlue, the main
 * button of a window, is drawn blue with white text.
 */
public class SHButtonUI extends LiquidButtonUI {

	/**
	 * Client property key; only Boolean.TRUE counts as set.
	 */
	private static final String BLUE = "SHButtonUI.blue";

	public static ComponentUI createUI(JComponent c) {
		return new SHButtonUI();
	}

	/** Marks the main button of a window; it takes effect under this look and feel only. */
	public static void makeButtonBlue(JButton button) {
		button.putClientProperty(BLUE, Boolean.TRUE);
		button.repaint();
	}

	private static boolean isBlue(JComponent c) {
		// A flagged button whose content area is not filled keeps the inherited painting.
		return Boolean.TRUE.equals(c.getClientProperty(BLUE)) && ((AbstractButton) c).isContentAreaFilled();
	}

	public void update(Graphics g, JComponent c) {
		if (!isBlue(c)) {
			super.update(g, c);
			return;
		}
		ButtonModel m = ((AbstractButton) c).getModel();
		Color top = new Color(110, 165, 235), bottom = new Color(40, 100, 200);
		if (!m.isEnabled()) {
			top = new Color(185, 205, 230);
			bottom = new Color(150, 175, 210);
		} else if (m.isArmed() && m.isPressed()) {
			// While armed and pressed, the top takes a darker form of the bottom colour, so the
			// shading runs the other way.
			top = bottom.darker();
		}
		// A copy of the graphics is used so the antialiasing hint and the gradient paint do not
		// carry over into paint(g, c).
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(new GradientPaint(0, 0, top, 0, c.getHeight(), bottom));
		g2.fillRoundRect(1, 1, c.getWidth() - 2, c.getHeight() - 2, 6, 6);
		g2.dispose();
		// The background is already drawn, so only paint is called for the icon and text, not the
		// inherited update.
		paint(g, c);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		if (!isBlue(b)) super.paintButtonPressed(g, b);
	}

	protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
		// A disabled flagged button keeps the inherited disabled text colour.
		if (!isBlue(c) || !c.isEnabled()) {
			super.paintText(g, c, textRect, text);
			return;
		}
		g.setColor(Color.WHITE);
		// The baseline is the text rectangle's top plus the font ascent; getTextShiftOffset moves
		// the text as the inherited painter does.
		BasicGraphicsUtils.drawStringUnderlineCharAt(c, (Graphics2D) g, text, ((AbstractButton) c).getDisplayedMnemonicIndex(),
				textRect.x + getTextShiftOffset(), textRect.y + c.getFontMetrics(c.getFont()).getAscent() + getTextShiftOffset());
	}
}
