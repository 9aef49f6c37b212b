package com.syrorio.sgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.mappedfiles.MFMessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jwrapper.jwutils.JWSystem;

import org.junit.After;
import org.junit.Test;

/** The window's privileged work, done by the helper app and answered over the mapped channel. */
public class ManageRemoteAccessServiceTest {

	@After
	public void tearDown() {
		// Cleared after each test so the next one starts without it.
		System.clearProperty("launcher.master");
	}

	/** Starts the helper as the window does and returns its reply. */
	static Message ask(String action, Properties props) throws Exception {
		// Room for one reply: a second one would make add throw.
		final BlockingQueue replies = new ArrayBlockingQueue(1);
		SimpleGatewayServiceConfigure.initManageServiceVirtualApp(props, action, new MFMessageHandler.MessageHandler() {
			public void handleMessage(Message m) {
				replies.add(m);
			}

			public void closed() {
			}
		});
		// null if no reply comes within 30 s.
		return (Message) replies.poll(30, TimeUnit.SECONDS);
	}

	@Test
	public void savesTheConfiguration() throws Exception {
		File dir = TestBundle.newMaster();
		File config = new File(dir, "config.xml");
		Properties props = new Properties();
		props.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE, config.getPath());
		props.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE_XML,
				"<SimpleGatewayService>\n<Name>Sales/PC1</Name>\n<Password>pw</Password>\n</SimpleGatewayService>\n");
		// 655361 (0xA0001) is the reply for success, 655362 (0xA0002) for failure.
		assertEquals(655361, ask(ManageRemoteAccessService.VALUE_ACTION_SAVECONFIG, props).getType());
		assertEquals("Sales/PC1", new SimpleGatewayConfig(config, false).getName());
		// The saved file, which holds the password, is readable and writable by its owner alone.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(config.toPath())));

		// a configuration that is not one fails, with a message and its details
		props.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE_XML, "<other/>");
		Message m = ask(ManageRemoteAccessService.VALUE_ACTION_SAVECONFIG, props);
		assertEquals(655362, m.getType());
		// The failure holds a message naming the rejected element at index 0 and details naming
		// SimpleGatewayConfig at 1.
		assertTrue(m.getAsString(0), m.getAsString(0).indexOf("<other>") != -1);
		assertTrue(m.getAsString(1).indexOf("SimpleGatewayConfig") != -1);
	}

	/** Installing writes and starts the init.d service that runs the service launcher; removing undoes it (as root). */
	@Test
	public void installsAndRemovesTheService() throws Exception {
		// Skipped unless run as root on a system with init.d.
		assumeTrue(TestBundle.isRoot() && new File("/etc/init.d").isDirectory());
		TestBundle.newMaster();
		File launchers = new File(JWSystem.getAllAppVersionsSharedFolder(), "SimpleGatewayService");
		Properties show = new Properties();
		Properties props = new Properties();
		props.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH,
				JWSystem.saveLauncherShortcutForVirtualApp(launchers, "SimpleGatewayService", "Remote Access Service", show, false).getPath());
		props.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH,
				JWSystem.saveLauncherShortcutForVirtualApp(launchers, "StopSimpleGatewayService", "Stop Remote Access Service", show, false).getPath());
		// The service holds a lock on this file while it runs, which is how start and stop are
		// told.
		final File portFile = SGPortUtil.getSGPortFile(true);
		File script = new File("/etc/init.d/simplegatewayservice");
		try {
			assertEquals(655361, ask(ManageRemoteAccessService.VALUE_ACTION_INSTALL, props).getType());
			assertTrue(script.canExecute());
			// Any of these start-up layouts counts, as systems keep them in different places.
			assertTrue(new File("/etc/rc2.d/S80simplegatewayservice").exists() || new File("/etc/rc.d/rc2.d/S80simplegatewayservice").exists()
					|| new File("/etc/init/simplegatewayservice.conf").exists());
			assertTrue(TestBundle.waitFor(() -> Boolean.valueOf(SGPortUtil.isSGPortFileLocked(portFile))));
		} finally {
			// Removed in finally so a failed check does not leave the service installed.
			assertEquals(655361, ask(ManageRemoteAccessService.VALUE_ACTION_REMOVE, props).getType());
		}
		assertFalse(script.exists());
		// The lock goes once the removed service has stopped.
		assertTrue(TestBundle.waitFor(() -> Boolean.valueOf(!SGPortUtil.isSGPortFileLocked(portFile))));
	}
}
