package com.syrorio.sgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.sgateway.common.SGPortUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import jwrapper.jwutils.JWSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimpleGatewayServiceStopTest {

	@Before
	public void setUp() throws Exception {
		TestBundle.newMaster();
	}

	@After
	public void tearDown() {
		System.clearProperty("launcher.master");
	}

	/** The running service is found through its port file, told to shut down, and lets go of its lock. */
	@Test
	public void stopsTheRunningService() throws Exception {
		// This is the port file of the current user; the service creates and locks it.
		File portFile = SGPortUtil.getSGPortFile(true);
		// a port file of another user that holds no port is passed over
		Files.write(new File(portFile.getParentFile(), "sgport-alice").toPath(), new byte[0]);
		// The service runs as its own process, so stopping it has to work across processes.
		Process service = JWSystem.forkVirtualApp("Remote Access Service", new Properties(), null, false, false);
		// Waits up to 10 s for the service to write its port file.
		for (int i = 0; i < 100 && !portFile.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(SGPortUtil.isSGPortFileLocked(portFile));

		// After the stop, the process must exit with code 0, remove its port file and release its
		// lock.
		SimpleGatewayServiceStop.stopService(true, true);
		assertEquals(0, service.waitFor());
		assertFalse(portFile.exists());
		assertFalse(SGPortUtil.isSGPortFileLocked(portFile));
	}
}
