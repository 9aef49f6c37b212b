package com.syrorio.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies installation files between folders, creating the target folder as needed.
 */
public class FileCopyUtil {

	public static void copyFile(String name, String fromDir, String toDir) throws IOException {
		copyFile(name, new File(fromDir), new File(toDir));
	}

	/**
	 * Copies fromDir/name to toDir/name, replacing it. A missing source is skipped with a log line,
	 * since an installer copies the files of every OS and only some are there.
	 */
	public static void copyFile(String name, File fromDir, File toDir) throws IOException {
		File from = new File(fromDir, name);
		if (!from.exists()) {
			System.out.println("[FileCopyUtil] Skipping " + from + ", it does not exist");
			return;
		}
		toDir.mkdirs();
		// COPY_ATTRIBUTES keeps timestamps and, where the file system allows, permissions such as
		// executable bits.
		Files.copy(from.toPath(), new File(toDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static void storeBytesToFile(byte[] data, String name, String dir) throws IOException {
		new File(dir).mkdirs();
		FileOutputStream fout = new FileOutputStream(new File(dir, name));
		try {
			fout.write(data);
		} finally {
			fout.close();
		}
	}

	/**
	 * Copies the whole tree under fromDir into toDir.
	 */
	public static void fastCopyFiles(File fromDir, File toDir) throws IOException {
		File[] files = fromDir.listFiles();
		// listFiles gives null when fromDir is not a folder or cannot be read.
		if (files == null) throw new IOException("Cannot list " + fromDir);
		toDir.mkdirs();
		for (int i = 0; i < files.length; i++) {
			// Files go through copyFile, so each replaces an existing target.
			if (files[i].isDirectory()) fastCopyFiles(files[i], new File(toDir, files[i].getName()));
			else copyFile(files[i].getName(), fromDir, toDir);
		}
	}
}
