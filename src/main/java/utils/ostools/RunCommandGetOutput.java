package utils.ostools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import utils.stream.ProcessPrinter;

/**
 * Runs a command to its end and returns what it printed: element 0 is stdout, element 1 stderr,
 * both decoded with the platform default charset.
 */
public class RunCommandGetOutput {

	/**
	 * A null workDir runs the command in this JVM's working directory.
	 */
	public static String[] runCommandGetOutput(String[] cmd) {
		return runCommandGetOutput(cmd, null);
	}

	/**
	 * A command that cannot be started gives empty stdout and the error in stderr.
	 */
	public static String[] runCommandGetOutput(String[] cmd, File workDir) {
		try {
			return run(Runtime.getRuntime().exec(cmd, null, workDir), new int[1]);
		} catch (Exception x) {
			// Any failure to start or to wait ends up here, including an interrupt while waiting.
			return new String[] { "", x.toString() };
		}
	}

	/**
	 * The command line is split on whitespace. Throws if the command cannot be started or exits
	 * with a non-zero code.
	 */
	public static String[] runCommandGetOutputThrowErrors(String cmd) throws Exception {
		int[] code = new int[1];
		// exec(String) splits on whitespace only, so quotes do not keep an argument with spaces
		// together.
		String[] out = run(Runtime.getRuntime().exec(cmd), code);
		if (code[0] != 0) throw new IOException("'" + cmd + "' exited with " + code[0] + ": " + out[1].trim());
		return out;
	}

	/**
	 * Returns the exit code, or -1 if the command cannot be run.
	 */
	public static int runCommandGetReturnCode(String[] cmd) {
		try {
			int[] code = new int[1];
			run(Runtime.getRuntime().exec(cmd), code);
			return code[0];
		} catch (Exception x) {
			return -1;
		}
	}

	/**
	 * Waits for the exit and then for both copier threads. The returned text then holds all the
	 * output. The exit code goes into code[0]. The printer is created before waitFor, so the pipes
	 * are drained while the child runs.
	 */
	static String[] run(Process p, int[] code) throws InterruptedException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteArrayOutputStream berr = new ByteArrayOutputStream();
		ProcessPrinter printer = new ProcessPrinter(p, bout, berr);
		code[0] = p.waitFor();
		printer.join();
		return new String[] { bout.toString(), berr.toString() };
	}
}
