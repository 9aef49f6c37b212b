/*
 * Builds every operation on two primitives, readBytes for fixed-size reads and readAll for reading
 * to the end. The length-prefixed readers chain readInt, a range check and readBytes; writeBytes
 * mirrors them with writeInt and then the data. The class keeps no state, and no method closes the
 * stream it is given.
 */
package utils.stream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole streams, big-endian ints and length-prefixed byte arrays and strings.
 * A length prefix is a 4-byte big-endian int. Every read that needs more data than the stream
 * holds throws EOFException.
 */
public class StreamUtils {

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Loops until read returns -1, so an empty stream gives an empty array.
		while ((n = in.read(buf)) != -1) {
			bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}

	public static String readAllAsStringUTF8(InputStream in) throws IOException {
		return new String(readAll(in), "UTF-8");
	}

	public static String readAllAsStringASCII(InputStream in) throws IOException {
		return new String(readAll(in), "US-ASCII");
	}

	public static String readAllAsStringISO88951(InputStream in) throws IOException {
		return new String(readAll(in), "ISO-8859-1");
	}

	/**
	 * Reads exactly n bytes.
	 */
	public static byte[] readBytes(InputStream in, int n) throws IOException {
		byte[] dat = new byte[n];
		int off = 0;
		while (off < n) {
			// A single read may return fewer bytes than asked for, so this loops until n are in; n
			// = 0 returns an empty array without reading.
			int r = in.read(dat, off, n - off);
			if (r == -1) throw new EOFException("End of stream after " + off + " of " + n + " bytes");
			off += r;
		}
		return dat;
	}

	public static int readInt(InputStream in) throws IOException {
		byte[] b = readBytes(in, 4);
		// The & 0xFF masks stop bytes from sign-extending; for example, 00 00 01 2C gives 300.
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public static void writeInt(OutputStream out, int n) throws IOException {
		out.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
	}

	/**
	 * Reads a length-prefixed byte array written by writeBytes, refusing one longer than max.
	 */
	public static byte[] readNBytes(InputStream in, int max) throws IOException {
		int len = readInt(in);
		// A negative or oversized prefix from corrupt input is refused before any array is
		// allocated.
		if (len < 0 || len > max) throw new IOException("Length " + len + " is out of range (max " + max + ")");
		return readBytes(in, len);
	}

	public static void writeBytes(OutputStream out, byte[] dat) throws IOException {
		writeInt(out, dat.length);
		out.write(dat);
	}

	public static String readNStringISO88591(InputStream in, int max) throws IOException {
		return new String(readNBytes(in, max), "ISO-8859-1");
	}

	public static void writeStringISO88591(OutputStream out, String s) throws IOException {
		// getBytes replaces characters outside Latin-1 with '?'.
		writeBytes(out, s.getBytes("ISO-8859-1"));
	}

	public static String readStringUTF8(InputStream in) throws IOException {
		// With Integer.MAX_VALUE as the bound, only negative lengths are refused.
		return new String(readNBytes(in, Integer.MAX_VALUE), "UTF-8");
	}

	public static void writeStringUTF8(OutputStream out, String s) throws IOException {
		writeBytes(out, s.getBytes("UTF-8"));
	}
}
