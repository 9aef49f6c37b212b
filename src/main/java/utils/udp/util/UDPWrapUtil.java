package utils.udp.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.zip.CRC32;

import com.syrorio.nodelink.utils.ByteArrayUtils;

/**
 * Frames application datagrams: 4-byte magic, 4-byte length, 4-byte CRC32 of the payload, then
 * the payload (all big-endian). unwrap refuses anything else, so raw traffic on the same socket
 * can be told apart. Not thread-safe: callers hold one per reader or client.
 */
public class UDPWrapUtil
{
	private static final int MAGIC = 0x55445057;
	/**
	 * Magic, length and CRC, four bytes each.
	 */
	private static final int HEADER = 12;

	/**
	 * This CRC object is shared and reset on every use, which is why one instance must not be used
	 * from two threads.
	 */
	private final CRC32 crc = new CRC32();

	public DatagramPacket wrap(byte[] dat, int off, int len) throws IOException
	{
		// For example, a 100-byte payload gives a 112-byte datagram.
		byte[] buf = new byte[HEADER + len];
		ByteArrayUtils.writeInt(buf, 0, MAGIC);
		ByteArrayUtils.writeInt(buf, 4, len);
		ByteArrayUtils.writeInt(buf, 8, checksum(dat, off, len));
		System.arraycopy(dat, off, buf, HEADER, len);
		// The packet has no address; the caller sets it before sending.
		return new DatagramPacket(buf, buf.length);
	}

	public byte[] unwrap(DatagramPacket p) throws IOException
	{
		byte[] buf = p.getData();
		int off = p.getOffset();
		int got = p.getLength();
		// Checks run in this order: size and magic, then length, then checksum. Each failure is an
		// IOException.
		if (got < HEADER || ByteArrayUtils.readInt(buf, off) != MAGIC) throw new IOException("Not a wrapped datagram");
		int len = ByteArrayUtils.readInt(buf, off + 4);
		// The length must match the received bytes exactly, so a datagram with extra trailing
		// bytes is refused.
		if (len < 0 || len != got - HEADER) throw new IOException("Wrapped datagram has a bad length");
		if (ByteArrayUtils.readInt(buf, off + 8) != checksum(buf, off + HEADER, len)) throw new IOException("Wrapped datagram has a bad checksum");
		byte[] dat = new byte[len];
		System.arraycopy(buf, off + HEADER, dat, 0, len);
		return dat;
	}

	private int checksum(byte[] dat, int off, int len)
	{
		crc.reset();
		crc.update(dat, off, len);
		// The cast keeps the low 32 bits of the unsigned CRC, which matches the signed int that
		// readInt returns.
		return (int) crc.getValue();
	}
}
