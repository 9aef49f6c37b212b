package com.syrorio.utils.message;

import java.io.IOException;
import java.io.InputStream;

import utils.stream.StreamUtils;

/**
 * Reads the messages a MessageWriter writes: each one is an int length and the MessageUtils bytes.
 * It reads no further than the message it returns.
 */
public class MessageReader {

	/** the largest message body accepted */
	static final int MAX_BYTES = 512000000;

	InputStream in;

	public MessageReader(InputStream in) {
		this.in = in;
	}

	/** Blocks until a whole message has arrived; throws EOFException at end of stream. */
	public Message read() throws IOException {
		// Same framing and cap as ProtectiveDrain, so this reads what MessageWriter writes.
		byte[] dat = StreamUtils.readNBytes(in, MAX_BYTES);
		try {
			return MessageUtils.bytesToMessage(dat);
		} catch (IllegalArgumentException x) {
			// Malformed bytes become an IOException, so callers catch one exception type for
			// stream trouble.
			throw new IOException(x.getMessage());
		}
	}
}
