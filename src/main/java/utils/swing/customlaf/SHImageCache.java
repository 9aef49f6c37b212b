package utils.swing.customlaf;

import javax.imageio.ImageIO;

/**
 * Where decoded images are cached.
 */
public class SHImageCache {

	/** Image decoding caches in memory rather than in temporary files. */
	public static void installAsDefaultCache() {
		// This is a global ImageIO setting and affects every later stream in the process.
		ImageIO.setUseCache(false);
	}
}
