package jwrapper.jwutils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import build.BuildConstants;

/**
 * Stand-in for the launcher host program: its folders, launch properties and virtual apps.
 * Settings are Java system properties (see README): launcher.master, launcher.appFolder,
 * launcher.bundle, launcher.app, launcher.updateURL, launcher.languages, launcher.language,
 * launcher.shortcuts; launch properties are the system properties launch.KEY.
 * A virtual app is run as a child JVM (same java, same class path) on the main class that the
 * table below gives for its name.
 */
public class JWSystem {

	private static final Map MAIN_CLASSES = new HashMap();
	static {
		MAIN_CLASSES.put(BuildConstants.BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_CONFIGURE, "com.syrorio.sgateway.SimpleGatewayServiceConfigure");
		MAIN_CLASSES.put(BuildConstants.BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SERVICE, "com.syrorio.sgateway.SimpleGatewayService");
		MAIN_CLASSES.put(BuildConstants.BUNDLE_SG_SERVICE_VAPP_STOP_REMOTE_ACCESS_SERVICE, "com.syrorio.sgateway.SimpleGatewayServiceStop");
		MAIN_CLASSES.put(BuildConstants.BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MANAGEMENT, "com.syrorio.sgateway.ManageRemoteAccessService");
		MAIN_CLASSES.put(BuildConstants.BUNDLE_SG_SERVICE_VAPP_UNINSTALLER, "com.syrorio.sgateway.UninstallRemoteAccessService");
	}

	static String getBundleName() {
		return System.getProperty("launcher.bundle", BuildConstants.BUNDLE_SG_SERVICE);
	}

	static File getMasterFolder() {
		File def = new File(new File(System.getProperty("user.home"), ".launcher-standin"), getBundleName());
		return new File(System.getProperty("launcher.master", def.getPath())).getAbsoluteFile();
	}

	public static File getAppFolder() {
		return new File(System.getProperty("launcher.appFolder", System.getProperty("user.dir"))).getAbsoluteFile();
	}

	/**
	 * Made (with the bundle folder) for an app a person starts; an app the host started (launcher.app
	 * set) only finds it, so that a bundle folder deleted by an uninstall stays away.
	 */
	public static File getAllAppVersionsSharedFolder() {
		File shared = getAllAppVersionsSharedFolder(getMasterFolder());
		if (System.getProperty("launcher.app") == null) {
			shared.mkdirs();
		}
		return shared;
	}

	public static File getAllAppVersionsSharedFolder(File master) {
		return new File(master, "shared");
	}

	/** The overridden update URL if one was saved, else the launcher.updateURL setting, else "". */
	public static String getUpdateURL() {
		File f = new File(getMasterFolder(), "updateurl");
		try {
			if (f.exists()) {
				return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").trim();
			}
		} catch (IOException x) {
			x.printStackTrace();
		}
		return System.getProperty("launcher.updateURL", "");
	}

	public static void overrideSourceLauncherUpdateURL(URL url) throws IOException {
		getMasterFolder().mkdirs();
		FileWriter w = new FileWriter(new File(getMasterFolder(), "updateurl"));
		w.write(url.toString());
		w.close();
	}

	/** The launch property KEY, from the system property launch.KEY; "" when unset. */
	public static String getAppLaunchProperty(String key) {
		return System.getProperty("launch." + key, "");
	}

	public static String[] getSupportedLanguages() {
		return System.getProperty("launcher.languages", "en").split(",");
	}

	/** The launcher.app setting, else the virtual app whose main class this JVM runs, else "". */
	public static String getMyAppName() {
		String app = System.getProperty("launcher.app");
		if (app != null) {
			return app;
		}
		String main = System.getProperty("sun.java.command", "").split(" ")[0];
		for (Iterator i = MAIN_CLASSES.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (e.getValue().equals(main)) {
				return (String) e.getKey();
			}
		}
		return "";
	}

	/**
	 * Starts the virtual app in a child JVM and returns at once; its output is appended to
	 * logs/APP.log in the bundle folder. The stand-in ignores the last three arguments (it
	 * elevates nothing: the child runs as the current user).
	 */
	public static Process forkVirtualApp(String vapp, Properties launchProps, Object unused, boolean b1, boolean b2) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(getLaunchCommand(vapp, launchProps));
		pb.directory(getAppFolder());
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(getLogFile(vapp)));
		return pb.start();
	}

	/** Writes a shell script that starts the virtual app in the background, as forkVirtualApp does. */
	public static File saveLauncherShortcutForVirtualApp(File dir, String shortcutName, String vapp, Properties props, boolean unused) throws IOException {
		List cmd = getLaunchCommand(vapp, props);
		StringBuffer sb = new StringBuffer("#!/bin/sh\n# Stand-in launcher for the virtual app below\n# app: ").append(vapp).append("\n");
		sb.append("cd ").append(quote(getAppFolder().getPath())).append(" || exit 1\nnohup");
		for (int i = 0; i < cmd.size(); i++) {
			sb.append(' ').append(quote((String) cmd.get(i)));
		}
		sb.append(" \"$@\" >>").append(quote(getLogFile(vapp).getPath())).append(" 2>&1 &\n");
		dir.mkdirs();
		File launcher = getLauncherLocationForVirtualApp(dir, shortcutName);
		FileWriter w = new FileWriter(launcher);
		w.write(sb.toString());
		w.close();
		launcher.setExecutable(true, false);
		return launcher;
	}

	public static File getLauncherLocationForVirtualApp(File dir, String shortcutName) {
		return new File(dir, shortcutName);
	}

	private static List getLaunchCommand(String vapp, Properties props) throws IOException {
		String main = (String) MAIN_CLASSES.get(vapp);
		if (main == null) {
			throw new IOException("Unknown virtual app: " + vapp);
		}
		List cmd = new ArrayList();
		cmd.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
		for (Iterator i = ManagementFactory.getRuntimeMXBean().getInputArguments().iterator(); i.hasNext();) {
			String arg = (String) i.next();
			if (arg.startsWith("--add-")) {
				cmd.add(arg);
			}
		}
		Properties settings = System.getProperties();
		for (Iterator i = settings.stringPropertyNames().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (key.startsWith("launcher.") && !key.equals("launcher.master") && !key.equals("launcher.appFolder") && !key.equals("launcher.app")) {
				cmd.add("-D" + key + "=" + settings.getProperty(key));
			}
		}
		cmd.add("-Dlauncher.master=" + getMasterFolder().getPath());
		cmd.add("-Dlauncher.appFolder=" + getAppFolder().getPath());
		cmd.add("-Dlauncher.app=" + vapp);
		for (Iterator i = props.stringPropertyNames().iterator(); i.hasNext();) {
			String key = (String) i.next();
			cmd.add("-Dlaunch." + key + "=" + props.getProperty(key));
		}
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		StringBuffer cp = new StringBuffer();
		for (int i = 0; i < path.length; i++) {
			cp.append(i == 0 ? "" : File.pathSeparator).append(new File(path[i]).getAbsolutePath());
		}
		cmd.add("-cp");
		cmd.add(cp.toString());
		cmd.add(main);
		return cmd;
	}

	static File getLogFile(String vapp) {
		File logs = new File(getMasterFolder(), "logs");
		logs.mkdirs();
		return new File(logs, vapp + ".log");
	}

	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
