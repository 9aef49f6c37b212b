/*
 * Decodes one ZRLE rectangle by reading a 4-byte compressed length and inflating that many bytes
 * into a reusable buffer. It then walks the rectangle in 64x64 tiles, row of tiles by row of tiles
 * and left to right, taking each tile's type byte and pixel data from the inflated bytes. Decoded
 * pixels are written into the image's pixel array only where they fall inside the image. The
 * Inflater is kept per instance and never reset here, so one instance carries a single compressed
 * stream across calls and must receive its rectangles in arrival order.
 */
package utils.vnc.encoders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import utils.progtools.streams.BitInputStream;
import utils.stream.StreamUtils;
import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;
import utils.vnc.utils.PixelInputStream;

/**
 * Decodes ZRLE rectangles: zlib-compressed data split into 64x64 tiles,
 * each tile with its own sub-encoding.
 */
public class ZRLEDecoder
{

	private Inflater inflater = new Inflater();

	/**
	 * Grown only when a rectangle needs more than its current length, at 4 bytes per pixel: a
	 * 64x64 rectangle needs 16384 bytes.
	 */
	private byte[] buffer;

	static long time = 0;

	/**
	 * Returns the time since the last time function was called.
	 * 
	 * @return elapsed milliseconds
	 */
	private static long time()
	{
		// time is static and starts at 0, so the first call returns the whole current epoch
		// milliseconds and later calls return the gap since the previous call.
		long newTime = System.currentTimeMillis();
		long diff = newTime - time;
		time = newTime;
		return diff;
	}

