/*
 * Runs WSessionInfo in a child JVM whose PATH starts with a folder holding fake query and wmic
 * scripts, and checks the session ID, console flag, user name and SID it reports.
 */
package com.syrorio.shelp.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.osstats.OsStatsTest;
import utils.ostools.ChildJvm;

public class WSessionInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static String detect() {
		WSessionInfo ws = new WSessionInfo();
		// The four values, space-separated, are what detectWith reads back from the child.
		return ws.getSessionID() + " " + ws.isSessionConsole() + " " + ws.getSessionUsername() + " " + ws.getSessionSid();
	}

	String detectWith(File bin, String querySession) throws Exception {
		// Each newline becomes a literal \r\n escape for printf, so the fake query prints Windows
		// line endings.
		ChildJvm.script(bin, "query", "printf '" + querySession.replaceAll("\n", "\\\\r\\\\n") + "'");
		String out = ChildJvm.run(WSessionInfoTest.class.getName() + "#detect", new String[] { ChildJvm.pathWith(bin) });
		// Adding 7 skips the seven characters of "RESULT ".
		return out.substring(out.lastIndexOf("RESULT ") + 7).trim();
	}

	/**
	 * Without the native library the session comes from "query session" (the line marked '>') and
	 * the SID from wmic's account list.
	 */
	@Test
	public void sessionFromQueryOutputAndSidFromWmic() throws Exception {
		File bin = tmp.newFolder("bin");
		OsStatsTest.fakeWmic(bin);
		// The row marked '>' is console session 1, so the console flag is true.
		assertEquals("1 true alice S-1-5-21-1004336348-1177238915-682003330-1001", detectWith(bin,
				" SESSIONNAME       USERNAME                 ID  STATE   TYPE        DEVICE \n"
				+ " services                                    0  Disc                        \n"
				+ ">console           alice                     1  Active                      \n"
				+ " rdp-tcp                                 65536  Listen                      \n"));
		// With '>' on an rdp row, session 2 is chosen and it is not the console.
		assertEquals("2 false Administrator S-1-5-21-1004336348-1177238915-682003330-500", detectWith(bin,
				" SESSIONNAME       USERNAME                 ID  STATE   TYPE        DEVICE \n"
				+ " services                                    0  Disc                        \n"
				+ " console           alice                     1  Active                      \n"
				+ ">rdp-tcp#3         Administrator             2  Active  rdpwd                \n"));
	}
}
