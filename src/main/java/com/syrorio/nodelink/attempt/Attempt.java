/*
 * Contract for one try that a ConcurrentAttempt starts, polls and aborts.
 */
package com.syrorio.nodelink.attempt;

public interface Attempt {

	public void attemptNow();

	public void abortAttempt();

	public boolean isFinished();

	public boolean wasSuccessful();

	public long getDelay();

}
