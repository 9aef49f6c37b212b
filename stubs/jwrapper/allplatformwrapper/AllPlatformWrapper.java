package jwrapper.allplatformwrapper;

import java.io.IOException;
import java.util.Properties;

import build.BuildConstants;

import jwrapper.jwutils.JWLogging;
import jwrapper.jwutils.JWSystem;
import jwrapper.logging.LogPoller;
import jwrapper.logging.ProcessOutputUtil;

/**
 * Stand-in for the launcher host program's wrapper that fetches and launches a bundle. It fetches
 * nothing: it launches only the local bundle (launcher.bundle), running its configure app with
 * the given launch properties, and writes that app's exit as its result (1 for exit code 0, else
 * 2) into the process-result log.
 */
public class AllPlatformWrapper {

	private final String bundle;
	private final String updateURL;
	private final Properties launchProps;
	private final LogPoller poller = JWLogging.newLogPoller();

	public AllPlatformWrapper(String bundle, String updateURL, String installType, boolean b1, Object unused,
			boolean matchVersions, Properties launchProps, boolean b2) {
		this.bundle = bundle;
		this.updateURL = updateURL;
		this.launchProps = launchProps;
	}

	public LogPoller getLogPoller() {
		return poller;
	}

	public void prepareForLaunch() throws Exception {
		String local = System.getProperty("launcher.bundle", BuildConstants.BUNDLE_SG_SERVICE);
		if (!bundle.equals(local)) {
			throw new IOException("The stand-in cannot fetch bundle " + bundle + " from " + updateURL + "; only " + local + " is here");
		}
	}

	public void launchNow() throws Exception {
		final String app = BuildConstants.BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_CONFIGURE;
		final Process p = JWSystem.forkVirtualApp(app, launchProps, null, false, false);
		Thread t = new Thread() {
			public void run() {
				try {
					int code = p.waitFor() == 0 ? 1 : 2;
					ProcessOutputUtil out = new ProcessOutputUtil(app, JWLogging.getProcessResultLog());
					out.writeResult(code);
					out.close();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