	/**
	 * Inflates the compressed data of one rectangle and decodes its tiles
	 * into the image's pixel array.
	 */
	public void doDecoding(PixelInputStream in, int xpos, int ypos, int subWidth, int subHeight, ImageDataInterface image, PixelFormat format) throws IOException
	{
		long start = System.currentTimeMillis();
		time();
		if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[ZRLE] Start Decoding");
		int[] pixels = image.getPixels();

		// Tile counts round up: a 130-pixel-wide rectangle has 2 full tiles plus a 2-pixel one, so
		// 3.
		int noTilesW = (subWidth / 64);
		if (subWidth % 64 != 0) noTilesW++;
		int noTilesH = (subHeight / 64);
		if (subHeight % 64 != 0) noTilesH++;
		int length = in.readInt();

		if (length < 0) throw new IOException("Invalid compressed data length " + length);
		// Computed as a long so that a product above Integer.MAX_VALUE is rejected before
		// allocating. Negative sizes are rejected too.
		long bufferSize = (long) subWidth * subHeight * 4;
		if (subWidth < 0 || subHeight < 0 || bufferSize > Integer.MAX_VALUE) throw new IOException("Invalid rectangle size " + subWidth + "x" + subHeight);

		if (buffer == null || buffer.length < bufferSize) buffer = new byte[(int) bufferSize];

		if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[ZRLE] Length of compressed data is " + length);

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
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[ZRLE] Tiles ("+noTilesW+","+noTilesH+")");
		// now decode the bytes
		for (int j = 0; j < noTilesH; j++)
		{
			int absY = ypos + j * 64;
			for (int i = 0; i < noTilesW; i++)
			{
				int absX = xpos + i * 64;
				int tileWidth = 64;
				if ((i + 1) * 64 > subWidth)
				{
					// Only the last tile column can be narrower: with subWidth 130 and i=2, 192 >
					// 130, so the width is 130 % 64 = 2.
					tileWidth = subWidth % 64;
				}
				int tileHeight = 64;
				if ((j + 1) * 64 > subHeight)
				{
					tileHeight = subHeight % 64;
				}

				// each tile has a tiletype which holds information about how each pixel will be encoded
				int encodingForTile = zlibIn.read();

				if (VNC.VNC_DEBUG_ENCODINGS) System.out.println("[ZRLE]\tTile "+i+","+j+"("+tileWidth+"x"+tileHeight+") encoding: "+encodingForTile);
				// The type byte selects the branch: 0 is raw pixels, 1 is one solid color, 2 to 16
				// is a packed palette, 17 to 127 is skipped, 128 is plain run-length and 129 to
				// 255 is palette run-length.
				if (encodingForTile == 0)
				{
					// uncompressed
					for (int y = 0; y < tileHeight; y++)
					{
						for (int x = 0; x < tileWidth; x++)
						{
							int rgb = zlibIn.readCPixel();
							if (absX + x < imageWidth
									&& absY + y < imageHeight)
							{
								int target = (y + absY) * imageWidth + absX + x;
								pixels[target] = rgb;
							}
						}
					}
				} else if (encodingForTile == 1)
				{
					// a single solid color here
					int rgb = zlibIn.readCPixel();
					for (int y = 0; y < tileHeight; y++)
					{
						for (int x = 0; x < tileWidth; x++)
						{
							if (absX + x < imageWidth
									&& absY + y < imageHeight)
							{
								int target = (y + absY) * imageWidth + absX + x;
								pixels[target] = rgb;
							}
						}
					}
				} else if (encodingForTile <= 16)
				{
					// 2-16 packed palette pixels
					// a packed palette tile
					int paletteSize = encodingForTile;
					int[] palette = new int[paletteSize];
					for (int ii = 0; ii < palette.length; ii++)
					{
						palette[ii] = zlibIn.readCPixel();
					}
					// Bits per index: 2 colors use 1 bit, 3 or 4 colors use 2 bits, and 5 to 16
					// colors use 4 bits.
					int bitFieldSize = getBitFieldSize(encodingForTile);
					BitInputStream bis = new BitInputStream(zlibIn);

					int target;
					int paletteIndex = 0;
					for (int y = 0; y < tileHeight; y++)
					{
						for (int x = 0; x < tileWidth; x++)
						{
							paletteIndex = bis.readBits(bitFieldSize);
							// An out-of-range index is possible when the palette size is not a
							// power of two. For example, 3 colors in 2 bits allow a value of 3,
							// which is rejected.
							if (paletteIndex < 0 || paletteIndex >= paletteSize) throw new IOException("[ZRLE] Invalid palette index " + paletteIndex);
							if (absX + x < imageWidth
									&& absY + y < imageHeight)
							{
								target = (y + absY) * imageWidth + absX + x;
								pixels[target] = palette[paletteIndex];
							}
						}
						// ZRLE pads each packed row to a byte boundary. Clearing here after every
						// row keeps a row's padding bits from being read as the next row's
						// indices.
						bis.clearBuffer();
					}

				} else if (encodingForTile <= 127)
				{
					// unused tile type
					new Exception(encodingForTile + "").printStackTrace();
					// These tile types print a trace and skip the tile without consuming any data,
					// leaving its pixels as they were.
					continue;
				} else if (encodingForTile == 128)
				{
					// plain run-length encoded tile
					int runLength = 0;
					int runColor = 0;
					for (int y = 0; y < tileHeight; y++)
					{
						for (int x = 0; x < tileWidth; x++)
						{
							if (runLength <= 0)
							{
								runColor = zlibIn.readCPixel();
								int nextByte = zlibIn.read();
								int count255 = 0;
								while (nextByte == 255)
								{
									count255++;
									nextByte = zlibIn.read();
								}
								// Run length is the sum of the length bytes plus one: bytes 255
								// then 10 give 255 + 10 + 1 = 266 pixels.
								runLength = 255 * count255 + nextByte + 1;
								// This decrement accounts for the pixel written just below, so
								// runLength counts the pixels still to come.
								runLength--;
								if (absX + x < imageWidth
										&& absY + y < imageHeight)
								{
									int target = (y + absY) * imageWidth + absX + x;
									pixels[target] = runColor;
								}
							} else
							{
								runLength--;
								if (absX + x < imageWidth
										&& absY + y < imageHeight)
								{
									int target = (y + absY) * imageWidth + absX + x;
									pixels[target] = runColor;
								}
							}
						}
					}
				} else if (encodingForTile <= 255)
				{
					// palette run-length encoded tile
					
					int paletteSize = (encodingForTile - 128);
					// Palette size is the type minus 128, so type 130 gives 2 colors.
					int[] palette = new int[paletteSize];
					for (int ii = 0; ii < palette.length; ii++)
					{
						palette[ii] = zlibIn.readCPixel();
					}
					
					int runLength = 0;
					int runPaletteIndex = 0;
					for (int y = 0; y < tileHeight; y++)
					{
						for (int x = 0; x < tileWidth; x++)
						{
							if (runLength > 0)
							{
								runLength--;
								if (absX + x < imageWidth
										&& absY + y < imageHeight)
								{
									int target = (y + absY) * imageWidth + absX + x;
									pixels[target] = palette[runPaletteIndex];
								}
							} else
							{
								runPaletteIndex = zlibIn.read();
								// A byte with the top bit set carries the index plus 128 and is
								// followed by a run length, so 129 means index 1 with a length.
								// Otherwise the run is a single pixel.
								if (runPaletteIndex > 127)
								{
									runPaletteIndex -= 128;
									int nextByte = zlibIn.read();
									int count255 = 0;
									while (nextByte == 255)
									{
										count255++;
										nextByte = zlibIn.read();
									}
									runLength = 255 * count255 + nextByte + 1;
								}else
								{
									runLength = 1;
								}
								if (runPaletteIndex < 0 || runPaletteIndex >= paletteSize) throw new IOException("[ZRLE] Invalid palette index " + runPaletteIndex);
								runLength--;
								if (absX + x < imageWidth
										&& absY + y < imageHeight)
								{
									int target = (y + absY) * imageWidth + absX + x;
									pixels[target] = palette[runPaletteIndex];
								}
							}
						}
					}

				} else
				{
					new Exception("[ZRLE] Unknown encoding "+encodingForTile+"").printStackTrace();
				}

			}
		}
		if (VNC.VNC_DEBUG_ENCODINGS) {
			long end = System.currentTimeMillis();
			System.out.println("[ZRLE] Total decompess took ZRLE " + (end - start) + " ms");
		}
	}

	/**
	 * The amount of bits in which each pixel's palette index is encoded
	 * @param encodingForTile
	 * @return bits per palette index
	 */
	private static int getBitFieldSize(int encodingForTile)
	{
		switch (encodingForTile)
		{
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 2;
		default:
			return 4;
		}
	}

}
