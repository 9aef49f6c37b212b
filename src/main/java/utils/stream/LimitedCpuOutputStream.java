package utils.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  OutputStream that only uses up a specified amount of cpu.
 *
 *  The CPU usage is limited by writing small chunks of data,
 *  and sleeping in between writes.
 *
 */
public class LimitedCpuOutputStream extends FilterOutputStream {

	OutputStream out;
	
	double PERCENT;
	double FACTOR;

	public LimitedCpuOutputStream(OutputStream out) {
		this(out,0.25);
	}

	public LimitedCpuOutputStream(OutputStream out,double percentCpu) {
		super(out);
		this.out = out;
		PERCENT = percentCpu;
		// For example, 0.25 gives FACTOR 3: each 10 ms spent writing is followed by 30 ms of
		// sleep.
		FACTOR = (1-PERCENT)/PERCENT;
	}

	public void close() throws IOException {
		out.close();
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void write(byte[] b) throws IOException {
		write(b,0,b.length);
	}

	/** After each chunk, sleeps FACTOR times the time the chunk took to write; fast chunks double the chunk size */
	public void write(byte[] b,int off,int len) throws IOException {
		int N = 10000;
		
		while(len > N) {
			long t = System.currentTimeMillis();
			out.write(b,off,N);
			t = System.currentTimeMillis() - t;
			// A percentage of 1 or more disables throttling.
			if (PERCENT < 1){
				try {
					long tfac = (long) (FACTOR*t);
					Thread.sleep(tfac);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			off += N;
			len -= N;
			// Chunks finishing under 30 ms double N, so fast sinks use fewer, larger chunks; N
			// never shrinks.
			if (t < 30) N*=2;
		}

		// The remaining tail of at most N bytes is written with no sleep after it.
		out.write(b,off,len);
	}


	public void write(int b) throws IOException {
		long t = System.currentTimeMillis();
		out.write(b);
		t = System.currentTimeMillis() - t;

		if (PERCENT < 1) {
			try {
				System.out.println("sleeping "+t);
				Thread.sleep(t);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}


}
