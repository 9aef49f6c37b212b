package com.syrorio.utils.crc;

/**
 * Runs CRC16, CRC32 and CRC64 side by side; the digest is theirs joined (14 bytes).
 */
public class CompoundCRC extends CRC
{
	/**
	 * This order fixes the digest layout. Reordering the array changes every digest.
	 */
	private final CRC[] crcs = { new CRC16(), new CRC32(), new CRC64() };

	public void reset()
	{
		for (int i=0; i<crcs.length; i++)
			crcs[i].reset();
	}

	public byte[] getDigest()
	{
		final byte[][] d = new byte[crcs.length][];
		int len = 0;
		for (int i=0; i<crcs.length; i++)
			len += (d[i] = crcs[i].getDigest()).length;
		final byte[] b = new byte[len];
		len = 0;
		for (int i=0; i<d.length; i++) {
			System.arraycopy(d[i], 0, b, len, d[i].length);
			len += d[i].length;
		}
		return b;
	}

	public void add(byte b)
	{
		for (int i=0; i<crcs.length; i++)
			crcs[i].add(b);
	}
}
