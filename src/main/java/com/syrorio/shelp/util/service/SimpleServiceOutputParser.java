package com.syrorio.shelp.util.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the output of the Windows service wrapper (SimpleService.exe -install|-uninstall) from the
 * moment it is made, so the wrapper never blocks on a full pipe. parse() waits for the wrapper
 * to finish and fails when it exited with an error: the IOException's cause carries the
 * wrapper's output, where callers look for Windows error codes such as "1060:" (no such service).
 */
public class SimpleServiceOutputParser {

	private final Process process;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final Thread[] readers;

	public SimpleServiceOutputParser(Process process) {
		this.process = process;
		readers = new Thread[] { read(process.getInputStream()), read(process.getErrorStream()) };
	}

	private Thread read(final InputStream in) {
		Thread t = new Thread("SimpleServiceOutputParser") {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					for (int n; (n = in.read(buf)) != -1;) {
						synchronized (output) {
							output.write(buf, 0, n);
						}
					}
				} catch (IOException x) {
					// the wrapper has gone
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	public void parse() throws IOException {
		int code;
		try {
			code = process.waitFor();
			for (int i = 0; i < readers.length; i++) {
				readers[i].join();
			}
		} catch (InterruptedException x) {
			throw new IOException("Interrupted while waiting for the service wrapper");
		}
		String text;
		synchronized (output) {
			text = output.toString();
		}
		System.out.println("[SimpleServiceOutputParser] " + text.trim());
		if (code != 0) {
			IOException x = new IOException("The service wrapper failed (exit code " + code + ")");
			x.initCause(new IOException(text.trim()));
			throw x;
		}
	}
}
