package jwrapper.jwutils;

import java.util.Properties;

/**
 * Stand-in for the launcher host program: options for a virtual app about to be forked. The
 * stand-in elevates nothing: a forked app runs as the current user.
 */
public class JWLauncher {

	public static void setElevateToRootAutomatically(Properties launchProps, String password) {
	}

	public static void setElevateToAdminOrRootViaDialog(Properties launchProps) {
	}

	/** Sets the debug_logging_until launch property (epoch ms). */
	public static void setCreateDebugLogsUntil(Properties launchProps, long until) {
		launchProps.setProperty("debug_logging_until", String.valueOf(until));
	}
}
