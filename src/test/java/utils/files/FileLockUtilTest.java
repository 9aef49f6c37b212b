/*
 * Checks that the file lock blocks a second process. The test starts a child JVM that runs hold(),
 * reads the child's output until it says "holding", then probes the lock and blocks on it. The
 * file name reaches the child through the LOCK_FILE environment variable. The child's return value
 * comes back through the "RESULT" line that ChildJvm prints.
 */
package utils.files;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.ostools.ChildJvm;

public class FileLockUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs in the child JVM. Flushing after "holding" lets the parent's readLine see the line
	 * while the lock is still held; the lock is then kept for 1500 ms.
	 */
	public static String hold() throws Exception {
		FileLockUtil.LockResult lock = FileLockUtil.lockFile(new File(System.getenv("LOCK_FILE")));
		System.out.println("holding");
		System.out.flush();
		Thread.sleep(1500);
		FileLockUtil.releaseLock(lock);
		return "released";
	}

	@Test
	public void secondProcessWaitsForTheLock() throws Exception {
		File f = new File(tmp.getRoot(), "sgport.lock");
		assertFalse(FileLockUtil.isFileCurrentlyLocked(f));
		Process p = ChildJvm.start(FileLockUtilTest.class.getName() + "#hold", new String[] { "LOCK_FILE=" + f });
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// A null line means the child's output ended before it printed "holding", which fails
			// here instead of looping forever.
			for (String l = in.readLine(); !"holding".equals(l); l = in.readLine())
				assertNotNull("child ended before it held the lock", l);
			assertTrue(FileLockUtil.isFileCurrentlyLocked(f));
			assertNull(FileLockUtil.tryLockFile(f));
			long t = System.currentTimeMillis();
			// Blocks until the child releases. The child sleeps 1500 ms after printing, so the
			// wait is well over 500 ms.
			FileLockUtil.LockResult mine = FileLockUtil.lockFile(f);
			assertNotNull(mine);
			assertTrue("waited for the other process", System.currentTimeMillis() - t > 500);
			assertTrue(ChildJvm.read(p.getInputStream()).endsWith("RESULT released\n"));
			// on Linux the lock file is made readable and writable for all
			assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
			FileLockUtil.releaseLock(mine);
			assertFalse(FileLockUtil.isFileCurrentlyLocked(f));
		} finally {
			// Destroying the child in finally stops a failed assertion from leaving a JVM that
			// holds the lock.
			p.destroy();
		}
	}
}
