/*
 * Checks that commands run through RunCommandGetOutput return stdout, stderr and the exit code,
 * and that failures surface as -1 or as an exception.
 */
package utils.ostools;

import static org.junit.Assert.*;

import org.junit.Assume;
import org.junit.Test;

public class RunCommandGetOutputTest {

	@Test
	public void capturesStdoutStderrAndExitCode() throws Exception {
		Assume.assumeFalse(OS.isWindows());
		// more output than a pipe holds on both streams, so neither may stall the other
		String[] out = RunCommandGetOutput.runCommandGetOutput(new String[] { "sh", "-c", "seq 1 30000; seq 1 30000 >&2; echo end; echo bad >&2" });
		// Index 0 holds stdout and index 1 holds stderr, each captured in full and in order.
		assertTrue(out[0].startsWith("1\n2\n") && out[0].endsWith("30000\nend\n"));
		assertTrue(out[1].endsWith("30000\nbad\n"));
		assertEquals(3, RunCommandGetOutput.runCommandGetReturnCode(new String[] { "/bin/sh", "-c", "exit 3" }));
		// A program that cannot be started gives -1 rather than an exception.
		assertEquals(-1, RunCommandGetOutput.runCommandGetReturnCode(new String[] { "no-such-program-here" }));
		assertEquals("x\n", RunCommandGetOutput.runCommandGetOutputThrowErrors("echo x")[0]);
		try {
			// Here the command's failure, a listing of a missing directory, must throw, with the
			// path in the message.
			RunCommandGetOutput.runCommandGetOutputThrowErrors("ls /no/such/dir");
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().indexOf("/no/such/dir") != -1);
		}
	}
}
