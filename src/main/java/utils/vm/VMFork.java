package utils.vm;

import java.io.File;

import utils.ostools.OS;

/**
 * Finds the java executable to start another VM with.
 */
public class VMFork {

	/**
	 * The java executable of the running VM.
	 */
	public static String getJavaExe() {
		return getJavaExe(System.getProperty("java.home"));
	}

	public static String getJavaExe(String javaHome) {
		// java.exe on Windows, java elsewhere, under javaHome/bin, as an absolute path.
		return new File(new File(javaHome, "bin"), OS.isWindows() ? "java.exe" : "java").getAbsolutePath();
	}
}
