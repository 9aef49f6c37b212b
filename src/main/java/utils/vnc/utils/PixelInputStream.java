package utils.vnc.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import utils.vnc.PixelFormat;

/**
 * Reads RFB pixels in a given pixel format and returns them as 0xRRGGBB.
 */
public class PixelInputStream extends DataInputStream
{
	PixelFormat format;

	public PixelInputStream(PixelFormat format, InputStream in)
	{
		super(in);
		this.format = format;
	}

	public int readPixel() throws IOException
	{
		return toRGB(readValue(format.bitsPerPixel / 8));
	}

	/**
	 * The ZRLE compressed pixel: 3 bytes where a 32 bit true colour pixel has
	 * its colours in the low or the high 3 bytes, else a whole pixel.
	 */
	public int readCPixel() throws IOException
	{
		PixelFormat f = format;
		if (!f.trueColour || f.bitsPerPixel != 32 || f.depth > 24) return readPixel();
		int used = f.redMax << f.redShift | f.greenMax << f.greenShift | f.blueMax << f.blueShift;
		boolean low = (used & 0xFF000000) == 0;
		// Colours in both the top byte and the bottom byte cannot fit in three bytes.
		if (!low && (used & 0xFF) != 0) return readPixel();
		int v = readValue(3);
		// A high-aligned value is shifted back into place before its colours are split.
		return toRGB(low ? v : v << 8);
	}

	private int readValue(int bytes) throws IOException
	{
		int v = 0;
		for (int i = 0; i < bytes; i++)
		{
			int b = readUnsignedByte();
			// Bytes 01 02 give 0x0102 big-endian and 0x0201 little-endian.
			if (format.bigEndian) v = v << 8 | b;
			else v |= b << (8 * i);
		}
		return v;
	}

	private int toRGB(int v)
	{
		PixelFormat f = format;
		// Scales each channel to 0..255; with redMax 31, a red of 16 becomes 131.
		int r = ((v >>> f.redShift) & f.redMax) * 255 / f.redMax;
		int g = ((v >>> f.greenShift) & f.greenMax) * 255 / f.greenMax;
		int b = ((v >>> f.blueShift) & f.blueMax) * 255 / f.blueMax;
		return r << 16 | g << 8 | b;
	}
}
