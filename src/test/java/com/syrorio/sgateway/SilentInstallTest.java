package com.syrorio.sgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.shelp.util.SimpleGatewayUninstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.HexFormat;

import jwrapper.jwutils.JWSystem;

import org.junit.After;
import org.junit.Test;

/**
 * Installing and uninstalling the remote access service without a window, as root: the service
 * becomes an init.d service running the service stand-in.
 */
public class SilentInstallTest {

	static final File SCRIPT = new File("/etc/init.d/simplegatewayservice");

	File master;

	@After
	public void tearDown() throws Exception {
		// Removes a service a test left installed, so the next install starts from none.
		if (SCRIPT.exists()) {
			ManageRemoteAccessService.uninstallSgService(new File(JWSystem.getAllAppVersionsSharedFolder(), "SimpleGatewayService").getPath());
		}
		System.clearProperty("launcher.master");
	}

	private void install(String[] settings, String[] args) throws Exception {
		// Skipped unless run as root on a system with init.d.
		assumeTrue(TestBundle.isRoot() && new File("/etc/init.d").isDirectory());
		master = TestBundle.newMaster();
		// run gives the app's exit code: 0 on success, 1 where the tests below expect a refusal.
		assertEquals(0, TestBundle.run(SimpleGatewayServiceConfigure.class, settings, args));
		assertTrue(SCRIPT.exists());
		// The lock on the port file shows the service is running.
		assertTrue(TestBundle.waitFor(() -> Boolean.valueOf(SGPortUtil.isSGPortFileLocked(SGPortUtil.getSGPortFile(true)))));
	}

	/** Once the bundle's apps (the service, the stop app) have ended, the service and the whole bundle folder are gone. */
	private void assertUninstalled() throws Exception {
		// Waits until no process of this bundle runs before checking that its files are gone.
		assertTrue(TestBundle.waitFor(() -> Boolean.valueOf(ProcessHandle.allProcesses()
				.noneMatch(p -> p.info().commandLine().orElse("").indexOf("-Dlauncher.master=" + master) != -1))));
		assertFalse(SCRIPT.exists());
		assertFalse(master.exists());
	}

	@Test
	public void silentInstallAndUninstall() throws Exception {
		// Keys are matched in any case and with or without "/", and an unknown one (colour) does
		// not stop the install.
		install(new String[0], new String[] { "/S", "/name=Office/PC7", "Host=udp://127.0.0.1:5401", "PASSWORD=pw", "colour=blue", "/NOSHORTCUTS" });
		SimpleGatewayConfig config = new SimpleGatewayConfig(SimpleGatewayConfig.getConfigLocation(), false);
		assertEquals("Office/PC7", config.getName());
		assertArrayEquals(new String[] { "udp://127.0.0.1:5401" }, config.getURLs());
		assertEquals("pw", config.getPassword());
		// No proxy was given, so none is stored.
		assertNull(config.getProxyHost());
		assertTrue(new File(master, "shared/SimpleGatewayService/SimpleGatewayService").canExecute());
		assertTrue(new File(master, "shared/SimpleGatewayService/StopSimpleGatewayService").canExecute());
		// no standard shortcuts: the shortcut goes into the shared folder
		assertTrue(new File(master, "shared/Remote Access.desktop").exists());
		assertEquals("http://127.0.0.1:5401/access", JWSystem.getUpdateURL());

		assertEquals(0, TestBundle.run(SimpleGatewayServiceConfigure.class, new String[] { "-Dlaunch.sg_silent_uninstall=true" }, new String[0]));
		assertUninstalled();
	}

	/** The configuration may come hex-coded in a launch property instead; a proxy host needs a port. */
	@Test
	public void configurationSources() throws Exception {
		String hex = HexFormat.of().formatHex("<SimpleGatewayService><Name>FromXml</Name><ConnectTo>http://127.0.0.1:80</ConnectTo></SimpleGatewayService>".getBytes());
		// The XML from the launch property wins over NAME in the arguments.
		install(new String[] { "-Dlaunch.sg_silent_install=true", "-Dlaunch.sg_silent_install_config_xml=" + hex }, new String[] { "silent", "NAME=FromArgs" });
		assertEquals("FromXml", new SimpleGatewayConfig(SimpleGatewayConfig.getConfigLocation(), false).getName());

		master = TestBundle.newMaster();
		// A proxy host with no port is refused with exit code 1.
		assertEquals(1, TestBundle.run(SimpleGatewayServiceConfigure.class, new String[0], new String[] { "silent", "NAME=PC", "HOST=udp://127.0.0.1:5401", "PROXYHOST=proxy.local" }));
		// This hex configuration is refused too with 1; neither refused run writes a configuration
		// file.
		assertEquals(1, TestBundle.run(SimpleGatewayServiceConfigure.class, new String[] { "-Dlaunch.sg_silent_install=true", "-Dlaunch.sg_silent_install_config_xml=3c613e" }, new String[0]));
		assertFalse(SimpleGatewayConfig.getConfigLocation().exists());
	}

	/** The launcher's uninstaller asks an elevated copy of itself to remove the service, waits for its result, then removes the bundle. */
	@Test
	public void uninstallerApp() throws Exception {
		install(new String[0], new String[] { "silent", "NAME=PC", "HOST=udp://127.0.0.1:5401" });
		assertEquals(0, TestBundle.run(UninstallRemoteAccessService.class, new String[0], new String[0]));
		assertUninstalled();
		assertFalse(new File(master, "process-results.log").exists());
	}

	/** The older uninstaller launches the bundle's silent uninstall through the launcher's wrapper. */
	@Test
	public void uninstallThroughTheWrapper() throws Exception {
		install(new String[0], new String[] { "silent", "NAME=PC", "HOST=udp://127.0.0.1:5401" });
		File log = File.createTempFile("uninstall", ".log");
		// The uninstall message carries the update URL, a language and the log path the wrapper
		// writes its result to.
		new SimpleGatewayUninstaller(SimpleGatewayUninstaller.getUninstallMessageFor(JWSystem.getUpdateURL(), "en", log.getPath())).uninstallSimpleGateway(false);
		// The wrapper's log must hold "RESULT 1".
		assertTrue(new String(Files.readAllBytes(log.toPath())).indexOf("RESULT 1") != -1);
		assertUninstalled();
	}
}
