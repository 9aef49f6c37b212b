package com.syrorio.nodelink;

/**
 * Fault injection switches for testing reconnection; all off by default.
 * BROKEN_UNDERLYING_CONNECTION is used up by the first connection that sees it.
 */
public class Robustness
{
	/**
	 * Static, so each switch affects every link in the JVM.
	 */
	public static boolean BROKEN_UNDERLYING_CONNECTION = false;
	public static boolean ALL_TCP_CONNECTIONS_FAIL = false;
	public static boolean HALF_SSL_TCP_CONNECTIONS_FAIL = false;
	public static boolean ALL_TCP_BINDS_FAIL = false;
	public static boolean ALL_HTTP_BINDS_FAIL = false;
	public static boolean ALL_HTTP_CONNECTIONS_FAIL = false;
}
