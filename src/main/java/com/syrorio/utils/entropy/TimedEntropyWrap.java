package com.syrorio.utils.entropy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Entropy from timing jitter (nanoTime around thread yields), wrapped together with the system's
 * SecureRandom: both are hashed with SHA-256, 32 bytes at a time.
 */
public class TimedEntropyWrap implements EntropyGatherer {
	private final SecureRandom sr = new SecureRandom();

	public byte[] getBytes(int n) {
		MessageDigest sha;
		try {
			// A fresh digest per call keeps concurrent calls from sharing hash state.
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
		byte[] out = new byte[n];
		byte[] r = new byte[32];
		// Each 32-byte chunk is one SHA-256 output. digest() resets sha, so chunks are hashed
		// independently. n = 0 does no work.
		for (int off = 0; off < n; off += 32) {
			for (int i = 0; i < 16; i++) {
				long t = System.nanoTime();
				Thread.yield();
				t = System.nanoTime() - t;
				for (int j = 0; j < 8; j++) {
					// The jitter of one yield is fed in, 8 bytes, low byte first.
					sha.update((byte) (t >>> (8 * j)));
				}
			}
			sr.nextBytes(r);
			sha.update(r);
			byte[] h = sha.digest();
			// The last chunk may be partial: n = 40 gives 32 bytes and then 8.
			System.arraycopy(h, 0, out, off, Math.min(32, n - off));
		}
		return out;
	}
}
