/*
 * Wires DualPrintstream and DualPrinter the way their users do, then checks what each sink
 * receives. The console gets thread-tagged lines, the log gets the same lines behind a timestamp,
 * and a DualPrinter gives both of its streams an identical copy.
 */
package com.syrorio.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.syrorio.sdesktop.util.DualPrinter;
import com.syrorio.shelp.util.TaggedPrintStream;

public class DualPrintstreamTest {

	@Test
	public void debugRedirectTagsEachLineForBothSinks() {
		// wired as CentralDebugging wires its log redirect
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		DualPrintstream dp = new DualPrintstream();
		dp.addThroughStream(new PrintStream(console));
		dp.addDateStream(new PrintStream(log));
		TaggedPrintStream out = new TaggedPrintStream(dp.addOutputStream());
		TaggedPrintStream err = new TaggedPrintStream(dp.addOutputStream());
		// Each line starts with the printing thread's name in brackets, even when two print calls
		// build the line.
		String tag = "[" + Thread.currentThread().getName() + "] ";
		out.println("one");
		err.print("tw");
		err.println("o");
		// Once out is disabled, its later lines reach neither sink, so the log still holds two
		// lines.
		out.setEnabled(false);
		out.println("dropped");
		assertEquals(tag + "one\n" + tag + "two\n", console.toString().replace("\r", ""));
		String[] lines = log.toString().replace("\r", "").split("\n");
		assertEquals(2, lines.length);
		// The log prefix is a date, then a time with milliseconds, then the tag; \Q and \E quote
		// the tag so its brackets match literally.
		assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\Q" + tag + "\\Eone"));
		assertTrue(lines[1], lines[1].matches("\\d{4}-.* \\Q" + tag + "\\Etwo"));
	}

	@Test
	public void desktopServerLogTeesToBoth() {
		// wired as SimpleDesktopServer.main tees stdout and stderr to its log file
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DualPrinter dp = new DualPrinter(new PrintStream(a), new PrintStream(b));
		// Autoflush makes each println reach both sinks before the assertions read them.
		PrintStream out = new PrintStream(dp.createNewOutputStream(), true);
		PrintStream err = new PrintStream(dp.createNewOutputStream(), true);
		out.println("started");
		err.println("warning");
		assertEquals("started\nwarning\n", a.toString().replace("\r", ""));
		assertEquals(a.toString(), b.toString());
	}
}
