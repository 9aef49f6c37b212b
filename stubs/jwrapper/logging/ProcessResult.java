package jwrapper.logging;

/**
 * Stand-in for the launcher host program: one result read from a process-result log.
 */
public class ProcessResult {

	private final String appName;
	private final int code;
	private final String errors;

	ProcessResult(String appName, int code, String errors) {
		this.appName = appName;
		this.code = code;
		this.errors = errors;
	}

	public boolean isLaunchedOK() {
		return code == 4;
	}

	public boolean isOK() {
		return code == 1;
	}

	public boolean isError() {
		return code == 2;
	}

	/** The ERROR lines the app logged, one a line. */
	public String getErrors() {
		return errors;
	}

	public String toString() {
		return "ProcessResult[app=" + appName + ", code=" + code + ", errors=" + errors + "]";
	}
}
