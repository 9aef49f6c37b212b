package utils.string;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharStackTest {

	@Test
	public void parsesCommandOutput() {
		// w -h: user, then terminal (MacOSServiceManager.getAllConsoleUsers)
		CharStack cs = new CharStack("  alice    console  -                Mon09   2days -bash\n");
		cs.popWhitespace();
		assertEquals("alice", cs.popText(true));
		cs.popWhitespace();
		assertEquals("console", cs.popText(true));

		// ps a: the X server's -auth argument (SimpleGatewayInstallerV3)
		cs = new CharStack("    PID TTY      STAT   TIME COMMAND\n  812 tty7     Ssl+   1:02 /usr/lib/xorg/Xorg :0 -seat seat0 -auth /var/run/lightdm/root/:0 -nolisten tcp\n");
		// The header line has no 'X', so this stops at "Xorg".
		cs.popUntil('X', false);
		cs.popUntil("-auth ", false);
		cs.popWhitespace();
		assertEquals("/var/run/lightdm/root/:0", cs.popText(true));

		// /proc/meminfo and vm_stat (LinuxStats, MacOSStats)
		cs = new CharStack("MemTotal:       16318592 kB\nMemFree:         2048000 kB\n");
		// The colon is part of the token.
		assertEquals("MemTotal:", cs.popText(false));
		cs.popWhitespace();
		assertEquals(16318592.0, cs.popNumber(), 0);
		cs.popWhitespace();
		assertEquals("kB", cs.popText(false));
		cs = new CharStack("Mach Virtual Memory Statistics: (page size of 4096 bytes)\nPages free:                               12345.\n");
		cs.popUntil("Pages free:".toCharArray(), false);
		cs.popWhitespace();
		// vm_stat ends counts with '.', which popInteger leaves on the stack.
		assertEquals(12345L, cs.popInteger());
		assertEquals('.', cs.pop());

		// signs, fractions, and a line with no number
		cs = new CharStack("-3.25%x");
		assertTrue(cs.isNextNumber());
		assertEquals(-3.25, cs.popNumber(), 0);
		// With no '\n' left, popUntil returns the rest and empties the stack.
		assertEquals("%x", cs.popUntil('\n', false));
		assertTrue(cs.isEmpty());
		try {
			new CharStack("abc").popNumber();
			fail();
		} catch (NumberFormatException expected) {
		}

		// summing every number, as WindowsStats does for the memory query, ends on text with stray signs
		cs = new CharStack("TotalVisibleMemorySize - x +\r\r\n4096  \r\r\n.5 -\r\r\n");
		double total = 0;
		// popUntilNumber also stops at stray signs and dots; a popNumber that fails is ignored and
		// the loop goes on until the stack is empty: 4096 + .5 = 4096.5.
		do {
			cs.popUntilNumber();
			try {
				total += cs.popNumber();
			} catch (Exception e) {
			}
		} while (!cs.isEmpty());
		assertEquals(4096.5, total, 0);
	}
}
