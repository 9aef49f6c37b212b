/*
 * Writes a debug.txt into a temporary app folder, points CentralDebugging at that folder and loads
 * the settings once for the whole class. The settings take effect on a background check thread, so
 * every check polls, mostly up to 400 × 25 ms. System.out is first wrapped in a tee that also
 * copies into a shared buffer, so output is seen even after the logging takes over the streams. A
 * local HTTP server gives the connection diagnosis something to reach. Both tests rely on the same
 * static state and wait for the log file first.
 */
package com.syrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import javax.swing.JTextArea;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.util.TaggedPrintStream;

import utils.stream.StreamUtils;

/**
 * A program's debug.txt, read by the check thread that loadDebugSettings starts: switches, the log
 * redirection, stack and heap dumps, connection diagnosis, and the console on the hot key.
 */
public class CentralDebuggingTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File logDir, debugDir;
	static PrintStream out = System.out, err = System.err;
	/**
	 * Collects every byte that passes through the tee, including the diagnosis output checked at
	 * the end of the first test.
	 */
	static ByteArrayOutputStream seen = new ByteArrayOutputStream();
	static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port; every request gets a 200 with no body.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
		server.start();
		// the log goes into the parent of the optional debug folder
		logDir = tmp.getRoot();
		debugDir = tmp.newFolder("app");
		FileOutputStream f = new FileOutputStream(new File(debugDir, "debug.txt"));
		// The values test parsing: " Yes " with spaces still counts as true, "1" and "2.5" are
		// numbers given to boolean switches, and one value is plain text.
		f.write(("ALL_LOGS=yes\nSTACKDUMP=yes\nPRINT_MEMORY_USAGE=600\n"
				+ "DIAGNOSE_CONNECTION=127.0.0.1:" + server.getAddress().getPort() + "\n"
				+ "SET_LIGHTWEIGHT_QUERY_MS=250\nPRINT_GROUP_CONCURRENCY_LIMITING= Yes \nSESSION_STARTUP=no\nUDP_VERBOSE=1\nDEBUG_NORTHPANEL_LOCK=2.5\n"
				+ "SHOW_TRACE_FOR_STDOUT_FLAG=some text\nNL_VERBOSE_CLOCK_SKEW=yes\n").getBytes());
		f.close();
		// A tee that writes both to the original stdout and into the shared buffer; the
		// PrintStream flushes automatically.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				// A single byte goes through the synchronized array write, so both sinks get it
				// under the same lock.
				write(new byte[] { (byte) b }, 0, 1);
			}
			public synchronized void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				seen.write(b, off, len);
			}
		}, true));
		// The folder is set before loading, so that debug.txt is read from it.
		CentralDebugging.setOptionalDebugDir(debugDir);
		CentralDebugging.loadDebugSettings("test");
	}

	@AfterClass
	public static void stop() {
		// The loaded settings replace System.out and System.err, so both are put back for later
		// test classes.
		System.setOut(out);
		System.setErr(err);
		server.stop(0);
		// The debug file switched this static link flag on, so it is reset to keep other tests
		// unaffected.
		NodeLink.VERBOSE_CLOCK_SKEW = false;
	}

	/**
	 * Waits up to 10 s for System.out to become the TaggedPrintStream, which marks the redirection
	 * as done. It then waits for a log file named after the program name "test".
	 */
	static File waitForLog() throws InterruptedException {
		for (int i = 0; i < 400 && !(System.out instanceof TaggedPrintStream); i++)
			Thread.sleep(25);
		return waitForFile(logDir, "debug_test_");
	}

	static File waitForFile(File dir, String prefix) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			String[] names = dir.list();
			for (int k = 0; k < names.length; k++)
				if (names[k].startsWith(prefix))
					return new File(dir, names[k]);
			Thread.sleep(25);
		}
		throw new AssertionError("no " + prefix + " file in " + dir);
	}

	static String read(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		try {
			// Reads as ISO-8859-1, so each byte maps to one char.
			return StreamUtils.readAllAsStringISO88951(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void debugTxtSetsSwitchesRedirectsAndDumps() throws Exception {
		File log = waitForLog();
		System.out.println("to the log");
		System.err.println("error to the log");
		String text = read(log);
		// Each redirected line carries a time such as 12:03:44.512 and the thread name in
		// brackets; (?s) lets .* span lines.
		assertTrue(text, text.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d+ \\[main\\] to the log\n.*"));
		assertTrue(text, text.contains("[main] error to the log"));

		assertEquals(250, CentralDebugging.SET_LIGHTWEIGHT_QUERY_MS);
		assertTrue(CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING);
		assertFalse(CentralDebugging.SESSION_STARTUP);
		// Numeric values leave both boolean switches false.
		assertFalse("a number does not set a boolean", CentralDebugging.UDP_VERBOSE || CentralDebugging.DEBUG_NORTHPANEL_LOCK);
		assertEquals("some text", CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG);
		assertTrue("applied to the link", NodeLink.VERBOSE_CLOCK_SKEW);
		assertTrue(CentralDebugging.DEBUGGING_ON);

		// A stack dump file appears in the app folder and lists the check thread itself.
		assertTrue(read(waitForFile(debugDir, "stackdump_test_")).contains("CentralDebugging-CheckThread"));
		// The heap dump lands in the log folder, not the app folder; the loop waits up to 10 s for
		// it.
		File heap = new File(logDir, "ShHeapDump");
		for (int i = 0; i < 400 && !heap.exists(); i++)
			Thread.sleep(25);
		assertTrue("heap dump", heap.length() > 0);
		assertTrue(seen.toString(), seen.toString().contains("TCP: connected to 127.0.0.1"));
	}

	@Test
	public void hotKeyOpensConsole() throws Exception {
		waitForLog();
		JPanel c = new JPanel();
		CdbgLauncher.INSTANCE.eventDispatched(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_I, 'I'));
		CentralDebugger console = null;
		// Polls all frames for a visible CentralDebugger, for up to 10 s.
		for (int i = 0; i < 400 && console == null; i++) {
			Frame[] frames = Frame.getFrames();
			for (int k = 0; k < frames.length; k++)
				if (frames[k] instanceof CentralDebugger && frames[k].isVisible())
					console = (CentralDebugger) frames[k];
			Thread.sleep(25);
		}
		assertEquals("Debug Console - test", console.getTitle());
		JTextArea area = console.output;
		// Keeps printing until the console's text area shows the line, because the console picks
		// up output asynchronously.
		for (int i = 0; i < 400 && area.getText().indexOf("to the console") < 0; i++) {
			System.out.println("to the console");
			Thread.sleep(25);
		}
		assertTrue(area.getText().contains("to the console"));
		console.dispose();
	}
}
