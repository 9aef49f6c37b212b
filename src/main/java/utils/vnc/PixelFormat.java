/*
 * Holds an RFB pixel format in public fields. read and write move those fields through the 16-byte
 * wire layout in the same order. screenWidth and screenHeight are package fields outside that
 * layout, set by the VNC client after ServerInit. rgb32 builds the format the client asks the
 * server to use.
 */
package utils.vnc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The RFB pixel format (the 16 bytes of ServerInit and SetPixelFormat), with
 * the size of the remote screen it applies to.
 */
public class PixelFormat
{
	public int bitsPerPixel;
	public int depth;
	public boolean bigEndian;
	public boolean trueColour;
	public int redMax, greenMax, blueMax;
	public int redShift, greenShift, blueShift;

	int screenWidth, screenHeight;

	public int getScreenWidth()
	{
		return screenWidth;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	/**
	 * 32 bits a pixel, depth 24, true colour, little-endian, 0x00RRGGBB.
	 */
	public static PixelFormat rgb32()
	{
		PixelFormat f = new PixelFormat();
		f.bitsPerPixel = 32;
		f.depth = 24;
		f.trueColour = true;
		// blueShift stays 0 and bigEndian stays false, so red sits at bits 16 to 23, green at 8 to
		// 15 and blue at 0 to 7.
		f.redMax = f.greenMax = f.blueMax = 255;
		f.redShift = 16;
		f.greenShift = 8;
		return f;
	}

	static PixelFormat read(DataInputStream in) throws IOException
	{
		PixelFormat f = new PixelFormat();
		f.bitsPerPixel = in.readUnsignedByte();
		f.depth = in.readUnsignedByte();
		f.bigEndian = in.readUnsignedByte() != 0;
		f.trueColour = in.readUnsignedByte() != 0;
		f.redMax = in.readUnsignedShort();
		f.greenMax = in.readUnsignedShort();
		f.blueMax = in.readUnsignedShort();
		f.redShift = in.readUnsignedByte();
		f.greenShift = in.readUnsignedByte();
		f.blueShift = in.readUnsignedByte();
		// Three padding bytes end the 16-byte block.
		in.skipBytes(3);
		return f;
	}

	void write(DataOutputStream out) throws IOException
	{
		out.writeByte(bitsPerPixel);
		out.writeByte(depth);
		out.writeByte(bigEndian ? 1 : 0);
		out.writeByte(trueColour ? 1 : 0);
		out.writeShort(redMax);
		out.writeShort(greenMax);
		out.writeShort(blueMax);
		out.writeByte(redShift);
		out.writeByte(greenShift);
		out.writeByte(blueShift);
		// Padding to 16 bytes: four one-byte fields, three shorts, three shifts, then three zeros.
		out.write(new byte[3]);
	}
}
