package com.syrorio.sdesktop;

import javax.swing.ImageIcon;

import utils.swing.images.ImageLoader;

/**
 * The logos shown on the client's windows. This build has one brand, whose 32x32 logo is
 * images/logos/logo/SH_Blue_32x32.png.
 */
public class ClientBranding {

	private static final ClientBranding INSTANCE = new ClientBranding();

	public static ClientBranding get() {
		return INSTANCE;
	}

	/** The 32x32 logo; this build has no variant for the flag to pick. */
	public ImageIcon getLogo32(boolean flag) {
		return ImageLoader.getImageIcon("images/logos/logo/SH_Blue_32x32.png");
	}
}
