package utils.progtools;

import java.util.Random;

/**
 * A fast, not thread-safe random source (xorshift64) for sampling, not for security.
 */
public class XorShiftRandom extends Random {

	/**
	 * Forced odd: a zero state would only ever yield zeros.
	 */
	long x = System.nanoTime() | 1;

	protected int next(int bits) {
		x ^= x << 13;
		x ^= x >>> 7;
		x ^= x << 17;
		return (int) (x >>> (64 - bits));
	}
}
