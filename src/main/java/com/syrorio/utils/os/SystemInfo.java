/*
 * Builds a plain-text, one-line-per-item report of the running JVM, memory, operating system,
 * browser properties, user, environment and locale, with every label padded to a common width so
 * values line up. Each public getter reads system properties or Runtime figures at call time and
 * returns its own newline-terminated block. getFullInfo concatenates those blocks in a fixed
 * order, and main prints the result. The class keeps no state besides the padding width, so the
 * getters can be called in any order.
 */
package com.syrorio.utils.os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

import jwrapper.jwutils.JWGenericOS;

public class SystemInfo {
		
	/**
	 * Column width that padString pads labels to; labels already this long or longer are left
	 * unchanged.
	 */
	private static int DEFLEN = 18;

	/** Pad string, to keep output ordered. */
	private static String padString(String s) {
		StringBuffer sb = new StringBuffer();
		sb.append(s);
		// Only pads, never truncates: "OS: " (4 chars) gets 14 spaces, while "Default Charset in
		// Use: " (24 chars) stays as it is and pushes its value out of line.
		while (sb.length() < DEFLEN) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/** Get info. about the Java VM. */
	public static String getJVMInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(padString("Java Version: ") + System.getProperty("java.version") + " (" + System.getProperty("java.vendor")
				+ " - " + System.getProperty("java.runtime.version") + ")\n");
		buffer.append(padString("JavaVM: ") + System.getProperty("java.vm.name") + " "
				+ System.getProperty("java.vm.version") + " (" + System.getProperty("java.vm.vendor") + ")\n");
		return buffer.toString();
	}

	/** Return the default character set in use, as best we can determine. */
	private static String getDefaultCharSet() {
		String enc = "-";
		try {
			// A writer built without a charset uses the platform default, so its getEncoding
			// reports the encoding actually applied, which may be spelled differently from
			// Charset.defaultCharset().
			OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
			enc = writer.getEncoding();
			writer.close();
		} catch (Throwable e) {
		}
		// Stays "-" if creating or querying the writer threw anything.
		return enc;
	}

	/** Get info. about the Environment. */
	public static String getEnvironmentInfo() {
		StringBuffer buffer = new StringBuffer();
		// The absolute form of "." ends in "/.", e.g. /home/u/proj/. ; taking its parent yields
		// /home/u/proj without the trailing dot.
		buffer.append(padString("Current Dir: ") + new File(".").getAbsoluteFile().getParentFile().getAbsolutePath()
				+ "\n");
		buffer.append(padString("Classpath: ") + System.getProperty("java.class.path") + "\n");
		buffer.append(padString("Ext Dirs: ") + System.getProperty("java.ext.dirs") + "\n");
		buffer.append(padString("Temp Dir: ") + System.getProperty("java.io.tmpdir") + "\n");
		buffer.append(padString("Separators: ") + System.getProperty("file.separator") + " "
				+ System.getProperty("path.separator") + "\n");
		buffer.append(padString("File Encoding: ") + System.getProperty("file.encoding") + "\n");
		buffer.append(padString("Default Charset: ") + Charset.defaultCharset() + "\n");
		buffer.append(padString("Default Charset in Use: ") + getDefaultCharSet() + "\n");
		buffer.append(padString("Headless AWT: ") + System.getProperty("java.awt.headless") + "\n");
		try {
			// Prints the code of the first separator character only: 10 for "\n", 13 for "\r\n". A
			// missing or empty property throws, which the catch turns into an error line.
			buffer.append(padString("Line Separator: ") + ((int) System.getProperty("line.separator").charAt(0))
					+ " (ASCII value)\n");
		} catch (Exception e) {
			buffer.append(padString("Line Separator: ") + "(error - " + e + ")\n");
		}
		return buffer.toString();
	}

	/** Get info. about the O/S. */
	public static String getOSInfo() {
		Runtime runtime = Runtime.getRuntime();
		StringBuffer buffer = new StringBuffer();
		String osname = System.getProperty("os.name");
		try {
			// A name from JWGenericOS replaces os.name when available; any failure keeps the
			// system property.
			osname = JWGenericOS.getInstance().getOSName();
		} catch (Throwable e) {
		}
		buffer.append(padString("OS: ") + osname + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ") (" + runtime.availableProcessors() + " cores)" + ")" + "\n");
		return buffer.toString();
	}

	/** Get info. about the User. */
	public static String getUserInfo() {
		return padString("User: ") + System.getProperty("user.name") + "\n" + padString("User Home: ")
				+ System.getProperty("user.home") + "\n" + padString("User Dir: ") + System.getProperty("user.dir") + "\n";
	}

	/** Get info. about the local memory. */
	public static String getMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		// Runtime reports all three figures in bytes.
		return padString("Memory: ") + "Max=" + runtime.maxMemory() + ", Total=" + runtime.totalMemory() + ", Free="
				+ runtime.freeMemory() + "\n";
	}

	/** Get info. about the local Locale. */
	public static String getLocaleInfo() {
		return padString("Language: ") + System.getProperty("user.country") + " (" + System.getProperty("user.language") + ", "
				+ Locale.getDefault() + ", " + TimeZone.getDefault().getDisplayName() + ")" + "\n";
	}

	/** Get info. about the Browser. */
	public static String getBrowserInfo() {
		StringBuffer buffer = new StringBuffer();
		// Unset properties appear as the text "null", since string concatenation converts null
		// that way.
		buffer.append(padString("Browser: ") + System.getProperty("browser") + " " + System.getProperty("browser.version") + " ("
				+ System.getProperty("browser.vendor") + ")\n");
		return buffer.toString();
	}

	/** Get full info. */
	public static String getFullInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getJVMInfo());
		buffer.append(getMemoryInfo());
		buffer.append(getOSInfo());
		buffer.append(getBrowserInfo());
		buffer.append(getUserInfo());
		buffer.append(getEnvironmentInfo());
		buffer.append(getLocaleInfo());
		return buffer.toString();
	}

	public static void main(String args[]) {
		System.out.println(getFullInfo());
	}
}
