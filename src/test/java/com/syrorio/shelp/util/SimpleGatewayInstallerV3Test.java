package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import build.BuildConstants;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.utils.CronTabUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

/**
 * The older (version 3) installer and uninstaller on Linux, as root: the folder, the service they
 * start and stop, the cron entry that starts it at boot. Each runs in a child JVM (this class's
 * main), which closes the installer's sudo password and warning dialogs as a user cancelling them.
 */
public class SimpleGatewayInstallerV3Test {

	static final File DIR = new File("/opt/SimpleGateway");
	File master;

	@After
	public void tearDown() throws Exception {
		if (master != null) {
			CronTabUtil.removeRebootCronJob("sh " + DIR + "/cron/cronStart.sh");
			new ProcessBuilder("rm", "-rf", DIR.getPath()).start().waitFor();
			System.clearProperty("launcher.master");
		}
	}

	private String run(String... args) throws Exception {
		File log = new File(master, "v3.log");
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), getClass().getName(), log.getPath());
		pb.command().addAll(java.util.Arrays.asList(args));
		// the services the installer starts are plain java commands: they get the bundle folder this way
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Dlauncher.master=" + master);
		pb.inheritIO();
		assertEquals(0, pb.start().waitFor());
		String text = new String(Files.readAllBytes(log.toPath()));
		log.delete();
		return text;
	}

	@Test
	public void installsAndRemoves() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")) && new File("/usr/bin/crontab").exists()
				&& !GraphicsEnvironment.isHeadless() && !DIR.exists());
		master = Files.createTempDirectory("ra").toFile();
		System.setProperty("launcher.master", master.getPath());
		// the installer copies the customer jar from the libraries folder: here one that points at the build
		File libs = new File(master, "libs");
		libs.mkdirs();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, new File("target/classes").getAbsoluteFile().toURI().toString());
		new JarOutputStream(new FileOutputStream(new File(libs, "customer.jar")), mf).close();

		assertTrue(run("install", libs.getPath()).indexOf("RESULT 1") != -1);
		assertEquals("V3PC", new SimpleGatewayConfig(SimpleGatewayConfig.getConfigLocation(), false).getName());
		assertTrue(new File(DIR, "lib/customer.jar").exists() && new File(DIR, "jre/bin/java").canExecute());
		assertTrue(new File(DIR, "gatewaystart.sh").exists() && new File(DIR, "cron/cronStart.sh").exists());
		assertTrue(crontab().indexOf("@reboot sh " + DIR + "/cron/cronStart.sh") != -1);
		final File portFile = SGPortUtil.getSGPortFile(true);
		assertTrue(waitFor(portFile, true));

		assertTrue(run("uninstall").indexOf("RESULT 1") != -1);
		assertFalse(new File(DIR, "gatewaystart.sh").exists());
		assertEquals(-1, crontab().indexOf(DIR.getPath()));
		assertTrue(waitFor(portFile, false));
	}

	private static boolean waitFor(File portFile, boolean locked) throws Exception {
		for (int i = 0; i < 100 && SGPortUtil.isSGPortFileLocked(portFile) != locked; i++) {
			Thread.sleep(100);
		}
		return SGPortUtil.isSGPortFileLocked(portFile) == locked;
	}

	private static String crontab() throws Exception {
		Process p = new ProcessBuilder("crontab", "-l").redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return text;
	}

	static Process session;
	static volatile boolean sessionSurvived;

	/** LOGFILE install LIBSDIR, or LOGFILE uninstall; exit code 3 if a session lived through the install. */
	public static void main(String[] args) throws Throwable {
		Thread closer = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException x) {
						return;
					}
					Window[] w = Window.getWindows();
					for (int i = 0; i < w.length; i++) {
						if (w[i] instanceof JDialog && w[i].isShowing()) {
							if (session == null && Language.DEFLANG.getString("SUDO_TITLE").equals(((JDialog) w[i]).getTitle())) {
								// a session that starts while the installer is still at work is ended
								try {
									session = new ProcessBuilder("sh", "-c", "read x", "x=" + BuildConstants.BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SESSION).start();
									sessionSurvived = !session.waitFor(5, TimeUnit.SECONDS);
									session.destroy();
								} catch (Exception x) {
									x.printStackTrace();
								}
							}
							w[i].dispose();
						}
					}
				}
			}
		};
		closer.setDaemon(true);
		closer.start();
		byte[] translations = Files.readAllBytes(Paths.get("lib/translations/en.txt"));
		if (args[1].equals("install")) {
			SimpleGatewayConfig config = new SimpleGatewayConfig();
			config.setName("V3PC");
			config.setURLs(new String[] { "udp://127.0.0.1:5401" });
			File cache = Files.createTempDirectory("cache").toFile();
			SimpleGatewayInstallerV3.startSGInstallation(SimpleGatewayInstallerV3.getInstallMessage(config.save(true), cache.getPath(), args[2], args[0], translations));
		} else {
			SimpleGatewayUninstallerV3.removeSGInstallation(SimpleGatewayUninstallerV3.getUninstallMessage(args[0], translations));
		}
		System.exit(sessionSurvived ? 3 : 0);
	}
}
