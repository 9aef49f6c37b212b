/*
 * Round-trips a string mixing scripts through CompressionUtil's gzip helpers, then checks what
 * null, non-gzip input and an unknown charset return.
 */
package com.syrorio.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class CompressionUtilTest {

	@Test
	public void stringsRoundTripThroughGzip() {
		String text = "Clipboard: Grüße, 日本語 " + "x".repeat(2000);
		byte[] z = CompressionUtil.compressString(text, "UTF-8");
		// 2000 repeated characters shrink below 200 bytes, so real compression took place.
		assertTrue(z.length < 200);
		assertEquals(text, CompressionUtil.decompressString(z, "UTF-8"));
		assertNull(CompressionUtil.compressString(null, "UTF-8"));
		assertNull(CompressionUtil.decompressString(null, "UTF-8"));
		// not gzip data, or an unknown charset: "" and an empty array
		assertEquals("", CompressionUtil.decompressString(new byte[] { 1, 2, 3 }, "UTF-8"));
		assertEquals(0, CompressionUtil.compressString("a", "no-such-charset").length);
	}
}
