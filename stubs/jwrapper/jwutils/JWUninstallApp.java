package jwrapper.jwutils;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the launcher host program's uninstaller. Uninstalling the entire bundle removes
 * its shortcuts and deletes the bundle folder (launcher.master) with all it holds.
 */
public class JWUninstallApp {

	public static void removeAllStandardShortcuts(boolean unused) throws IOException {
		JWInstallApp.removeAllStandardShortcuts();
	}

	public static void doUninstallOfEntireBundle(boolean unused) throws IOException {
		JWInstallApp.removeAllStandardShortcuts();
		delete(JWSystem.getMasterFolder());
	}

	/** Tells the uninstaller to go on: the stand-in removes the bundle itself, then exits. */
	public static void exitJvm_DoUninstall() {
		try {
			doUninstallOfEntireBundle(false);
		} catch (IOException x) {
			x.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	/** Tells the uninstaller to cancel: the bundle stays and the JVM exits with 1. */
	public static void exitJvm_CancelUninstall() {
		System.exit(1);
	}

	private static void delete(File f) throws IOException {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		if (f.exists() && !f.delete()) {
			throw new IOException("Could not delete " + f);
		}
	}
}
