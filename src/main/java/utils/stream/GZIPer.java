/*
 * Gzip-compresses and decompresses byte arrays and UTF-8 strings entirely in memory. Data passes
 * through LimitedCpuOutputStream or LimitedCpuInputStream to throttle the work by a cpuUsage
 * fraction. The s_ variants always use 1.0.
 */
package utils.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *  GZIPer uses gzip compression to reduce a stream of bytes to
 *  a smaller stream of bytes.
 *
 *  This version adds limited cpu usage.
 */
public class GZIPer {


	public static byte[] compressString(String s,double cpuUsage) throws IOException {
		return compress(s.getBytes("UTF8"),cpuUsage);
	}

	public static String decompressString(byte[] dat, double cpuUsage) throws IOException {
		return new String(decompress(dat,cpuUsage),"UTF8");
	}

	public static byte[] compress(byte[] dat,double cpuUsage) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream gzout = new GZIPOutputStream(bout);
		LimitedCpuOutputStream cpuout = new LimitedCpuOutputStream(gzout,cpuUsage);
		cpuout.write(dat,0,dat.length);
		// Finish writes the remaining compressed data and the gzip trailer, so bout holds a
		// complete gzip stream before toByteArray.
		gzout.finish();
		cpuout.close();
		return bout.toByteArray();
	}


	/**
	 * Compresses len bytes of dat from off at full speed.
	 */
	public static byte[] s_compress(byte[] dat, int off, int len) throws IOException {
		// Copying isolates the requested range, so compress sees only that range: off 10 and len 5
		// copy dat[10..14].
		byte[] part = new byte[len];
		System.arraycopy(dat, off, part, 0, len);
		return compress(part, 1.0);
	}

	public static byte[] s_decompress(byte[] dat) throws IOException {
		return decompress(dat, 1.0);
	}

	public static byte[] decompress(byte[] dat,double cpuUsage) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		GZIPInputStream gzin = new GZIPInputStream(bin);
		LimitedCpuInputStream cpuin = new LimitedCpuInputStream(gzin,cpuUsage);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[50000];
		int n=0;
		// Reads until end of stream (-1); a read of 0 adds nothing to the output.
		while (n!=-1){
			n=cpuin.read(buf, 0, 50000);
			if (n>0) bout.write(buf, 0, n);
		}
		gzin.close();
		return bout.toByteArray();
	}

}
