package com.syrorio.nodelink.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.stream.StreamUtils;

/**
 * Big-endian primitives, and strings and byte arrays prefixed with an int length, on streams.
 * Every read throws EOFException when the stream ends first. The shared formats are those of
 * utils.stream.StreamUtils.
 */
public final class DataUtils
{
	private DataUtils() {}

	public static void writeInt(OutputStream out, int v) throws IOException
	{
		StreamUtils.writeInt(out, v);
	}

	/** Writes v at offset 0 of buf. */
	public static void writeInt(byte[] buf, int v)
	{
		// buf must hold at least 4 bytes.
		ByteArrayUtils.writeInt(buf, 0, v);
	}

	public static int readInt(InputStream in) throws IOException
	{
		return StreamUtils.readInt(in);
	}

	public static void writeLong(OutputStream out, long v) throws IOException
	{
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	public static long readLong(InputStream in) throws IOException
	{
		// The low int is masked, or a negative one would sign-extend over the high word:
		// 0x00000001_FFFFFFFF would read back as -1.
		return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
	}

	public static void writeBoolean(OutputStream out, boolean b) throws IOException
	{
		// One byte; readBoolean takes any nonzero byte as true.
		out.write(b ? 1 : 0);
	}

	public static boolean readBoolean(InputStream in) throws IOException
	{
		return readByte(in) != 0;
	}

	public static char readChar(InputStream in) throws IOException
	{
		// High byte first, two bytes.
		return (char) ((readByte(in) << 8) | readByte(in));
	}

	private static int readByte(InputStream in) throws IOException
	{
		int b = in.read();
		// read gives -1 at end of stream; turned into the EOFException the class promises.
		if (b == -1) throw new EOFException("End of stream");
		return b;
	}

	public static void writeBytes(OutputStream out, byte[] dat) throws IOException
	{
		StreamUtils.writeBytes(out, dat);
	}

	/** Reads a length-prefixed array; a length below 0 or above max throws IOException. */
	public static byte[] readNBytes(InputStream in, int max) throws IOException
	{
		return StreamUtils.readNBytes(in, max);
	}

	/** UTF-8 string, read back by readNString. */
	public static void writeString(OutputStream out, String s) throws IOException
	{
		StreamUtils.writeStringUTF8(out, s);
	}

	public static String readNString(InputStream in, int max) throws IOException
	{
		return readNStringUTF8(in, max);
	}

	public static String readNStringUTF8(InputStream in, int max) throws IOException
	{
		return new String(readNBytes(in, max), "UTF-8");
	}

	public static void writeStringASCII(OutputStream out, String s) throws IOException
	{
		writeBytes(out, s.getBytes("US-ASCII"));
	}

	public static String readNStringASCII(InputStream in, int max) throws IOException
	{
		return new String(readNBytes(in, max), "US-ASCII");
	}

	/** Everything up to the end of the stream. */
	public static byte[] readAll(InputStream in) throws IOException
	{
		return StreamUtils.readAll(in);
	}

	/** The bytes up to the next '\n' (left out); a line cut short by the end of stream is returned. */
	public static byte[] readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// An empty stream throws EOFException here. After the first byte, end of stream just ends
		// the line. "ab" then end gives "ab", "\n" gives an empty array, and a '\r' is kept.
		int c = readByte(in);
		while (c != '\n')
		{
			bout.write(c);
			c = in.read();
			if (c == -1) break;
		}
		return bout.toByteArray();
	}
}
