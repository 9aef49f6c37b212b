package com.syrorio.shelp.util;

/**
 * Environment lookups for the Windows session code.
 */
public class WEnv {

	/**
	 * The value of the environment variable, or null if it is not set.
	 */
	public static String getEnv(String name) {
		// On Windows the name is matched without regard to case.
		return System.getenv(name);
	}
}
