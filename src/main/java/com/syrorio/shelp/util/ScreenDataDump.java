package com.syrorio.shelp.util;

import com.syrorio.utils.LogicalArray;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes part of a pixel array to a PNG file, to look at what the screen code worked on.
 */
public class ScreenDataDump
{
	public static void dumpToPng(String file, LogicalArray a, int x, int y, int w, int h) throws IOException
	{
		// TYPE_INT_RGB ignores the top byte of each pixel, so any alpha is dropped.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// x,y is the area's top-left corner in a. The whole w x h area is read from a.
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				img.setRGB(i, j, a.getXY(x+i, y+j));
		ImageIO.write(img, "png", new File(file));
	}
}
