package utils.ostools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Test helper: runs a static method of a test class in a second JVM with the test's class path,
 * with extra environment variables (such as a PATH that puts stand-in tools first), and prints
 * what the method returns.
 */
public class ChildJvm {

	/**
	 * Starts "pkg.Class#method" in a child JVM; env holds NAME=value pairs to set.
	 */
	public static Process start(String target, String[] env) throws IOException {
		// The same java binary and class path as the test; ChildJvm.main is the entry point.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ChildJvm.class.getName(), target);
		Map m = pb.environment();
		for (int i = 0; i < env.length; i++) {
			// Split at the first '=', so values may contain '='; an entry with no '=' throws.
			int eq = env[i].indexOf('=');
			m.put(env[i].substring(0, eq), env[i].substring(eq + 1));
		}
		// stderr is merged into stdout, so one read drains both and the child cannot stall on a
		// full pipe.
		return pb.redirectErrorStream(true).start();
	}

	/**
	 * Runs the target to its end and returns all it printed.
	 */
	public static String run(String target, String[] env) throws Exception {
		Process p = start(target, env);
		// Output is read before waitFor; waiting first could hang once the child filled the pipe.
		String out = read(p.getInputStream());
		p.waitFor();
		return out;
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			bout.write(buf, 0, n);
		return bout.toString();
	}

	/**
	 * Writes an executable shell script named name into dir.
	 */
	public static File script(File dir, String name, String body) throws IOException {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write("#!/bin/sh\n" + body + "\n");
		w.close();
		// Executable, so a PATH lookup can run it.
		f.setExecutable(true);
		return f;
	}

	/**
	 * PATH with dir first.
	 */
	public static String pathWith(File dir) {
		return "PATH=" + dir.getAbsolutePath() + File.pathSeparator + System.getenv("PATH");
	}

	public static void main(String[] args) throws Exception {
		int hash = args[0].indexOf('#');
		// The target must be public, static and take no arguments; a null result prints as "null",
		// and a thrown exception means no RESULT line.
		Object result = Class.forName(args[0].substring(0, hash)).getMethod(args[0].substring(hash + 1)).invoke(null);
		System.out.println("RESULT " + result);
		// Exits even if threads the target started are still running.
		System.exit(0);
	}
}
