package com.syrorio.shelp.util;

import java.io.OutputStream;
import java.io.PrintStream;

import com.syrorio.utils.DualPrintstream;

/**
 * A print stream that tags each line with the name of the thread that printed it, as
 * "[name] text". Once disabled it drops everything, so a replaced System.out held elsewhere
 * goes quiet.
 */
public class TaggedPrintStream extends PrintStream {

	volatile boolean enabled = true;

	public TaggedPrintStream(OutputStream out) {
		// The tag is taken when a line's first byte arrives, so it names the thread that started
		// the line.
		super(new DualPrintstream.LineTagger(out) {
			protected String tag() {
				return "[" + Thread.currentThread().getName() + "] ";
			}
		}, true);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Only the two write methods are overridden. PrintStream's print methods reach the stream
	 * through them, so they go quiet too.
	 */
	public void write(int b) {
		if (enabled) super.write(b);
	}

	public void write(byte[] b, int off, int len) {
		if (enabled) super.write(b, off, len);
	}
}
