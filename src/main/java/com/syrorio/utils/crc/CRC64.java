package com.syrorio.utils.crc;

/**
 * 64 bit CRC: CRC-64/XZ (the ECMA-182 polynomial, reflected, all ones in and out), an 8 byte
 * big-endian digest.
 */
public class CRC64 extends CRC
{
	private static final long[] TABLE = new long[256];

	static {
		for (int i=0; i<256; i++) {
			long c = i;
			for (int k=0; k<8; k++)
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
			TABLE[i] = c;
		}
	}

	private long crc = -1;

	public void reset()
	{
		crc = -1;
	}

	public byte[] getDigest()
	{
		// The register starts at all ones and is inverted at the end, as CRC-64/XZ requires.
		final long v = ~crc;
		final byte[] b = new byte[8];
		for (int i=0; i<8; i++)
			b[i] = (byte)(v >>> (56 - 8*i));
		return b;
	}

	public void add(byte b)
	{
		// crc ^ b sign-extends b, but & 0xFF keeps only its low byte, so the table index stays
		// 0-255.
		crc = TABLE[(int)(crc ^ b) & 0xFF] ^ (crc >>> 8);
	}
}
