/*
 * Checks that getFullInfo's report has lines for the OS, core count, Java version, user and
 * working directory, each matching this JVM's own values.
 */
package com.syrorio.utils.os;

import static org.junit.Assert.*;

import org.junit.Test;

public class SystemInfoTest {

	@Test
	public void fullInfoDescribesThisMachine() {
		String info = SystemInfo.getFullInfo();
		// The labels are padded to one column, so the spaces must match exactly.
		assertTrue(info.indexOf("OS:               " + System.getProperty("os.name") + " ") != -1);
		assertTrue(info.indexOf("(" + Runtime.getRuntime().availableProcessors() + " cores)") != -1);
		assertTrue(info.indexOf("Java Version:     " + System.getProperty("java.version")) != -1);
		assertTrue(info.indexOf("User:             " + System.getProperty("user.name") + "\n") != -1);
		assertTrue(info.indexOf("Current Dir:      " + System.getProperty("user.dir") + "\n") != -1);
	}
}
