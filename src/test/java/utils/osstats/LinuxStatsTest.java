/*
 * Checks LinuxStats against this machine. CPU stays within 0 to 100, used plus free memory equals
 * MemTotal, at least one disk is listed, and the running JVM appears in the process list with its
 * name and user.
 */
package utils.osstats;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assume;
import org.junit.Test;

import utils.ostools.OS;

public class LinuxStatsTest {

	/**
	 * Takes the first line of /proc/meminfo, which is MemTotal, and parses the text between the
	 * first ':' and the first "kB"; "MemTotal:  16318592 kB" gives 16318592.
	 */
	static long total() throws Exception {
		String m = new String(Files.readAllBytes(Paths.get("/proc/meminfo")));
		return Long.parseLong(m.substring(m.indexOf(':') + 1, m.indexOf("kB")).trim());
	}

	@Test
	public void updateReadsThisMachine() throws Exception {
		Assume.assumeTrue(OS.isLinux());
		LinuxStats stats = new LinuxStats();
		stats.update();
		assertTrue(stats.getCpuUsagePercent() >= 0 && stats.getCpuUsagePercent() <= 100);
		assertTrue(stats.getMemoryFree() > 0 && stats.getMemoryUsed() > 0);
		// used and free add up to MemTotal, as free(1) shows it
		assertEquals(total() * 1024.0, stats.getMemoryUsed() + stats.getMemoryFree(), 0);
		assertTrue(stats.getDiskSpaceStatistic().length > 0);
		String pid = Long.toString(ProcessHandle.current().pid());
		Stats.ProcessStatistic[] ps = stats.getProcessStatistics();
		Stats.ProcessStatistic self = null;
		for (int i = 0; i < ps.length; i++)
			if (ps[i].id.equals(pid)) self = ps[i];
		assertNotNull("this JVM is in the process list", self);
		assertEquals("java", self.name);
		assertEquals(System.getProperty("user.name"), self.user);
	}
}
