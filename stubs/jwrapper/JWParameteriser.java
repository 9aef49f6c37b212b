package jwrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import jwrapper.jwutils.JWSystem;

/**
 * Stand-in for the launcher host program: rewrites a launcher (as written by
 * JWSystem.saveLauncherShortcutForVirtualApp) with new launch properties.
 */
public class JWParameteriser {

	public void setParameters(Properties launchProps, File launcher, boolean unused) throws IOException {
		List lines = Files.readAllLines(launcher.toPath());
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			if (line.startsWith("# app: ")) {
				JWSystem.saveLauncherShortcutForVirtualApp(launcher.getParentFile(), launcher.getName(),
						line.substring("# app: ".length()), launchProps, unused);
				return;
			}
		}
		throw new IOException("Not a launcher: " + launcher);
	}
}
