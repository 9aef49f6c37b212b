package com.syrorio.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fans output out to several print streams. Each stream from addOutputStream is one input; what
 * it is given goes unchanged to every through stream, and to every date stream with each line
 * starting with the time. Writes from different inputs never mix within one write.
 */
public class DualPrintstream {

	ArrayList through = new ArrayList();
	ArrayList dated = new ArrayList();
	/**
	 * SimpleDateFormat is not thread-safe. tag() is only called from write, under the
	 * DualPrintstream lock.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");

	public synchronized void addThroughStream(PrintStream p) {
		through.add(p);
	}

	public synchronized void addDateStream(PrintStream p) {
		dated.add(p);
	}

	public OutputStream addOutputStream() {
		// Each input gets its own LineTagger, so a partial line from one input does not change
		// where another's tags go.
		return new LineTagger(new Dated()) {
			protected String tag() {
				return dateFormat.format(new Date());
			}

			public void write(byte[] b, int off, int len) throws IOException {
				// Locking on the shared instance keeps each write together on every output. It
				// also guards the lists against add*Stream.
				synchronized (DualPrintstream.this) {
					// Through streams get the bytes as given, before any date is added.
					for (int i = 0; i < through.size(); i++) ((PrintStream) through.get(i)).write(b, off, len);
					super.write(b, off, len);
				}
			}

			public void flush() {
				synchronized (DualPrintstream.this) {
					for (int i = 0; i < through.size(); i++) ((PrintStream) through.get(i)).flush();
					for (int i = 0; i < dated.size(); i++) ((PrintStream) dated.get(i)).flush();
				}
			}
		};
	}

	/**
	 * Writes to every date stream.
	 */
	class Dated extends OutputStream {
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			for (int i = 0; i < dated.size(); i++) ((PrintStream) dated.get(i)).write(b, off, len);
		}
	}

	/**
	 * Passes bytes on to out, putting tag() before the first byte of each line.
	 */
	public abstract static class LineTagger extends FilterOutputStream {
		boolean lineStart = true;

		public LineTagger(OutputStream out) {
			super(out);
		}

		protected abstract String tag();

		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			int end = off + len;
			while (off < end) {
				if (lineStart) {
					// The tag is written only when a line's first byte arrives, so it carries the
					// time the line started. For example, "a\nb" gives tag, "a\n", tag, "b".
					out.write(tag().getBytes());
					lineStart = false;
				}
				int next = off;
				while (next < end && b[next] != '\n') next++;
				if (next < end) {
					// The newline stays with its line; the next byte starts a new one.
					next++;
					lineStart = true;
				}
				out.write(b, off, next - off);
				off = next;
			}
		}
	}
}
