package com.syrorio.utils.crc;

import com.syrorio.utils.blowfish.Blowfish;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Blowfish CRC
 * @see Blowfish
 */
public class BlowfishCRC extends CRC
{
	Blowfish bfish = new Blowfish();
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	byte[] digest;
	int len;

	// default constructor
	public BlowfishCRC()
	{
		// len sets the digest length in bytes, and it must be set before reset, which sizes the
		// digest array.
		len = 1024; //one k
		reset();
	}
  
	// Used to specifiy a custom length
	public BlowfishCRC(int bytes)
	{
		//default is one K of data
		len = bytes;
		reset();
	}
    
	/**
	 * Resets the CRC to the initial state
	 */
	public void reset()
	{
		bfish = new Blowfish();
		bout.reset();
		digest = new byte[len];
		Arrays.fill(digest, (byte)0);
	}

	/**
	* Adds a byte to the CRC (this is the only method that needs to be 
	* implemented by subclasses to implement the methods that take bytes).
	* 
	* @param b The byte to add to the CRC
	*/
	public void add(final byte b)
	{
		bout.write(b);
		// Every 76 buffered bytes become the cipher key, and the digest array is hashed under that
		// key.
		if (bout.size() == 76)
			doHash();
	}
 
	/**
	 * Gets the current digest. This does not clear the CRC.
	 *
	 * @return An array of bytes containing the CRC
	 */
	public byte[] getDigest()
	{
		// The pending bytes are hashed into a copy, then the saved digest and buffer are restored,
		// so reading the digest leaves the state unchanged.
		final byte[] orig = digest.clone();
		final byte[] pending = bout.toByteArray();
		if (bout.size() > 0)
			doHash();
		final byte[] ret = digest;
		digest = orig;
		// keep the not yet hashed bytes for further adds
		bout.write(pending, 0, pending.length);
		return ret;
	}

	// perform the single window CRC
	private void doHash()
	{
		bfish.init(bout.toByteArray());
		bout.reset();
		digest = bfish.hashSecure(digest, 0, digest.length);
	}

}
