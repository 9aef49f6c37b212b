package com.syrorio.utils.crc;

/**
 * XOR checksum: all the bytes XORed together, a 1 byte digest.
 */
public class XOR extends CRC
{
	private byte xor = 0;

	public void reset()
	{
		xor = 0;
	}

	public byte[] getDigest()
	{
		// An empty input gives a digest of 0. Reset also returns it to 0.
		return new byte[] { xor };
	}

	public void add(byte b)
	{
		xor ^= b;
	}
}
