package com.birosoft.liquid;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stand-in for the Liquid look and feel, a third-party library that no package registry serves.
 * It is Swing's Metal look and feel with the switches and helpers that QuaneVikLiquidLnf and its
 * delegates call, written from those callers.
 */
public class LiquidLookAndFeel extends MetalLookAndFeel {

	/** The class-defaults table of the look and feel being installed. */
	protected static UIDefaults uiDefaults;

	protected static boolean panelTransparency = false;
	protected static boolean toolbarButtonsFocusable = false;
	static boolean toolbarFlattedButtons = true;
	private static boolean stipples = false;

	/** Flat toolbar buttons show their background only under the mouse or while pressed. */
	public static void setToolbarFlattedButtons(boolean flat) {
		toolbarFlattedButtons = flat;
	}

	public static void setPanelTransparency(boolean transparent) {
		panelTransparency = transparent;
	}

	public static void setStipples(boolean b) {
		stipples = b;
	}

	public static boolean areStipplesUsed() {
		return stipples;
	}

	/**
	 * Whether new frames and dialogs get title bars drawn by the look and feel. The stand-in has one
	 * decoration style, so the theme name is not used.
	 */
	public static void setLiquidDecorations(boolean decorate, String theme) {
		JFrame.setDefaultLookAndFeelDecorated(decorate);
		JDialog.setDefaultLookAndFeelDecorated(decorate);
	}

	/** Loads an image from the class path of the owner's class; null when there is none. */
	public static ImageIcon loadIcon(String name, Object owner) {
		URL url = owner.getClass().getClassLoader().getResource(name);
		if (url == null) {
			System.out.println("[LiquidLookAndFeel] No image " + name);
			return null;
		}
		return new ImageIcon(url);
	}
}
