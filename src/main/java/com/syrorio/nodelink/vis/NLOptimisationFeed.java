package com.syrorio.nodelink.vis;

/** Told when a link's receiver switches between waiting for a resend and getting fresh data. */
public interface NLOptimisationFeed
{
	public void resetOptimisation();
	public void receivingFreshData();
	public void waitingForResend();
}
