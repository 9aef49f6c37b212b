package com.syrorio.utils.entropy;

/**
 * A source of seed material for random generators.
 */
public interface EntropyGatherer {
	/**
	 * @param n number of bytes wanted
	 * @return n bytes of entropy
	 */
	byte[] getBytes(int n);
}
