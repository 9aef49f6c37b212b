package com.syrorio.utils.rsa;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * RSA encryption with a public key {n, e}. Data of any length is cut into pieces that each fill
 * one k-byte block (k = the byte length of n), padded as PKCS #1 v1.5 type 2:
 * 00 02 [at least 8 random non-zero bytes] 00 [piece].
 */
public class RSAEncryptor implements RSAConstants {
	private final BigInteger n;
	private final BigInteger e;
	private final SecureRandom rand = new SecureRandom();

	public RSAEncryptor(BigInteger[] pubkey) {
		n = pubkey[0];
		e = pubkey[1];
	}

	/**
	 * @return the cipher blocks, k bytes each (none for empty data)
	 */
	public byte[] encrypt(byte[] data) {
		int k = blockSize(n);
		// 11 = 3 fixed bytes + 8 minimum random bytes. A 1024-bit n gives k = 128 and max = 117.
		int max = k - 11;
		// Rounds up: 0 bytes gives 0 blocks, and 118 bytes give 2.
		int blocks = (data.length + max - 1) / max;
		byte[] out = new byte[blocks * k];
		for (int b = 0; b < blocks; b++) {
			int len = Math.min(max, data.length - b * max);
			byte[] em = new byte[k];
			em[1] = 2;
			// The random bytes fill 2 to k-len-2. em[k-len-1] stays 0 as the separator, and a
			// short last piece gets more padding.
			for (int i = 2; i < k - len - 1; i++) {
				do {
					// Zeros are redrawn, so the first zero the decryptor finds is the separator.
					em[i] = (byte) rand.nextInt(256);
				} while (em[i] == 0);
			}
			System.arraycopy(data, b * max, em, k - len, len);
			toBytes(new BigInteger(1, em).modPow(e, n), out, b * k, k);
		}
		return out;
	}

	static int blockSize(BigInteger n) {
		return (n.bitLength() + 7) / 8;
	}

	/** Writes v as k big-endian bytes at off. */
	static void toBytes(BigInteger v, byte[] out, int off, int k) {
		byte[] b = v.toByteArray();
		int len = Math.min(b.length, k);
		// A leading sign byte (k+1 bytes) is dropped. A shorter value lands right-aligned over the
		// zeros already in out.
		System.arraycopy(b, b.length - len, out, off + k - len, len);
	}
}
