/*
 * Decodes one zlib rectangle by reading a 4-byte compressed length and inflating that many bytes,
 * with an Inflater kept per instance, into a reusable buffer. It then reads subWidth by subHeight
 * pixels row by row from the inflated bytes and sets those that fall inside the image. Because the
 * Inflater is never reset here, successive calls continue one compressed stream.
 */
package utils.vnc.encoders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import utils.stream.StreamUtils;
import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

public class ZlibDecoder
{

	private Inflater inflater = new Inflater();

	byte[] buffer;

	/**
	 * Inflates the compressed data of one rectangle and writes the raw pixels
	 * it contains into the image.
	 */
	public void doDecoding(PixelInputStream in, int xpos, int ypos, int subWidth, int subHeight, ImageDataInterface image, PixelFormat format) throws IOException
	{
		int length = in.readInt();
		if (length < 0) throw new IOException("Invalid compressed data length " + length);
		long bufferSize = (long) subWidth * subHeight * 4;
		if (subWidth < 0 || subHeight < 0 || bufferSize > Integer.MAX_VALUE) throw new IOException("Invalid rectangle size " + subWidth + "x" + subHeight);
		// Reallocated only when too small, at 4 bytes per pixel, so a buffer sized for a larger
		// earlier rectangle is reused.
		if (buffer == null || buffer.length < bufferSize) buffer = new byte[(int) bufferSize];

		if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[ZLib] Length of compressed data is " + length);

		byte[] compressedData = StreamUtils.readBytes(in, length);
		inflater.setInput(compressedData);

		try
		{
			if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("Uncompressed " + inflater.inflate(buffer) + " [buffersize=" + buffer.length + "]");
			else
				inflater.inflate(buffer);
		} catch (DataFormatException e)
		{
			e.printStackTrace();
			throw new IOException(e);
		}

		ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
		PixelInputStream zlibIn = new PixelInputStream(format, bin);
		
		for (int yy=0; yy < subHeight; yy++)
		{
			for (int xx=0; xx < subWidth; xx++)
			{
				// Every pixel is read even when it lies off-image, so the stream stays aligned for
				// the next row.
				int pixel = zlibIn.readPixel();
				if (xx + xpos < image.getWidth() && yy + ypos < image.getHeight())
				{
					image.setRGB(xx+xpos, yy+ypos, pixel);
				}
			}
		}
		if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[ZLib] Decompression complete.");
	}
}
