package com.syrorio.utils.message;

import java.io.IOException;
import java.io.OutputStream;

import utils.stream.StreamUtils;

/**
 * Writes messages for a MessageReader. Several threads may share one writer: each message goes
 * out whole and is flushed before write returns, so a caller may reuse the buffers it appended by
 * reference as soon as write returns.
 */
public class MessageWriter {

	OutputStream out;

	public MessageWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Synchronized keeps frames from different threads from interleaving.
	 */
	public synchronized void write(Message m) throws IOException {
		StreamUtils.writeBytes(out, MessageUtils.messageToBytes(m));
		// The flush comes before return, so buffers appended by reference are free to reuse
		// afterwards.
		out.flush();
	}
}
