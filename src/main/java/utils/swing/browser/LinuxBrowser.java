package utils.swing.browser;

import java.net.URL;

/**
 * Opens a URL in the desktop's browser through xdg-open; throws when xdg-open can't be run.
 */
public class LinuxBrowser {

	public static void openURL(URL url) throws Exception {
		// Returns once xdg-open has started. It does not wait for the browser or check the exit
		// code.
		Runtime.getRuntime().exec(new String[] {"xdg-open", url.toString()});
	}
}
