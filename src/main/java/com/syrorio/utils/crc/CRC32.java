package com.syrorio.utils.crc;

/**
 * 32 bit CRC (CRC-32 of IEEE 802.3, as zip uses it), a 4 byte big-endian digest.
 * The sums are done by java.util.zip.CRC32.
 */
public class CRC32 extends CRC
{
	private final java.util.zip.CRC32 crc = new java.util.zip.CRC32();

	public void reset()
	{
		crc.reset();
	}

	public byte[] getDigest()
	{
		final long v = crc.getValue();
		// The most significant byte comes first: 0xCBF43926 gives CB F4 39 26.
		return new byte[] { (byte)(v>>>24), (byte)(v>>>16), (byte)(v>>>8), (byte)v };
	}

	public void add(byte b)
	{
		// update(int) uses only the low 8 bits, so negative bytes are handled correctly.
		crc.update(b);
	}
}
