package jwrapper.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the launcher host program: polls a process-result log (see ProcessOutputUtil)
 * until a RESULT record newer than the cut-off matches one of the registered cases.
 */
public class LogPoller {

	public static final int POLL_FREQ = 500;

	private static final Pattern RECORD = Pattern.compile("(\\d+) \\[(.*)\\] (ERROR|RESULT) (.*)");
	private static final int ANY = -1;

	private final File log;
	private long after = System.currentTimeMillis();
	private final List apps = new ArrayList();
	private final List codes = new ArrayList();

	public LogPoller(File log) {
		this.log = log;
	}

	/** Only records written later than this time (epoch ms) count; by default, the poller's creation. */
	public void returnResultsAfter(long time) {
		after = time;
	}

	private void addCase(String app, int code) {
		apps.add(app);
		codes.add(new Integer(code));
	}

	public void addReturnOnLaunchedOkCase(String app) {
		addCase(app, 4);
	}

	public void addReturnOnSuccessCase(String app) {
		addCase(app, 1);
	}

	public void addReturnOnErrorCase(String app) {
		addCase(app, 2);
	}

	public void addReturnOnAnyCase(String app) {
		addCase(app, ANY);
	}

	/** The stand-in updates nothing, so no update can fail: this case never matches. */
	public void addReturnIfAutoupdateFailed() {
	}

	/** The first matching result, or null if none came within the timeout (ms). */
	public ProcessResult waitForResult(long timeout) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			ProcessResult result = poll();
			if (result != null || System.currentTimeMillis() >= end) {
				return result;
			}
			Thread.sleep(POLL_FREQ);
		}
	}

	private ProcessResult poll() throws IOException {
		if (!log.exists()) {
			return null;
		}
		String text = new String(Files.readAllBytes(log.toPath()));
		// a last line without its line end is still being written
		String[] lines = text.substring(0, text.lastIndexOf('\n') + 1).split("\n");
		Map errors = new HashMap();
		for (int i = 0; i < lines.length; i++) {
			Matcher m = RECORD.matcher(lines[i]);
			if (!m.matches() || Long.parseLong(m.group(1)) <= after) {
				continue;
			}
			String app = m.group(2);
			if (m.group(3).equals("ERROR")) {
				String before = errors.containsKey(app) ? (String) errors.get(app) : "";
				errors.put(app, before + m.group(4) + "\n");
				continue;
			}
			int code = Integer.parseInt(m.group(4));
			for (int c = 0; c < apps.size(); c++) {
				int want = ((Integer) codes.get(c)).intValue();
				if (apps.get(c).equals(app) && (want == ANY || want == code)) {
					return new ProcessResult(app, code, errors.containsKey(app) ? (String) errors.get(app) : "");
				}
			}
		}
		return null;
	}
}
