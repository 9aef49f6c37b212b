package jwrapper.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the launcher host program: appends one app's log records to a log file. Each
 * record is one line, "MS [APP] KIND TEXT", KIND being MESSAGE, ERROR, OUTPUT or RESULT (TEXT is
 * then the result code: 4 launched OK, 1 success, 2 error). Raw output written to
 * getPrintStream() between startLogMessage() and endLogMessage() goes in as it is.
 */
public class ProcessOutputUtil {

	private final String appName;
	private final PrintStream out;

	public ProcessOutputUtil(String appName, File logFile) throws FileNotFoundException {
		this.appName = appName;
		this.out = new PrintStream(new FileOutputStream(logFile, true), true);
	}

	private void record(String kind, String text) {
		// one print per record, so records from several processes do not interleave
		out.print(System.currentTimeMillis() + " [" + appName + "] " + kind + " " + text + "\n");
		out.flush();
	}

	public void logMessage(String s) {
		record("MESSAGE", s);
	}

	public void logError(String s) {
		record("ERROR", s);
	}

	public void logStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		String[] lines = sw.toString().split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			record("ERROR", lines[i]);
		}
	}

	public void writeResult(int code) {
		record("RESULT", String.valueOf(code));
	}

	public void startLogMessage() {
		record("OUTPUT", "begin");
	}

	public void endLogMessage() {
		out.flush();
		record("OUTPUT", "end");
	}

	public PrintStream getPrintStream() {
		return out;
	}

	public void close() {
		out.close();
	}
}
