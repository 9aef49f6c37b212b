package com.syrorio.utils.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * RSA decryption of what RSAEncryptor makes, with the private key in CRT form
 * {P, Q, dp, dq, c2 = P^-1 mod Q, n}.
 */
public class RSADecryptor implements RSAConstants {
	private final BigInteger p, q, dp, dq, c2, n;

	public RSADecryptor(BigInteger[] key) {
		p = key[0];
		q = key[1];
		dp = key[2];
		dq = key[3];
		c2 = key[4];
		n = key[5];
	}

	/**
	 * @return the plain data
	 * @throws IllegalArgumentException if a block is not a padded block of this key
	 */
	public byte[] decrypt(byte[] cipher) {
		int k = RSAEncryptor.blockSize(n);
		// Only whole blocks are accepted. Empty input gives empty output.
		if (cipher.length % k != 0) {
			throw new IllegalArgumentException("cipher length " + cipher.length + " is not a multiple of " + k);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] block = new byte[k];
		for (int off = 0; off < cipher.length; off += k) {
			System.arraycopy(cipher, off, block, 0, k);
			BigInteger c = new BigInteger(1, block);
			BigInteger m1 = c.modPow(dp, p);
			BigInteger m2 = c.modPow(dq, q);
			// CRT recombination, m = m1 + p*(c2*(m2-m1) mod q). BigInteger.mod is never negative,
			// so m2 < m1 still works.
			BigInteger h = c2.multiply(m2.subtract(m1)).mod(q);
			byte[] em = new byte[k];
			RSAEncryptor.toBytes(m1.add(h.multiply(p)), em, 0, k);
			int i = 2;
			// Looks for the first zero after 00 02, which marks the end of the padding.
			while (i < k && em[i] != 0) {
				i++;
			}
			// i < 10 means fewer than 8 padding bytes (bytes 2-9). i == k means there is no
			// separator.
			if (em[0] != 0 || em[1] != 2 || i < 10 || i == k) {
				throw new IllegalArgumentException("bad RSA block padding");
			}
			// The piece runs from after the separator to the end of the block. It is empty if the
			// separator is the last byte.
			out.write(em, i + 1, k - i - 1);
		}
		return out.toByteArray();
	}
}
