package utils.osstats;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.ostools.ChildJvm;
import utils.ostools.OS;

public class OsStatsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Prints one line of figures, one per disk, then one per process sorted by id. */
	static String dump(Stats s) {
		// update must run before any figure is read.
		s.update();
		// The long casts print byte counts without a fraction or an exponent.
		StringBuffer b = new StringBuffer("cpu " + s.getCpuUsagePercent() + " used " + (long) s.getMemoryUsed() + " free "
				+ (long) s.getMemoryFree() + " disk " + s.getDiskUsagePercent() + "\n");
		Stats.DiskSpaceStatistic[] d = s.getDiskSpaceStatistic();
		for (int i = 0; i < d.length; i++)
			b.append(d[i].name + " used " + d[i].used + " free " + d[i].free + "\n");
		Stats.ProcessStatistic[] p = s.getProcessStatistics();
		// Sorted by numeric id, since as strings "4242" would sort before "712"; an id that is not
		// a number throws.
		Arrays.sort(p, Comparator.comparing((Stats.ProcessStatistic x) -> Integer.valueOf(x.id)));
		for (int i = 0; i < p.length; i++)
			b.append(p[i].id + " " + p[i].name + " " + p[i].cpuPercentage + "% " + p[i].memPercentage + "% " + p[i].user
					+ " [" + p[i].cmdLine + "]\n");
		return b.toString();
	}

	public static String dumpWindows() {
		return dump(new WindowsStats());
	}

	public static String dumpMacOS() {
		return dump(new MacOSStats());
	}

	static String data(String name) {
		return new File(OsStatsTest.class.getResource(name).getFile()).getAbsolutePath();
	}

	static String result(String out) {
		// The text after the last "RESULT " (7 characters), without the final newline.
		return out.substring(out.lastIndexOf("RESULT ") + 7, out.length() - 1);
	}

	/**
	 * The stand-in wmic answers each query with the text captured for it. WindowsStats starts it
	 * through Runtime.exec with the name in quotes, which on Unix stay part of the name.
	 */
	public static File fakeWmic(File bin) throws Exception {
		// With arguments it prints one answer; without, it acts as wmic's prompt, echoing each
		// line with CR LF until "quit". Each process-sample query bumps a counter file, so the
		// first and second samples read the sections "#1" and "#2". Sections in the data file
		// start with "== key", and each output line ends in CR CR LF, as wmic's does.
		File f = ChildJvm.script(bin, "wmic.exe", "D=" + data("wmic.txt") + "; C=" + bin + "/count\n"
				+ "answer() {\n"
				+ "  k=$(printf '%s' \"$1\" | sed -n 's/.* get //p')\n"
				+ "  if [ \"$k\" = IDProcess,PercentProcessorTime,Timestamp_Sys100NS ]; then\n"
				+ "    n=$(($(cat $C 2>/dev/null || echo 0)+1)); echo $n > $C; k=\"$k#$n\"; fi\n"
				+ "  awk -v k=\"$k\" '/^== /{p=(substr($0,4)==k);next} p' $D | sed 's/$/\\r\\r/'\n"
				+ "}\n"
				+ "if [ $# -gt 0 ]; then answer \"$*\"; exit 0; fi\n"
				+ "printf 'wmic:root\\\\cli>'\n"
				+ "while IFS= read -r l; do\n"
				+ "  printf '%s\\r\\n' \"$l\"; [ \"$l\" = quit ] && exit 0\n"
				+ "  answer \"$l\"; printf 'wmic:root\\\\cli>'\n"
				+ "done");
		// A second copy whose name includes the quotes, the name exec looks for on Unix.
		Files.copy(f.toPath(), new File(bin, "\"wmic.exe\"").toPath());
		// The copy does not keep the execute bit, so it is set again.
		new File(bin, "\"wmic.exe\"").setExecutable(true);
		return f;
	}

	@Test
	public void windowsStatsReadsWmicTables() throws Exception {
		File bin = tmp.newFolder("bin");
		fakeWmic(bin);
		String out = ChildJvm.run(OsStatsTest.class.getName() + "#dumpWindows", new String[] { ChildJvm.pathWith(bin) });
		// memory from TotalVisibleMemorySize (kB) less AvailableBytes; disks with a drive letter,
		// used bytes from the free share; per-process CPU from the two raw samples 1 s apart
		assertEquals(out, "cpu 23.0 used 4294967296 free 4294967296 disk 7.0\n"
				+ "C: used 64424509440 free 42949672960\n"
				+ "D: used 9663676416 free 1073741824\n"
				+ "712 svchost 1% 0% - [C:\\Windows\\system32\\svchost.exe -k DcomLaunch -p]\n"
				+ "713 svchost 0% 0% - [svchost]\n"
				+ "4242 java 50% 6% - [\"C:\\Program Files\\Java\\bin\\java.exe\" -jar \"C:\\My App\\app.jar\"]\n",
				result(out));
	}

	@Test
	public void macOSStatsReadsToolOutput() throws Exception {
		File bin = tmp.newFolder("bin");
		String[] tools = { "iostat", "df", "ps", "sysctl", "vm_stat" };
		for (int i = 0; i < tools.length; i++)
			ChildJvm.script(bin, tools[i], "awk -v k=\"$(echo " + tools[i] + " $*)\" '/^== /{p=(substr($0,4)==k);next} p' " + data("macos.txt"));
		String out = ChildJvm.run(OsStatsTest.class.getName() + "#dumpMacOS", new String[] { ChildJvm.pathWith(bin) });
		// the second iostat sample; free pages of the size sysctl gives; a df name in two words is
		// joined; the mount point names the disk; a share above 127% CPU stays at 127
		assertEquals(out, "cpu 18.0 used " + (17179869184L - 12345 * 16384) + " free " + (12345 * 16384) + " disk 0.0\n"
				+ "/dev/disk1s1 (/) used 10319433728 free 166275620864\n"
				+ "devfs (/dev) used 209920 free 0\n"
				+ "mapauto_home (/System/Volumes/Data/home) used 0 free 0\n"
				+ "1 launchd 0% 0% root [/sbin/launchd]\n"
				+ "512 Safari 25% 1% alice [/Applications/Safari.app/Contents/MacOS/Safari]\n"
				+ "613 -zsh 0% 0% alice [-zsh]\n"
				+ "700 java 127% 2% alice [/usr/bin/java]\n", result(out));
	}

	@Test
	public void mainKillsProcessesWithPluginmainInTheirCommand() throws Exception {
		Assume.assumeTrue(OS.isLinux());
		File link = new File(tmp.getRoot(), "pluginmain-sleep");
		// The link's name puts "pluginmain" in the command line while it still runs sleep.
		Files.createSymbolicLink(link.toPath(), new File("/bin/sleep").toPath());
		Process mine = new ProcessBuilder(link.getPath(), "30").start();
		// A control process without "pluginmain", which must survive.
		Process other = new ProcessBuilder("sleep", "30").start();
		try {
			OsStats.main(new String[0]);
			assertTrue("the pluginmain process is killed", mine.waitFor(5, TimeUnit.SECONDS));
			// A process killed by signal 9 reports 128 + 9 on Unix.
			assertEquals(128 + 9, mine.exitValue());
			assertTrue(other.isAlive());
		} finally {
			// Both sleeps are ended even if an assertion fails.
			mine.destroy();
			other.destroy();
		}
	}
}
