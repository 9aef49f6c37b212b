package com.syrorio.shelp.util;

import java.io.File;

import utils.ostools.OS;

/**
 * Where the older (version 3) remote access service is installed: a SimpleGateway folder in the
 * program files folder on Windows, in /Applications on macOS and in /opt elsewhere.
 */
public class SimpleGateway {

	public static File getV3InstallLocation() {
		if (OS.isWindows()) {
			String programFiles = System.getenv("ProgramFiles");
			// Falls back to the usual path when ProgramFiles is not set.
			return new File(programFiles == null ? "C:\\Program Files" : programFiles, "SimpleGateway");
		}
		if (OS.isMacOS()) {
			return new File("/Applications/SimpleGateway");
		}
		return new File("/opt/SimpleGateway");
	}

	/** True if files can be made in the folder, which is created if need be. */
	public static boolean canWriteToDir(File dir) {
		try {
			dir.mkdirs();
			// Creating a real file tests the actual permission. It also fails when mkdirs could
			// not make the folder.
			File probe = File.createTempFile("writetest", ".tmp", dir);
			probe.delete();
			return true;
		} catch (Exception x) {
			System.out.println("[SimpleGateway] Cannot write to " + dir + ": " + x);
			return false;
		}
	}
}
