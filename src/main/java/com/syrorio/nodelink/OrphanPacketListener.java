package com.syrorio.nodelink;

/**
 * Gets frames for conversations that are not open (or have expired), at most one per
 * getMaxRegularityInMs() (0: every one), on its own thread.
 */
public interface OrphanPacketListener
{
	public void processOrphanPacket(byte[] pdat, int conversation, Node fromNode, Node receivedBy);

	public long getMaxRegularityInMs();
}
