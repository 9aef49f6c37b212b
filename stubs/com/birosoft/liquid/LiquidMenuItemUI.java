package com.birosoft.liquid;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JMenuItem;
import javax.swing.plaf.basic.BasicMenuItemUI;

import com.birosoft.liquid.skin.Skin;

/**
 * Part of the Liquid look-and-feel stand-in (see LiquidLookAndFeel). The item under the mouse is
 * drawn with the first frame of the top skin over the selection colour.
 */
public class LiquidMenuItemUI extends BasicMenuItemUI {

	private static Skin topSkin;

	protected void paintBackground(Graphics g, JMenuItem item, Color bgColor) {
		super.paintBackground(g, item, bgColor);
		if (topSkin != null && item.getModel().isArmed()) {
			topSkin.draw(g, 0, 0, 0, item.getWidth(), item.getHeight());
		}
	}
}
