package utils.osstats;

import static org.junit.Assert.*;

import org.junit.Assume;
import org.junit.Test;

import utils.ostools.OS;

public class LinuxStatsTest {

	@Test
	public void updateReadsThisMachine() {
		Assume.assumeTrue(OS.isLinux());
		LinuxStats stats = new LinuxStats();
		stats.update();
		assertTrue(stats.getCpuUsagePercent() >= 0 && stats.getCpuUsagePercent() <= 100);
		assertTrue(stats.getMemoryFree() > 0 && stats.getMemoryUsed() > 0);
		assertTrue(stats.getDiskSpaceStatistic().length > 0);
		String pid = Long.toString(ProcessHandle.current().pid());
		Stats.ProcessStatistic[] ps = stats.getProcessStatistics();
		Stats.ProcessStatistic self = null;
		for (int i = 0; i < ps.length; i++)
			if (ps[i].id.equals(pid)) self = ps[i];
		assertNotNull("this JVM is in the process list", self);
		assertEquals("java", self.name);
	}
}
