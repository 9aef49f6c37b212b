/*
 * Holds a single compile-time debug flag, switched off, for implementing classes.
 */
package com.syrorio.utils.rsa;

public interface RSAConstants {
	static final boolean DEBUG=false;
}
