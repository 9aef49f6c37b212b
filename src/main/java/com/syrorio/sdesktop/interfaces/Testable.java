package com.syrorio.sdesktop.interfaces;

/**
 * A program that a test may crash on purpose.
 */
public interface Testable
{
	/**
	 * Called by a test to make the program fail on purpose.
	 */
	public void crash();
}
