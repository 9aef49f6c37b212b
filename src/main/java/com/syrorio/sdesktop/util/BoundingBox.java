package com.syrorio.sdesktop.util;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A rectangle that grows to take in the points added to it.
 */
public class BoundingBox
{
	Rectangle rect;

	public BoundingBox(Rectangle start)
	{
		// Copied in and out, so callers never share the rectangle held here.
		rect = new Rectangle(start);
	}

	public void addPoint(Point p)
	{
		rect.add(p);
	}

	public Rectangle getRect()
	{
		return new Rectangle(rect);
	}
}
