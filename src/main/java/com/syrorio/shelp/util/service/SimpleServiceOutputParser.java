package com.syrorio.shelp.util.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import utils.stream.ProcessPrinter;

/**
 * Reads the output of the Windows service wrapper (SimpleService.exe -install|-uninstall) from the
 * moment it is made, so the wrapper never blocks on a full pipe. parse() waits for the wrapper
 * to finish and fails when it exited with an error: the IOException's cause carries the
 * wrapper's output, where callers look for Windows error codes such as "1060:" (no such service).
 */
public class SimpleServiceOutputParser {

	private final Process process;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final ProcessPrinter printer;

	public SimpleServiceOutputParser(Process process) {
		this.process = process;
		// Reading starts in the constructor, so output is drained while the wrapper runs.
		printer = new ProcessPrinter(process, output, output);
	}

	public void parse() throws IOException {
		int code;
		try {
			code = process.waitFor();
			// Joined after waitFor so that the last output has been copied before it is read.
			printer.join();
		} catch (InterruptedException x) {
			throw new IOException("Interrupted while waiting for the service wrapper");
		}
		String text = output.toString();
		System.out.println("[SimpleServiceOutputParser] " + text.trim());
		if (code != 0) {
			IOException x = new IOException("The service wrapper failed (exit code " + code + ")");
			// The wrapper's output becomes the cause's message, which callers search for error
			// codes.
			x.initCause(new IOException(text.trim()));
			throw x;
		}
	}
}
