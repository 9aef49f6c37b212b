package utils.progtools.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bit fields, most significant bit first, from a byte stream.
 */
public class BitInputStream {

	InputStream in;
	int buffer;
	int bitsLeft = 0;

	public BitInputStream(InputStream in) {
		this.in = in;
	}

	public int readBits(int n) throws IOException {
		int result = 0;
		for (int i = 0; i < n; i++) {
			if (bitsLeft == 0) {
				buffer = in.read();
				// An end of stream in the middle of a field throws, and the bits already read are
				// lost.
				if (buffer == -1) throw new EOFException();
				bitsLeft = 8;
			}
			bitsLeft--;
			// Example: byte 0xB4 read as readBits(3) and then readBits(5) gives 5, then 20.
			// readBits(0) returns 0 without reading.
			result = (result << 1) | ((buffer >> bitsLeft) & 1);
		}
		return result;
	}

	/**
	 * Drops the bits left of the current byte, so the next read starts on a byte boundary.
	 */
	public void clearBuffer() {
		bitsLeft = 0;
	}
}
