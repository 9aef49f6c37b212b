/*
 * Stores a width-by-height framebuffer as one row-major int array, indexed y * width + x, for
 * example (3, 2) at 2 * width + 3.
 */
package utils.vnc.encoders.datatarget;

/**
 * Framebuffer held in a row-major int array of 0xRRGGBB pixels.
 */
public class IntArrayTarget implements ImageDataInterface
{
	int width, height;
	int[] pixels;

	public IntArrayTarget(int width, int height)
	{
		setScreenSize(width, height);
	}

	public void setRGB(int x, int y, int rgb)
	{
		pixels[y * width + x] = rgb;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int[] getPixels()
	{
		return pixels;
	}

	public void setScreenSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		// A resize replaces the array, so arrays taken earlier from getPixels go stale and the new
		// one starts all zero, which is black.
		pixels = new int[width * height];
	}
}
