/*
 * Turns the desktop wallpaper off and back on, and keeps a backup of the user's setting between
 * the two calls so that enable can restore what disable replaced. The public entry points check
 * the platform and hand the work to DisableThread or EnableThread. The AndWait variants run that
 * work inline, while disableWallpaper starts it in the background. On Windows the backup sits in
 * the registry beside the Wallpaper value, on macOS it is a per-user file in the working
 * directory, and the Linux path records the GNOME background in a text file. Enable acts only when
 * a backup exists, and a repeated disable leaves an existing backup untouched.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeUtils;
import utils.stream.ProcessPrinter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.stream.StreamUtils;

public class WallpaperDisabler {

	private static final String WALLPAPERKEY = "Wallpaper";
	private static final String TILEWALLPAPERKEY = "TileWallpaper";
	private static final String WALLPAPERSTYLEKEY = "WallpaperStyle";
	/**
	 * Registry value name that holds the wallpaper path saved by disableWindows; a non-blank value
	 * here marks the profile as disabled.
	 */
	private static final String SHWALLPAPERKEY = "WallpaperShOrigSetting";
	/**
	 * Value written into Wallpaper while disabled. enableWindows compares against it to detect
	 * outside changes. It is not reassigned anywhere in this class.
	 */
	private static String SHWALLPAPERVALUE = "";

	public static void enableWallpaperAndWait() {
		System.out.println("[WallpaperDisabler] asked to enable wallpaper and wait");

		if (!OS.isWindows() && !OS.isMacOS()) {
			System.out.println("[WallpaperDisabler] wallpaper disabling/enabling not supported on this OS");
		} else {
			// Calls run() on the current thread rather than start(), so the caller blocks until
			// the work finishes; any exception is caught and printed inside run.
			new EnableThread().run();
		}
	}

	public static void disableWallpaperAndWait() {
		System.out.println("[WallpaperDisabler] asked to disable wallpaper and wait");

		if (!OS.isWindows() && !OS.isMacOS()) {
			System.out.println("[WallpaperDisabler] wallpaper disabling/enabling not supported on this OS");
		} else {
			new DisableThread().run();
		}
	}

	/**
	 * Asks System Events through osascript for the picture of each desktop and returns the paths
	 * in desktop order, or null when the script exits non-zero.
	 */
	public static String[] getOSXDisplayWallpapers() throws IOException, InterruptedException {
		Process getPicturesProcess = Runtime.getRuntime().exec(new String[] { "osascript", "-e",
				"tell application \"System Events\" to get picture of every desktop" });

		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		// Both stdout and stderr go into the same buffer, so the whole buffer is parsed as the
		// comma-separated result.
		new ProcessPrinter(getPicturesProcess, bout, bout);
		int returnCode = getPicturesProcess.waitFor();

		if (returnCode == 0) {
			String result = new String(bout.toByteArray());
			// For output "file A, file B" the split gives "file A" and " file B". Trimming and
			// stripping the "file " prefix then yield ["A", "B"].
			String[] desktopStrings = result.split(",");

			ArrayList wallpapers = new ArrayList();
			for (int i = 0; i < desktopStrings.length; i++) {
				String desktopString = desktopStrings[i].trim();

				if (desktopString.startsWith("file ")) {
					desktopString = desktopString.substring("file ".length());
				}

				wallpapers.add(desktopString);
			}

			System.out.println("[WallpaperDisabler] Picked up " + wallpapers.size() + " wallpapers.");

			String[] resultArray = new String[wallpapers.size()];
			wallpapers.toArray(resultArray);
			return resultArray;
		} else {
			return null;
		}
	}

	public static void setOSXDisplayWallpapers(String[] wallpapers) throws IOException, InterruptedException {
		// A null list, such as a failed read from getOSXDisplayWallpapers, makes this a no-op.
		if (wallpapers == null)
			return;

		System.out.println("[WallpaperDisabler] Setting OSX display wallpapers (" + wallpapers.length + ")");

		ArrayList command = new ArrayList();
		command.add("osascript");

		// AppleScript desktops are numbered from 1, so entry i goes to desktop i+1; the array
		// order must match the order getOSXDisplayWallpapers returned.
		for (int i = 0; i < wallpapers.length; i++) {
			command.add("-e");
			command.add(
					"tell application \"System Events\" to set picture of desktop " + (i + 1) + " to \"" + wallpapers[i]
							+ "\"");
		}

		String[] commandString = new String[command.size()];
		command.toArray(commandString);

		// The process is not waited on, so this returns once osascript is launched and its exit
		// code is never checked.
		Process setPicturesProcess = Runtime.getRuntime().exec(commandString);

		new ProcessPrinter(setPicturesProcess, System.out, System.out);
	}

	public static void disableWallpaper() {
		System.out.println("[WallpaperDisabler] Asked to disable wallpaper");
		if (!OS.isWindows() && !OS.isMacOS()) {
			System.out.println("[WallpaperDisabler] Wallpaper disabling/enabling not supported on this OS");
		} else {
			// start() returns at once, so the caller gets no result and failures are only printed
			// by DisableThread.run.
			new DisableThread().start();
		}
	}

	public static boolean isGnome() throws IOException, InterruptedException {
		// pidof exits 0 when at least one process with that name is running, so the exit code
		// alone decides the answer. isKDE and isXFCE follow the same pattern.
		Process proc = Runtime.getRuntime().exec(new String[] { "pidof", "gnome-session" });

		new ProcessPrinter(proc, System.out, System.err);

		int code = proc.waitFor();
		if (code == 0) {
			return true;
		}
		return false;
	}

	public static boolean isKDE() throws IOException, InterruptedException {
		Process proc = Runtime.getRuntime().exec(new String[] { "pidof", "ksmserver" });

		new ProcessPrinter(proc, System.out, System.err);

		int code = proc.waitFor();
		if (code == 0) {
			return true;
		}
		return false;
	}

	public static boolean isXFCE() throws IOException, InterruptedException {
		Process proc = Runtime.getRuntime().exec(new String[] { "pidof", "xfce-mcs-manage" });

		new ProcessPrinter(proc, System.out, System.err);

		int code = proc.waitFor();
		if (code == 0) {
			return true;
		}
		return false;
	}

	private static class EnableThread extends Thread {
		/**
		 * Dispatches on the platform. Every exception from the branches ends here and is logged,
		 * with a stack trace only when wallpaper debugging is on.
		 */
		public void run() {
			try {
				if (OS.isWindows()) {
					enableWindows();
				} else if (OS.isMacOS()) {
					enableMacOS();
				} else if (OS.isLinux()) {
					enableLinux();
				}
			} catch (Exception ex) {
				if (CentralDebugging.WALLPAPER_DISABLING) {
					ex.printStackTrace();
				}
				System.out.println("[WallpaperDisabler] unable to enable wallpaper: " + ex);
			}
		}

		/**
		 * Acts only under GNOME. It tries gsettings first, then gconftool-2, then gconftool-1,
		 * with the path saved by disableLinux. The saved file is left in place afterwards.
		 */
		private void enableLinux() throws Exception {
			File oldLinuxBackgroundFile = new File("oldLinuxBackground.txt");

			if (oldLinuxBackgroundFile.exists()) {
				String oldLocation = StreamUtils.readAllAsStringASCII(new FileInputStream(oldLinuxBackgroundFile));

				// A backup holding only whitespace counts as no backup.
				if (oldLocation != null && oldLocation.trim().length() > 0) {
					if (isGnome()) {
						System.out.println("[WallpaperDisabler] Detected Gnome. Setting wallpaper.");

						try {
							Process proc = Runtime.getRuntime()
									.exec(new String[] { "gsettings", "set", "org.gnome.desktop.background",
											"picture-uri", oldLocation });
							new ProcessPrinter(proc, System.out, System.err);
							int ret = proc.waitFor();

							if (ret != 0) {
								throw new Exception("GSettings failed. Trying alternative.");
							}
						} catch (Throwable t) {
							System.out.println(
									"[WallpaperDisabler] Unable to use gsettings to set background. Trying alternative. ("
											+ t.getMessage() + ")");

							Process proc = Runtime.getRuntime()
									.exec(new String[] { "gconftool-2", "-type", "string", "-set",
											"/desktop/gnome/background/picture_filename", oldLocation });
							new ProcessPrinter(proc, System.out, System.err);
							int ret = proc.waitFor();

							if (ret != 0) {
								proc = Runtime.getRuntime()
										.exec(new String[] { "gconftool-1", "-type", "string", "-set",
												"/desktop/gnome/background/picture_filename", oldLocation });
								new ProcessPrinter(proc, System.out, System.err);
								ret = proc.waitFor();

								if (ret != 0) {
									throw new Exception("Unable to set Linux background.");
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Reads the backup written by disableMacOS: an int count followed by that many UTF-8
		 * strings. If the file is missing, FileNotFoundException goes up to run, which logs it.
		 */
		private void enableMacOS() throws Exception {
			String localUsername = System.getProperty("user.name");
			String normalisedUsername = FileUtil.normaliseAsFilename(localUsername);
			File backgroundSettings = new File("bg_" + normalisedUsername);
			FileInputStream fin = new FileInputStream(backgroundSettings);
			String[] wallpapers = null;

			try {
				int count = StreamUtils.readInt(fin);
				wallpapers = new String[count];

				for (int i = 0; i < count; i++) {
					wallpapers[i] = StreamUtils.readStringUTF8(fin);
				}
			} finally {
				if (fin != null) {
					fin.close();
				}
			}

			// The backup is removed before the wallpapers are reapplied, so the next disable takes
			// a fresh snapshot even if reapplying fails.
			backgroundSettings.delete();

			if (wallpapers != null) {
				setOSXDisplayWallpapers(wallpapers);
			}
		}

		private void enableWindows() {
			String ssid = "";

			try {
				// Prefers the console user's SID from native code. On any failure it clears the
				// cached session info so the slow lookup queries the session again.
				ssid = NativeUtils.getInstance().getConsoleUserSid();
			} catch (Throwable t) {
				t.printStackTrace();
				WSessionInfo.clearStaticWSessionInfo();
				WSessionInfo session = WSessionInfo.getStaticWSessionInfo_Slow();

				if (session != null && session.getSessionSid() != null) {
					ssid = session.getSessionSid();
				}
			}

			System.out.println("[WallpaperDisabler] SSID is " + ssid);

			String wallpaperPath;
			// With a SID, the user's hive under HKU is edited directly. Without one, a
			// simple-gateway session has no user to target and gives up, while otherwise HKCU of
			// the running process is used.
			if (ssid.length() > 0)
				wallpaperPath = "HKU\\" + ssid + "\\Control Panel\\Desktop";
			else if (ClientManagement.isSimpleGateway()) {
				System.out.println(
						"[WallpaperDisabler] no sid to identify proper wallpaper, unable to identify user to switch wallpaper in non-user (SG) session");
				return;
			} else
				wallpaperPath = "HKCU\\Control Panel\\Desktop";

			String wpath = WReg.get(wallpaperPath, SHWALLPAPERKEY, "REG_SZ");
			// An empty backup value means disable never ran or enable already restored it.
			if (wpath.length() == 0) {
				System.out.println("[WallpaperDisabler] wallpaper already enabled");
				return;
			}

			String currentSettings = WReg.get(wallpaperPath, WALLPAPERKEY, "REG_SZ");

			// If Wallpaper no longer holds the disabled value, restoring would overwrite the
			// user's newer choice, so only the backup is dropped.
			if (!currentSettings.equals(SHWALLPAPERVALUE)) {
				// Something slipped in here and changed wallpaper in the interim
				// We must be careful and delete out the wallpaper restore

				System.out.println("[WallpaperDisabler] Wallpaper altered in the interim, "
						+ "unable to re-enable, deleting old settings");
				WReg.deleteValue(wallpaperPath, SHWALLPAPERKEY);
				return;
			}

			// Deleting the backup after restoring returns the key to the state disableWindows
			// treats as enabled.
			WReg.set(wallpaperPath, WALLPAPERKEY, wpath, "REG_SZ");
			WReg.deleteValue(wallpaperPath, SHWALLPAPERKEY);

			String tileWallpaperValue = WReg.get(wallpaperPath, TILEWALLPAPERKEY, "REG_SZ");
			String styleValue = WReg.get(wallpaperPath, WALLPAPERSTYLEKEY, "REG_SZ");

			pickupWallpaper(styleValue, wpath, tileWallpaperValue);
		}
	}

	private static class DisableThread extends Thread {
		public void run() {
			try {
				if (OS.isWindows()) {
					disableWindows();
				} else if (OS.isMacOS()) {
					disableMacOS();
				} else if (OS.isLinux()) {
					disableLinux();
				}
			} catch (Exception x) {
				if (CentralDebugging.WALLPAPER_DISABLING) {
					x.printStackTrace();
				}
				System.out.println("[WallpaperDisabler] unable to disable wallpaper: " + x);
			}
		}

		private void disableWindows() {
			String ssid = "";

			try {
				ssid = NativeUtils.getInstance().getConsoleUserSid();
			} catch (Throwable t) {
				t.printStackTrace();
				// elapsedMillis first holds the start time and is reused for the duration two
				// lines below.
				long elapsedMillis = System.currentTimeMillis();
				WSessionInfo.clearStaticWSessionInfo();
				WSessionInfo session = WSessionInfo.getStaticWSessionInfo_Slow();
				elapsedMillis = System.currentTimeMillis() - elapsedMillis;
				System.out.println("[WallpaperDisabler] Took " + elapsedMillis + " to get session info");

				if (session != null && session.getSessionSid() != null) {
					ssid = session.getSessionSid();
				}
			}

			System.out.println("[WallpaperDisabler] SSID is " + ssid);

			String wallpaperPath;
			if (ssid.length() > 0)
				wallpaperPath = "HKU\\" + ssid + "\\Control Panel\\Desktop";
			else if (ClientManagement.isSimpleGateway()) {
				System.out.println(
						"[WallpaperDisabler] no sid to identify proper wallpaper, unable to identify user to switch wallpaper in non-user (SG) session");
				return;
			} else
				wallpaperPath = "HKCU\\Control Panel\\Desktop";
			System.out.println("[WallpaperDisabler] Wallpaperpath is " + wallpaperPath);

			// before we back up what's here already, check if we've done this before
			String setAlready = WReg.get(wallpaperPath, SHWALLPAPERKEY, "REG_SZ");
			if (CentralDebugging.WALLPAPER_DISABLING) {
				System.out.println("[WallpaperDisabler] Currently stored wallpaper is " + setAlready);
			}

			// if set already, leave it alone
			if (setAlready.trim().length() > 0) {
				System.out.println("[WallpaperDisabler] Wallpaper already disabled");
				return;
			}

			String wpath = WReg.get(wallpaperPath, WALLPAPERKEY, "REG_SZ");
			System.out.println("[WallpaperDisabler] Windows wallpaper path is currently " + wpath);
			// The current path is copied into the backup before Wallpaper is overwritten; in the
			// other order the original path would be lost.
			WReg.set(wallpaperPath, SHWALLPAPERKEY, wpath, "REG_SZ");
			WReg.set(wallpaperPath, WALLPAPERKEY, SHWALLPAPERVALUE, "REG_SZ");

			String tileWallpaperValue = WReg.get(wallpaperPath, TILEWALLPAPERKEY, "REG_SZ");
			String styleValue = WReg.get(wallpaperPath, WALLPAPERSTYLEKEY, "REG_SZ");

			// Applies the disabled value with the profile's existing style and tile settings.
			pickupWallpaper(styleValue, SHWALLPAPERVALUE, tileWallpaperValue);
		}

		/**
		 * Picks the first image available: the system solid-colour picture, then a local grey
		 * tile, and otherwise it generates that tile.
		 */
		private void disableMacOS() throws Exception {
			// Determine an available image; if no image available
			// then create one

			File targetFile = new File("/Library/Desktop Pictures/Solid Colors/Solid Aqua Dark Blue.png");

			if (!targetFile.exists()) {
				targetFile = new File("quanevik_grey_tile.png");
				if (!targetFile.exists()) {
					createTemporaryImage(targetFile);
				}
			}

			// Store existing wallpaper details locally

			String localUsername = System.getProperty("user.name");
			String normalisedUsername = FileUtil.normaliseAsFilename(localUsername);
			File backgroundSettings = new File("bg_" + normalisedUsername);
			// if a backup is stored already, leave it alone
			if (backgroundSettings.exists()) {
				System.out.println("[WallpaperDisabler] Wallpaper already disabled");
				return;
			}
			FileOutputStream fout = null;

			try {
				fout = new FileOutputStream(backgroundSettings);
				// The backup file is opened before the wallpapers are read. When the read returns
				// null, the file is left with no count written.
				String[] existingDisplayWallpapers = getOSXDisplayWallpapers();

				if (existingDisplayWallpapers != null) {
					StreamUtils.writeInt(fout, existingDisplayWallpapers.length);

					for (int i = 0; i < existingDisplayWallpapers.length; i++) {
						StreamUtils.writeStringUTF8(fout, existingDisplayWallpapers[i]);
					}
				}
			} finally {
				if (fout != null) {
					fout.close();
				}
			}

			// Update the wallpaper

			Process setPicturesProcess = Runtime.getRuntime()
					.exec(new String[] { "osascript", "-e", "tell application \"System Events\" "
							+ "to set picture of every desktop to \"" + targetFile.getAbsolutePath() + "\"" });

			new ProcessPrinter(setPicturesProcess, System.out, System.out);
			int returnCode = setPicturesProcess.waitFor();

			// If System Events fails, the same command is retried through Finder. The exit code of
			// that retry is not checked.
			if (returnCode != 0) {
				setPicturesProcess = Runtime.getRuntime()
						.exec(new String[] { "osascript", "-e", "tell application \"Finder\" "
								+ "to set picture of every desktop to \"" + targetFile.getAbsolutePath() + "\"" });

				new ProcessPrinter(setPicturesProcess, System.out, System.out);
				returnCode = setPicturesProcess.waitFor();
			}
		}

		/**
		 * Records the current GNOME background into oldLinuxBackground.txt. KDE and XFCE are only
		 * detected and logged, and no wallpaper is changed here.
		 */
		private void disableLinux() throws Exception {
			String oldBackground = null;
			File oldLinuxBackgroundFile = new File("oldLinuxBackground.txt");

			if (isGnome()) {
				System.out.println("[WallpaperDisabler] Detected Gnome");

				try {
					Process proc = Runtime.getRuntime().exec(
							new String[] { "gsettings", "get", "org.gnome.desktop.background", "picture-uri" });
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					new ProcessPrinter(proc, bout, System.err);
					int ret = proc.waitFor();

					if (ret != 0) {
						throw new Exception("GSettings failed. Trying alternative.");
					}

					// The raw command output is kept as-is, including any trailing newline, and is
					// later passed back unchanged by enableLinux.
					oldBackground = new String(bout.toByteArray(), "ASCII");
				} catch (Throwable t) {
					System.out.println(
							"[WallpaperDisabler] Unable to use gsettings to set background. Trying alternative. ("
									+ t.getMessage() + ")");
					// This single-string exec form splits the command on whitespace, which works
					// because no argument contains spaces.
					Process proc = Runtime.getRuntime().exec(
							"gconftool-2 -type string -get /desktop/gnome/background/picture_filename");
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					new ProcessPrinter(proc, bout, System.err);
					int ret = proc.waitFor();

					if (ret != 0) {
						proc = Runtime.getRuntime()
								.exec("gconftool-1 -type string -get /desktop/gnome/background/picture_filename");
						bout = new ByteArrayOutputStream();
						new ProcessPrinter(proc, bout, System.err);
						ret = proc.waitFor();

						if (ret != 0) {
							throw new Exception("Unable to detect Linux background.");
						}
					}

					oldBackground = new String(bout.toByteArray(), "ASCII");
				}
			} else if (isKDE()) {
				System.out.println("[WallpaperDisabler] Detected KDE");
			} else if (isXFCE()) {
				System.out.println("[WallpaperDisabler] Detected XFCE");
			}

			if (oldBackground != null) {
				// An existing file is not overwritten, so the first recorded background survives
				// repeated disables.
				if (!oldLinuxBackgroundFile.exists()) {
					FileOutputStream fout = new FileOutputStream(oldLinuxBackgroundFile);
					fout.write(oldBackground.getBytes("ASCII"));
					fout.close();
				}
			}
		}
	}

	/**
	 * Copies the style to the .DEFAULT profile and asks native code to apply wpath with that
	 * style.
	 */
	private static void pickupWallpaper(String style, String wpath, String tileWallpaper) {
		System.out.println("[WallpaperDisabler] WallpaperDisabler path is " + wpath);

		System.out.println("[WallpaperDisabler] WallpaperDisabler style is " + style);

		System.out.println("[WallpaperDisabler] WallpaperDisabler tile is " + tileWallpaper);

		// Also apply the style to the default profile
		String wallpaperPath = "HKU\\.DEFAULT\\Control Panel\\Desktop";

		// The write happens before the blank check, so a blank style is still copied to .DEFAULT.
		WReg.set(wallpaperPath, WALLPAPERSTYLEKEY, style, "REG_SZ");

		if (style.trim().length() == 0) {
			System.out.println("[WallpaperDisabler] Blank (missing) wallpaper style "
					+ "- not adjusting wallpaper");
			return;
		}

		try {
			// A non-numeric style makes parseInt throw NumberFormatException. That is caught
			// below, so the registry changes stay but the wallpaper is not refreshed.
			NativeUtils.getInstance().pickupWallpaperChange(Integer.parseInt(style), wpath);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Writes a 128x128 PNG filled with one grey colour (120, 133, 151). A write failure is only
	 * logged, and disableMacOS then points osascript at a file that may not exist.
	 */
	private static void createTemporaryImage(File output) {
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();

		g2d.setColor(new Color(120, 133, 151));
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2d.dispose();

		try {
			ImageIO.write(image, "png", output);
		} catch (IOException e) {
			System.out.println("[WallpaperDisabler] Unable to generate temporary gray image");
			e.printStackTrace();
		}
	}

	/**
	 * Loads the native library from the working directory and sets the ClientManagement flags so
	 * the Windows path uses HKCU instead of giving up when no SID is found.
	 */
	public static void main(String args[]) throws Exception {
		NativeLibraryLoader.loadLibrary(new File("."));
		ClientManagement.SIMPLEGATEWAY = false;
		ClientManagement.QUANEVIK = true;

		// At least one argument is required. "disable" runs asynchronously on a non-daemon thread
		// that keeps the JVM alive until it finishes, and any other value enables synchronously.
		if (args[0].equals("disable")) {
			System.out.println("[WallpaperDisabler] Disabling wallpaper...");
			disableWallpaper();
		} else {
			System.out.println("[WallpaperDisabler] Enabling wallpaper...");
			enableWallpaperAndWait();
		}
	}

}
