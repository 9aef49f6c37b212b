package com.syrorio.nodelink;

/** Receives the out-of-band name/data pairs carried by a frame. */
public interface NodeOutOfBandListener
{
	public void outOfBandData(String name, byte[] data);
}
