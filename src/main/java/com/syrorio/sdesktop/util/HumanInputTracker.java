package com.syrorio.sdesktop.util;

/**
 * Knows when the remote user last gave input that changes the screen.
 */
public interface HumanInputTracker
{
	/** the time (ms) of the last such input, 0 if none */
	public long mostRecentAffectiveInput();
}
