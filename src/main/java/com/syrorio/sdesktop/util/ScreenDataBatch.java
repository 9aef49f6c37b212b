package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Collects the messages of one screen update (chunks, cached chunk references, translations) and
 * sends them as one SCREEN_BATCH message holding a single gzip-compressed byte[]. Uncompressed, it
 * is one block per message in the order added: int length + the message's bytes (MessageUtils),
 * then int length + the block's extra bytes: a chunk's pixel bytes, nothing for a cached chunk,
 * and x, y, w (ints) per scanline for a translation.
 */
public class ScreenDataBatch implements MSG
{
	/**
	 * Shared by every batch and never written to.
	 */
	static final byte[] EMPTY = new byte[0];

	ByteArrayOutputStream bout;
	DataOutputStream dout;
	int blocks;

	public ScreenDataBatch()
	{
		reset();
	}

	/** a chunk header and its pixel bytes */
	public void addBlock(Message header, byte[] data, int off, int len) throws IOException
	{
		addMessage(header);
		dout.writeInt(len);
		dout.write(data, off, len);
	}

	public void addCachedBlock(Message m) throws IOException
	{
		addMessage(m);
		// The length is written even when zero, so a reader can skip every block the same way.
		dout.writeInt(0);
	}

	/** a translation and its scanlines, each int[]{x, y, w} */
	public void addTranslatedBlock(Message m, List scanlines) throws IOException
	{
		addMessage(m);
		// Three 4-byte ints per scanline: 5 scanlines give 60 bytes.
		dout.writeInt(scanlines.size()*12);
		for (int i = 0; i < scanlines.size(); i++)
		{
			int[] line = (int[])scanlines.get(i);
			dout.writeInt(line[0]);
			dout.writeInt(line[1]);
			dout.writeInt(line[2]);
		}
	}

	private void addMessage(Message m) throws IOException
	{
		byte[] b = MessageUtils.messageToBytes(m);
		dout.writeInt(b.length);
		dout.write(b);
		// Counts messages, not bytes; isEmpty relies on it.
		blocks++;
	}

	public boolean isEmpty()
	{
		return blocks == 0;
	}

	/** the batch so far as one message; reset() starts the next one */
	public Message getBatchMessage() throws IOException
	{
		// Closing finishes the gzip stream so the bytes are complete; add nothing more until
		// reset().
		dout.close();
		Message m = new Message(SCREEN_BATCH);
		m.append(bout.toByteArray());
		return m;
	}

	/** the size of getBatchMessage's byte[], until reset() */
	public long compressedSize()
	{
		return bout.size();
	}

	public void reset()
	{
		try
		{
			bout = new ByteArrayOutputStream();
			dout = new DataOutputStream(new GZIPOutputStream(bout));
		}
		catch (IOException x)
		{
			// a ByteArrayOutputStream does not fail
			throw new RuntimeException(x);
		}
		blocks = 0;
	}

	/** the empty byte[] that stands where a batched chunk's pixel bytes would be */
	public byte[] getEmpty()
	{
		return EMPTY;
	}
}
