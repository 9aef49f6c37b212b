package utils.stream;

import static org.junit.Assert.*;

import org.junit.Test;

public class GZIPerTest {

	@Test
	public void throttledDecompressionReadsToTheEnd() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 20000; i++) sb.append(i).append(' ');
		String s = sb.toString();
		// About 109 kB of text, so reading must go on past many partial reads.
		assertEquals(s, GZIPer.decompressString(GZIPer.compressString(s, 0.5), 0.5));
		// FTPUtil compresses a slice of its read buffer at full speed
		assertEquals(s.substring(3, 2003), new String(GZIPer.s_decompress(GZIPer.s_compress(s.getBytes(), 3, 2000))));
	}
}
