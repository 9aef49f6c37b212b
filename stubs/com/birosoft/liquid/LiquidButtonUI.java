package com.birosoft.liquid;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.plaf.metal.MetalButtonUI;

import com.birosoft.liquid.skin.Skin;

/**
 * Part of the Liquid look-and-feel stand-in (see LiquidLookAndFeel). Buttons are drawn with the
 * button skin, or in a toolbar with the toolbar skin; while a skin has no image the button is drawn
 * as in Metal. The stand-in ships no skin images of its own.
 */
public class LiquidButtonUI extends MetalButtonUI {

	private static Skin skinButton;
	private static Skin skinToolbar;

	public Skin getSkinButton() {
		if (skinButton == null) {
			skinButton = new Skin("images/button.png", 4, 10, 9, 10, 9);
		}
		return skinButton;
	}

	public Skin getSkinToolbar() {
		if (skinToolbar == null) {
			skinToolbar = new Skin("images/toolbar.png", 4, 5, 5, 5, 5);
		}
		return skinToolbar;
	}

	/** Frames: 0 normal, 1 under the mouse, 2 pressed, 3 disabled. */
	public void update(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		boolean inToolbar = c.getParent() instanceof JToolBar;
		if (inToolbar && LiquidLookAndFeel.toolbarFlattedButtons && !m.isRollover() && !m.isPressed()) {
			paint(g, c);
			return;
		}
		int frame = !m.isEnabled() ? 3 : m.isArmed() && m.isPressed() ? 2 : m.isRollover() ? 1 : 0;
		Skin skin = inToolbar ? getSkinToolbar() : getSkinButton();
		if (b.isContentAreaFilled() && skin.draw(g, frame, 0, 0, c.getWidth(), c.getHeight())) {
			paint(g, c);
		} else {
			super.update(g, c);
		}
	}
}
