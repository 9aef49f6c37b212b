package com.syrorio.nodelink;

/** Counters of one NodeLink; type is set by whoever made the link (3 proxied UDP, 4 direct UDP). */
public class NodeLinkStats
{
	public long sent;
	public long received;
	public long currentTime;
	public long sessionStarted;
	public int diedTimes;
	/**
	 * -1 until the maker of the link sets it.
	 */
	public int type = -1;
}
