package com.syrorio.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Debug output helpers.
 */
public class Debugger {

	/**
	 * The printed stack trace of t, causes included.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		// printStackTrace includes the "Caused by" chain.
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void info(String s) {
		System.out.println("[Debugger] " + s);
	}
}
