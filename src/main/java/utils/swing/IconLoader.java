package utils.swing;

import java.awt.image.ImageFilter;

import javax.swing.GrayFilter;

/**
 * Image filters for icons.
 */
public class IconLoader {

	/** Turns an image into the light grey of a disabled icon. */
	public static final ImageFilter LIGHT_GRAY_FILTER = new GrayFilter(true, 50);
}
