/*
 * Drives a Windows service wrapper executable. The constructor stores where the wrapper is,
 * writeDotServiceFile writes a description file of KEY:value lines, and installService or
 * removeService run the wrapper with that file's absolute path. The wrapper receives only the
 * path, so the description file is written before installing. Both runs block until the wrapper
 * process ends.
 */
package com.quanevik.windows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import utils.stream.ProcessPrinter;

/**
 * Installs and removes a Windows service through the service wrapper executable,
 * and writes the service description file it reads.
 */
public class WindowsServiceManager {

	private File simpleService;
	private String lineSeparator;

	public WindowsServiceManager(File simpleService) {
		this.simpleService = simpleService;
		// Cached once so that every line of the description file ends with the platform separator,
		// which is CRLF on Windows.
		lineSeparator = System.getProperty("line.separator");
	}

	public void installService(File dotServiceFile) throws IOException, InterruptedException {
		// The array form of exec passes each path as a single argument, so paths that contain
		// spaces are not split.
		String [] cmdline = {simpleService.getAbsolutePath(), "-install", dotServiceFile.getAbsolutePath()};
		Process exec = Runtime.getRuntime().exec(cmdline);
		new ProcessPrinter(exec,System.out,System.err);
		// Waits for the wrapper to exit. The exit value is never read, so a failed install or
		// uninstall does not throw.
		exec.waitFor();
	}

	public void removeService(File dotServiceFile) throws IOException, InterruptedException {
		String [] cmdline = {simpleService.getAbsolutePath(),"-uninstall",dotServiceFile.getAbsolutePath()};
		Process exec = Runtime.getRuntime().exec(cmdline);
		new ProcessPrinter(exec,System.out,System.err);
		exec.waitFor();
	}

	public void writeDotServiceFile(
			File dotServiceFile, 
			String serviceName, 
			String description,
			File workingDir,
			String exec, 
			File stopWorkingDir,
			String stopExec,
			boolean autoRestart,
			boolean runOnce,
			File livenessFile) throws IOException 
	{
		StringBuffer configuration = new StringBuffer();
		configuration.append("NAME:" + serviceName).append(lineSeparator);
		configuration.append("DISPLAYNAME:" + serviceName).append(lineSeparator);
		configuration.append("DESCRIPTION:" + description).append(lineSeparator);
		// File and String values are joined by string concatenation, so a null directory or
		// command is written as the text null.
		configuration.append("WORKINGDIR:" + workingDir).append(lineSeparator);
		configuration.append("CMDLINE:" + exec).append(lineSeparator);

		configuration.append("STOP_WORKINGDIR:" + stopWorkingDir).append(lineSeparator);
		configuration.append("STOP_CMDLINE:" + stopExec).append(lineSeparator);
		configuration.append("CMDLINE:" + exec).append(lineSeparator);
		
		// The liveness entry is optional. A null file, or one whose canonical path cannot be
		// resolved, leaves the entry out, and the rest of the file is still written.
		if (livenessFile!=null) {
			try {
				String absolutePath = livenessFile.getCanonicalFile().getAbsolutePath();
				configuration.append("LIVENESS_FILE:").append(absolutePath).append(lineSeparator);
			} catch (IOException e) {
				System.out.println("[WindowsServiceManager] WARNING: Unable to resolve path to livenss file!");
				e.printStackTrace();
			}
		}
		
		if (autoRestart)
			configuration.append("AUTORESTART:yes").append(lineSeparator);
		else
			configuration.append("AUTORESTART:no").append(lineSeparator);
		
		configuration.append("INTERACTIVE:yes").append(lineSeparator);
		
		if (runOnce)
			configuration.append("RUNONCE:yes").append(lineSeparator);
		else
			configuration.append("RUNONCE:no").append(lineSeparator);

		FileOutputStream fout = new FileOutputStream(dotServiceFile);
		try {
			// Encoded as ASCII, so any character outside ASCII in a name, description or path is
			// written as a replacement byte.
			fout.write(configuration.toString().getBytes("ASCII"));
		} finally {
			// Closing in finally releases the file handle even if the write throws.
			fout.close();
		}

	}
}
