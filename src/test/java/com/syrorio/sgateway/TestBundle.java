package com.syrorio.sgateway;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * For the gateway tests: a scratch bundle folder for the launcher stand-in (launcher.master), and
 * apps run in a child JVM with it, as the launcher runs them.
 */
class TestBundle {

	/**
	 * Each call makes a new folder and points launcher.master at it. The tests clear the property
	 * in their tearDown.
	 */
	static File newMaster() throws Exception {
		File master = Files.createTempDirectory("ra").toFile();
		System.setProperty("launcher.master", master.getPath());
		return master;
	}

	static boolean isRoot() {
		return "root".equals(System.getProperty("user.name"));
	}

	/** Runs main with the given -D settings and arguments; its exit code. */
	static int run(Class main, String[] settings, String[] args) throws Exception {
		List cmd = new ArrayList();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// The child gets this JVM's bundle folder, java binary and class path. The settings go
		// before -cp so they act as JVM options.
		cmd.add("-Dlauncher.master=" + System.getProperty("launcher.master"));
		cmd.addAll(Arrays.asList(settings));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// The child's output goes to the test's console; this call blocks until the child exits.
		pb.inheritIO();
		return pb.start().waitFor();
	}

	/** Waits up to 20 s for the condition. */
	static boolean waitFor(Callable condition) throws Exception {
		// 200 tries 100 ms apart make the 20 s. The condition must return a Boolean.
		for (int i = 0; i < 200; i++) {
			if (((Boolean) condition.call()).booleanValue()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
