package com.syrorio.sdesktop.util;

import java.io.OutputStream;
import java.io.PrintStream;

import com.syrorio.utils.DualPrintstream;

/**
 * Tees output to two print streams: every stream from createNewOutputStream writes to both.
 */
public class DualPrinter extends DualPrintstream {

	/**
	 * Both streams are registered before any output stream is created.
	 */
	public DualPrinter(PrintStream a, PrintStream b) {
		addThroughStream(a);
		addThroughStream(b);
	}

	/**
	 * Each call gives a new stream whose writes go to both print streams.
	 */
	public OutputStream createNewOutputStream() {
		return addOutputStream();
	}
}
