package utils.progtools;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Writes a heap dump (hprof format) of this JVM. CentralDebugging's memory tracking loads it by
 * name.
 */
public class HeapDumper {

	/**
	 * Dumps the heap to path, replacing any file there; live=true dumps only reachable objects.
	 * The JVM writes only to new files ending in .hprof, so other names are written under that
	 * suffix first and then moved to path.
	 */
	public static void dumpHeap(String path, boolean live) throws IOException {
		File target = new File(path);
		File hprof = path.endsWith(".hprof") ? target : new File(path + ".hprof");
		// The JVM will not dump over an existing file, so any old dump is removed first.
		hprof.delete();
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(hprof.getPath(), live);
		if (hprof != target) {
			// Whether renameTo can replace an existing file depends on the platform, so the target
			// is deleted first.
			target.delete();
			if (!hprof.renameTo(target))
				throw new IOException("Unable to move heap dump " + hprof + " to " + target);
		}
	}
}
