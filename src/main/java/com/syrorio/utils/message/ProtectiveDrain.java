package com.syrorio.utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.stream.StreamUtils;

/**
 * Lock-step message exchange over a stream pair shared with a peer running the same exchange,
 * which leaves the streams in step however either side ends it. Each frame is an int length and
 * the MessageUtils bytes of a message; an empty frame is the drain marker. Each side sends one
 * drain marker in finishWithProtectiveDrain, then reads and discards frames until the peer's
 * marker. Reading the peer's marker during the exchange raises ProtectiveDrainNowInstruction.
 */
public class ProtectiveDrain {

	InputStream in;
	OutputStream out;
	boolean sentDrain = false;
	boolean seenDrain = false;

	public ProtectiveDrain(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void writeMessage(Message m) throws IOException, ProtectiveDrainNowInstruction {
		// Once the peer's marker has been read, every further exchange is refused.
		if (seenDrain) throw new ProtectiveDrainNowInstruction();
		writeFrame(MessageUtils.messageToBytes(m));
	}

	public Message readMessage() throws IOException, ProtectiveDrainNowInstruction {
		if (seenDrain) throw new ProtectiveDrainNowInstruction();
		byte[] dat = StreamUtils.readNBytes(in, MessageReader.MAX_BYTES);
		// A real message is never empty: its type and count alone take 8 bytes. So only the marker
		// is an empty frame.
		if (dat.length == 0) {
			seenDrain = true;
			throw new ProtectiveDrainNowInstruction();
		}
		return MessageUtils.bytesToMessage(dat);
	}

	/** Sends the drain marker, then discards the peer's frames up to and including its marker. */
	public void finishWithProtectiveDrain() throws IOException {
		// sentDrain makes repeat calls send one marker only.
		if (!sentDrain) {
			sentDrain = true;
			writeFrame(new byte[0]);
		}
		// This is skipped if readMessage already saw the marker. Otherwise the frames read are
		// thrown away up to the first empty one.
		while (!seenDrain) {
			seenDrain = StreamUtils.readNBytes(in, MessageReader.MAX_BYTES).length == 0;
		}
	}

	private void writeFrame(byte[] dat) throws IOException {
		StreamUtils.writeBytes(out, dat);
		// The flush lets the peer see the frame before this side blocks on a read.
		out.flush();
	}
}
