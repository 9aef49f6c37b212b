package com.syrorio.shelp.util;

/**
 * Asks the gateway for a UDP relay rule between two peers. The id returned is used by this side;
 * the peer uses its negation.
 */
public interface SHelpUdpNlNatHPFwdInterface
{
	/**
	 * For example, if this returns 7, the peer uses -7.
	 */
	public int createForwardingRule() throws Exception;
}
