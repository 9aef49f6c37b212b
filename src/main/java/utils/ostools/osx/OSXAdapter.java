package utils.ostools.osx;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;

import utils.ostools.OS;

/**
 * The macOS application hooks (bring the app to the front, set its dock icon), through the
 * java.awt Desktop and Taskbar APIs. On other systems each call does nothing.
 */
public class OSXAdapter {

	/**
	 * allWindows brings every window of the app to the front, not only the key window.
	 */
	public static void requestForeground(boolean allWindows) {
		// Support is checked first, because calling an unsupported action throws
		// UnsupportedOperationException.
		if (OS.isMacOS() && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND))
			Desktop.getDesktop().requestForeground(allWindows);
	}

	public static void setDockIcon(Image image) {
		// The same check as above, here for the taskbar icon feature.
		if (OS.isMacOS() && Taskbar.isTaskbarSupported()
				&& Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))
			Taskbar.getTaskbar().setIconImage(image);
	}
}
