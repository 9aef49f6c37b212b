package com.syrorio.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes an image as a 24-bit Windows bitmap.
 */
public class BMPFile {
	/**
	 * Saves the top-left w x h pixels of img to file.
	 */
	public static void saveBitmap(String file, BufferedImage img, int w, int h) throws IOException {
		// The new image starts black, so any part outside img stays black. Drawing into it drops
		// alpha and crops img to w x h.
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		rgb.getGraphics().drawImage(img, 0, 0, null);
		ImageIO.write(rgb, "bmp", new File(file));
	}
}
