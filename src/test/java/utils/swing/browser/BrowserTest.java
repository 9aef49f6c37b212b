package utils.swing.browser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.ostools.ChildJvm;
import utils.ostools.OS;

public class BrowserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs in the child; the page path comes from the PAGE environment variable.
	 */
	public static String open() throws Exception {
		Browser.openURL(new File(System.getenv("PAGE")).toURI().toURL());
		return "asked";
	}

	/**
	 * On Linux the URL goes to the system's opener, xdg-open (here a stand-in that notes what it is
	 * given).
	 */
	@Test
	public void fileUrlGoesToXdgOpen() throws Exception {
		Assume.assumeTrue(OS.isLinux());
		File bin = tmp.newFolder("bin");
		File opened = new File(tmp.getRoot(), "opened");
		// The script writes to a .part file and then renames it, so the test never reads a
		// half-written file.
		ChildJvm.script(bin, "xdg-open", "echo \"$@\" > " + opened + ".part; mv " + opened + ".part " + opened);
		File page = tmp.newFile("page.html");
		String out = ChildJvm.run(BrowserTest.class.getName() + "#open",
				new String[] { ChildJvm.pathWith(bin), "PAGE=" + page });
		assertTrue(out, out.endsWith("RESULT asked\n"));
		// The opener may still be running after the child returns, so this waits up to about 5 s
		// (100 × 50 ms) for the file.
		for (int i = 0; i < 100 && !opened.exists(); i++)
			Thread.sleep(50);
		// echo ends the URL with a newline, hence the "\n".
		assertEquals(page.toURI().toURL() + "\n", new String(Files.readAllBytes(opened.toPath())));
	}
}
