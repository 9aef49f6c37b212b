package com.syrorio.shelp.util;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

/**
 * Reads where the mouse pointer is on this machine's screen.
 */
public class MousePositionUtil
{
	/** false without a screen, where the pointer can't be read */
	public boolean isAvailable()
	{
		// Headless is checked first because MouseInfo throws there.
		return !GraphicsEnvironment.isHeadless() && getRobustLocationSum() != null;
	}

	/** the pointer in screen coordinates, or null when it is on no screen */
	public Point getLocation()
	{
		PointerInfo info = MouseInfo.getPointerInfo();
		return info == null ? null : info.getLocation();
	}

	/** as getLocation, but null instead of an exception when the pointer can't be read */
	public Point getRobustLocationSum()
	{
		try
		{
			return getLocation();
		}
		catch (Throwable t)
		{
			// Any failure, errors included, counts as an unreadable pointer.
			return null;
		}
	}
}
