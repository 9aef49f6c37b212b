/*
 * Keeps the framebuffer inside a TYPE_INT_RGB BufferedImage, whose own int data array becomes the
 * inherited pixel array, so setRGB writes straight into the image.
 */
package utils.vnc.encoders.datatarget;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Framebuffer held in a BufferedImage; the decoders write into its pixel array.
 */
public class BufferedImageTarget extends IntArrayTarget
{
	/**
	 * It has no initializer on purpose: the super constructor has already set it through the
	 * overridden setScreenSize.
	 */
	BufferedImage image;

	public BufferedImageTarget(int width, int height)
	{
		super(width, height);
	}

	public BufferedImage getBufferedImage()
	{
		return image;
	}

	public void setScreenSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}
}
