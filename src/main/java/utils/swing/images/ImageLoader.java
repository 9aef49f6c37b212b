package utils.swing.images;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Loads images by class-path name (such as "images/16/general/tick.png") and keeps each one once
 * loaded, since list renderers ask for the same icon on every paint.
 */
public class ImageLoader {

	private static HashMap cache = new HashMap();

	/** Null, with a message, when there is no such image. */
	public static synchronized ImageIcon getImageIcon(String path) {
		// Failed loads are not cached, so each later call tries again and prints again.
		ImageIcon icon = (ImageIcon) cache.get(path);
		if (icon == null) {
			try {
				// getResource gives null for a missing path, and ImageIO.read then throws
				// IllegalArgumentException, which is caught below.
				URL url = ImageLoader.class.getClassLoader().getResource(path);
				icon = new ImageIcon(ImageIO.read(url));
				cache.put(path, icon);
			} catch (Exception e) {
				System.out.println("[ImageLoader] Unable to load " + path + ": " + e);
			}
		}
		return icon;
	}

	public static Image getImage(String path) {
		ImageIcon icon = getImageIcon(path);
		return icon == null ? null : icon.getImage();
	}

	/** The base icon with the overlay drawn over its bottom right corner. */
	public static ImageIcon getOverlayedIcon(ImageIcon base, ImageIcon overlay) {
		int w = base.getIconWidth();
		int h = base.getIconHeight();
		// ARGB keeps the transparency of both icons.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		base.paintIcon(null, g, 0, 0);
		// The overlay is anchored to the bottom right corner: an 8x8 overlay on a 16x16 base is
		// drawn at (8,8).
		overlay.paintIcon(null, g, w - overlay.getIconWidth(), h - overlay.getIconHeight());
		g.dispose();
		return new ImageIcon(image);
	}
}
