/*
 * Copies a bundled helper executable from the classpath into a temporary file and makes it
 * owner-only with chmod 700. The 64-bit or 32-bit resource is chosen from the os.arch property. On
 * systems other than macOS no file is created and null is returned.
 */
package com.quanevik.macos.uid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import utils.ostools.OS;
import utils.stream.ProcessPrinter;
import utils.stream.StreamUtils;

public class UidSetterUtil {
	/**
	 * Caches the Class used to look up the helper resources; it is filled on first use by
	 * Class.forName.
	 */
	static Class uidSetterClass;
	
	private static boolean is64Bit() {
		// Any architecture name containing "64", such as "x86_64", counts as 64-bit.
		boolean x86_64 = System.getProperty("os.arch").toLowerCase().indexOf("64")!=-1;
		return x86_64;
	}
	
	public static File getUidSetter() throws IOException {
		if (OS.isMacOS()) {
			File file = File.createTempFile("uidsetter", "");
			FileOutputStream fout = new FileOutputStream(file);
			try {
				InputStream in = null;
				if (is64Bit()) {
					Class c = uidSetterClass;
					if (c == null) {
						try {
							c = uidSetterClass = Class
									.forName("com.quanevik.macos.uid.UidSetterUtil");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
					}
					// The resource name is relative, so it is resolved in this class's package.
					InputStream stream = c.getResourceAsStream("uidsetter64");
					in = stream;
				} 
				else {
					Class c = uidSetterClass;
					if (c == null) {
						try {
							c = uidSetterClass = Class
									.forName("com.quanevik.macos.uid.UidSetterUtil");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
					}
					InputStream stream = c.getResourceAsStream("uidsetter32");
					in = stream;
				}
				byte[] allData = StreamUtils.readAll(in);
				fout.write(allData);
				fout.flush();
			} finally {
				fout.close();
			}
			System.out.println("[UidSetter] Size is " + file.length());

			// A failed chmod is only printed, and the file is still returned. Deleting the file is
			// left to the caller.
			try {
				Process p = Runtime.getRuntime().exec(
						new String[] { "chmod", "700",
								file.getCanonicalFile().getAbsolutePath() });
				new ProcessPrinter(p, System.out, System.err);
				p.waitFor();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return file;
		}
		return null;
	}

}
