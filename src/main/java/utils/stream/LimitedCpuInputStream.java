package utils.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  InputStream that only uses up a specified amount of cpu: the mirror of LimitedCpuOutputStream.
 *  After each read it sleeps (1-percentCpu)/percentCpu times the time the read took.
 */
public class LimitedCpuInputStream extends FilterInputStream {

	double PERCENT;
	double FACTOR;

	public LimitedCpuInputStream(InputStream in,double percentCpu) {
		super(in);
		PERCENT = percentCpu;
		// Example: percentCpu 0.25 gives FACTOR 3, so a read that took 4 ms is followed by a 12 ms
		// sleep.
		FACTOR = (1-PERCENT)/PERCENT;
	}

	/**
	 * Only this read is throttled. The single-byte read() passes straight through.
	 */
	public int read(byte[] b,int off,int len) throws IOException {
		long t = System.currentTimeMillis();
		int n = in.read(b,off,len);
		t = System.currentTimeMillis() - t;
		// A percentage of 1 or more disables throttling.
		if (PERCENT < 1) {
			try {
				Thread.sleep((long) (FACTOR*t));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return n;
	}
}
