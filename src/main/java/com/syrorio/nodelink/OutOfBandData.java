package com.syrorio.nodelink;

/** A queued frame that carries out-of-band name/data pairs beside (or instead of) its payload. */
public class OutOfBandData
{
	public boolean ignoreMain;
	public byte[] maindata;
	public String[] names;
	/**
	 * Paired with names by index.
	 */
	public byte[][] datas;
}
