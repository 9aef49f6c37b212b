package jwrapper.jwutils;

import java.io.File;

/**
 * Stand-in for the launcher host program: file permissions and the OS name.
 */
public class JWGenericOS {

	private static final JWGenericOS INSTANCE = new JWGenericOS();

	public static JWGenericOS getInstance() {
		return INSTANCE;
	}

	public String getOSName() {
		return System.getProperty("os.name");
	}

	/** true: readable by all users; false: readable by the owner only. */
	public static void setReadableForAllUsers(File f, boolean all) {
		f.setReadable(false, false);
		f.setReadable(true, !all);
	}

	/** true: writable by all users; false: writable by the owner only. */
	public static void setWritableForAllUsers(File f, boolean all) {
		f.setWritable(false, false);
		f.setWritable(true, !all);
	}
}
