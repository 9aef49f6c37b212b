package com.syrorio.sdesktop;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The product's logos for its windows.
 */
public class ClientBranding
{
	static final String LOGO_32 = "/images/logos/logo/SH_Blue_32x32.png";

	/**
	 * One shared instance, made when the class loads.
	 */
	static ClientBranding branding = new ClientBranding();

	public static ClientBranding get()
	{
		return branding;
	}

	/**
	 * The 32x32 logo, for window icons. There is one logo, whatever the flag; null if its image is
	 * missing.
	 */
	public ImageIcon getLogo32(boolean flag)
	{
		// The leading slash resolves from the classpath root. Looked up again on every call.
		URL url = ClientBranding.class.getResource(LOGO_32);
		return url == null ? null : new ImageIcon(url);
	}
}
