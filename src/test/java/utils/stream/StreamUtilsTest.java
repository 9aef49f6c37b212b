/*
 * Round-trips data through CompressionUtil and the length-framed StreamUtils readers and writers,
 * and checks how bad input ends.
 */
package utils.stream;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

import com.syrorio.utils.CompressionUtil;

public class StreamUtilsTest {

	@Test
	public void readAllReadsToEnd() {
		StringBuffer sb = new StringBuffer();
		// Every seventh item is é, so the text mixes two-byte UTF-8 characters into a long stream.
		for (int i = 0; i < 20000; i++) sb.append(i % 7 == 0 ? "\u00e9" : Integer.toString(i));
		String text = sb.toString();
		assertEquals(text, CompressionUtil.decompressString(CompressionUtil.compressString(text, "UTF-8"), "UTF-8"));
		// Bytes that are not compressed data decompress to an empty string instead of throwing.
		assertEquals("", CompressionUtil.decompressString(new byte[] { 1, 2, 3 }, "UTF-8"));
	}

	@Test
	public void framedReadsStopAtEnd() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StreamUtils.writeInt(bout, 2);
		StreamUtils.writeStringUTF8(bout, "bg \u00fc");
		StreamUtils.writeBytes(bout, new byte[300]);
		ByteArrayInputStream in = new ByteArrayInputStream(bout.toByteArray());
		assertEquals(2, StreamUtils.readInt(in));
		assertEquals("bg \u00fc", StreamUtils.readStringUTF8(in));
		try {
			// The frame holds 300 bytes, more than the 299 allowed, so the read must throw
			// IOException.
			StreamUtils.readNBytes(in, 299);
			fail("longer than max");
		} catch (IOException expected) {
		}
		try {
			// An int needs four bytes; three bytes must end in EOFException rather than a partial
			// value.
			StreamUtils.readInt(new ByteArrayInputStream(new byte[3]));
			fail("three bytes");
		} catch (EOFException expected) {
		}
	}
}
