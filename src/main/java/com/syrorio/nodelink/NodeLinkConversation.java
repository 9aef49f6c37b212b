package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.ByteArrayUtils;

// a single conversation, i.e. a thread of conversation

// note we could have simply used an integer, but we
// want to hide the "byte[]" precalculation

public class NodeLinkConversation
{
	int key;	
	byte[] data;
	int length;
	String OBJKEY;
	
	public NodeLinkConversation(int key)
	{
		this(key,true);
	}
	
	/**
	 * With precomputeBytes false, data stays null, so the instance can serve as a lookup key (key,
	 * OBJKEY) but cannot frame a send. length is always 4.
	 */
	public NodeLinkConversation(int key, boolean precomputeBytes)
	{
		this.key = key;
		
		if (precomputeBytes)
		{
			data = new byte[4];
			ByteArrayUtils.writeInt(data,0,key);
		}
		this.length = 4;
		this.OBJKEY = Integer.toString(key);
	}
	
	public String toString() { return Integer.toString(key); }
}
