package com.syrorio.nodelink;

/** Told when a NodeLink goes down, comes back, and finally dies (linkDead is the last call). */
public interface NodeLinkStatusListener extends TransportStatusListener
{
	public void linkDead(String reason);
}
