package jwrapper.jwutils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import build.BuildConstants;

/**
 * Stand-in for the launcher host program: the bundle's standard shortcut. The bundle launcher is
 * MASTER/BUNDLE (it starts the configure app); a shortcut is a BUNDLE.desktop entry running it,
 * made in the launcher.shortcuts folder (default MASTER/shortcuts) or the folder given. The
 * shortcuts made are listed in MASTER/shortcuts.list, so that they can be removed again.
 */
public class JWInstallApp {

	/** The launcher.language setting, null when unset. */
	public static String getChosenLanguage() {
		return System.getProperty("launcher.language");
	}

	public static File getWindowsOrLinuxShortcutLauncherFile() {
		return JWSystem.getLauncherLocationForVirtualApp(JWSystem.getMasterFolder(), JWSystem.getBundleName());
	}

	public static void setupAllStandardShortcutsInFolder(boolean unused, File folderOrNull) throws IOException {
		File launcher = getWindowsOrLinuxShortcutLauncherFile();
		if (!launcher.exists()) {
			JWSystem.saveLauncherShortcutForVirtualApp(launcher.getParentFile(), launcher.getName(),
					BuildConstants.BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_CONFIGURE, new Properties(), false);
		}
		File folder = folderOrNull;
		if (folder == null) {
			folder = new File(System.getProperty("launcher.shortcuts", new File(JWSystem.getMasterFolder(), "shortcuts").getPath()));
		}
		folder.mkdirs();
		File shortcut = new File(folder, launcher.getName() + ".desktop");
		FileWriter w = new FileWriter(shortcut);
		w.write("[Desktop Entry]\nType=Application\nName=" + launcher.getName() + "\nExec=\"" + launcher.getAbsolutePath() + "\"\n");
		w.close();
		w = new FileWriter(getShortcutList(), true);
		w.write(shortcut.getAbsolutePath() + "\n");
		w.close();
	}

	public static void removeAllStandardShortcuts() throws IOException {
		File list = getShortcutList();
		if (!list.exists()) {
			return;
		}
		List made = Files.readAllLines(list.toPath());
		for (int i = 0; i < made.size(); i++) {
			new File((String) made.get(i)).delete();
		}
		list.delete();
	}

	private static File getShortcutList() {
		return new File(JWSystem.getMasterFolder(), "shortcuts.list");
	}
}
