package jwrapper.jwutils;

import java.io.File;
import java.io.IOException;

import jwrapper.logging.LogPoller;
import jwrapper.logging.ProcessOutputUtil;

/**
 * Stand-in for the launcher host program: the process-result log, MASTER/process-results.log.
 * Apps write their results and traces into it under their app name; a LogPoller reads them.
 */
public class JWLogging {

	public static File getProcessResultLog() {
		JWSystem.getMasterFolder().mkdirs();
		return new File(JWSystem.getMasterFolder(), "process-results.log");
	}

	public static LogPoller newLogPoller() {
		return new LogPoller(getProcessResultLog());
	}

	/** 4 launched OK, 1 success, 2 error. */
	public static void writeProcessResult(int code) {
		try {
			ProcessOutputUtil out = new ProcessOutputUtil(JWSystem.getMyAppName(), getProcessResultLog());
			out.writeResult(code);
			out.close();
		} catch (IOException x) {
			x.printStackTrace();
		}
	}

	public static void appendProcessTrace(Throwable t) {
		try {
			ProcessOutputUtil out = new ProcessOutputUtil(JWSystem.getMyAppName(), getProcessResultLog());
			out.logStackTrace(t);
			out.close();
		} catch (IOException x) {
			x.printStackTrace();
		}
	}
}
