/*
 * Checks that the permission helpers change only the bits they should: owner execute on a file,
 * and full access on a directory and what it contains.
 */
package utils.files;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.ostools.OS;

public class PermissionsUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String mode(File f) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}

	@Test
	public void executableForOwnerAndOpenForAllRecursively() throws Exception {
		// The test is skipped on other systems, where POSIX permission views are not available.
		Assume.assumeTrue(OS.isLinux() || OS.isMacOS());
		File dir = tmp.newFolder("d");
		File f = new File(dir, "tool");
		f.createNewFile();
		// Starting from rw-r----- shows that only the owner's x bit is added; the group and other
		// bits stay as they were.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r-----"));
		PermissionsUtil.setExecutableForMe(f);
		assertEquals("rwxr-----", mode(f));
		// The call gets the directory's path, yet the file inside changes as well, so it works
		// recursively.
		PermissionsUtil.setReadableForAll(dir.getAbsolutePath());
		assertEquals("rwxrwxrwx", mode(dir));
		assertEquals("rwxrwxrwx", mode(f));
	}
}
