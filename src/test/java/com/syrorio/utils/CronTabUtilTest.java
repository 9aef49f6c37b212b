package com.syrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class CronTabUtilTest {

	/**
	 * As root sudo asks for no password, so the password line must not reach the new table: the
	 * old line stays and the new one follows it.
	 */
	@Test
	public void addThroughSudoThatDoesNotPrompt() throws Exception {
		// Runs only as root with sudo and crontab installed. Otherwise it is skipped.
		assumeTrue("root".equals(System.getProperty("user.name")) && new File("/usr/bin/sudo").exists()
				&& new File("/usr/bin/crontab").exists());
		// The real table is saved and restored in finally, since the test overwrites it.
		String saved = CronTabUtil.crontab(null, null, "-l", null);
		try {
			// With no option, the given text becomes the whole table.
			CronTabUtil.crontab(null, null, null, "@reboot echo old\n");
			CronTabUtil.addRebootCronJob("root", "secret".toCharArray(), "echo new");
			assertEquals(Arrays.asList("@reboot echo old", "@reboot echo new"), CronTabUtil.lines(CronTabUtil.crontab(null, null, "-l", null)));
		} finally {
			CronTabUtil.crontab(null, null, null, saved);
		}
	}
}
