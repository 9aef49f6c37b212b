package com.syrorio.utils.crc;

/**
 * Adler32 CRC.
 * Uses the Adler-32 checksum algorithm (modulo 65521).
 */
public class Adler32CRC extends CRC
{
	// adler32 digest is 32 bits long
	int adler=1;
	  
	int adler32 (byte buf) 
	{
		  // The low 16 bits hold 1 plus the byte sum, and the high 16 bits hold the sum of those
		  // values, each mod 65521; from the start value 1, byte 0x01 gives 0x00020002.
		  long s1 = adler & 0xffff; // low 16bits of adler
		  long s2 = (adler >> 16) & 0xffff; // high 16bits of adler
		  
		  s1+=(0xFF & buf);
		  s2+=s1;
		  return (int)((s2 % (long)65521) << 16 | (s1 % (long)65521));
	}

	//adds the next byte to the CRC
	public void add(byte b)
	{
		adler = adler32(b);
	}
  
	//resets the CRC to the initial state
	public void reset()
	{
		adler=1;
	}

	//gets the current digest. This does not clear the CRC.
	public byte[] getDigest()
	{
		long val64 = adler;
		byte[] b = new byte[8];
		b[0] = (byte)(val64>>>56);
		b[1] = (byte)(val64>>>48);
		b[2] = (byte)(val64>>>40);
		b[3] = (byte)(val64>>>32);
		b[4] = (byte)(val64>>>24);
		b[5] = (byte)(val64>>>16);
		b[6] = (byte)(val64>>>8);
		b[7] = (byte)(val64);
		return b;
	}
}
