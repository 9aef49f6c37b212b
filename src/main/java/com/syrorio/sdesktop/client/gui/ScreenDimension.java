package com.syrorio.sdesktop.client.gui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * The bounds of one screen, relative to the top left of all screens together (the origin of the
 * grab coordinates).
 */
public class ScreenDimension
{
	int x, y, width, height;

	public ScreenDimension(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** one entry per screen device; none when there is no screen */
	public static ScreenDimension[] detectScreenDimensions()
	{
		// getScreenDevices throws HeadlessException without a display, so headless returns an
		// empty array.
		if (GraphicsEnvironment.isHeadless())
			return new ScreenDimension[0];
		GraphicsDevice[] devs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		Rectangle[] r = new Rectangle[devs.length];
		int minx = 0, miny = 0;
		for (int i = 0; i < devs.length; i++)
		{
			r[i] = devs[i].getDefaultConfiguration().getBounds();
			// i == 0 seeds the minimum with the first screen. Bounds may be negative for screens
			// left of or above the primary.
			if (i == 0 || r[i].x < minx)
				minx = r[i].x;
			if (i == 0 || r[i].y < miny)
				miny = r[i].y;
		}
		ScreenDimension[] dims = new ScreenDimension[devs.length];
		for (int i = 0; i < devs.length; i++)
			dims[i] = new ScreenDimension(r[i].x-minx, r[i].y-miny, r[i].width, r[i].height);
		return dims;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
}
