package com.syrorio.nodelink.loc;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

/** Endpoint of the local transport, identified by a string key.
  */
public class LocalEndpoint implements Endpoint {

	static Object LOCK = new Object();
	static long next = 0;
	
	String key;
	boolean server;
	
	/**
	 * Keys are unique within the VM because the counter only advances under LOCK: the first key is
	 * "loc1", the next "loc2".
	 */
	private static String nextKey(){
		String k=null;
		synchronized(LOCK){
			next++;
			k="loc"+Long.toString(next);
		}
		return k;
	}
	
	public LocalEndpoint(){
		this(nextKey());
	}
	
	public LocalEndpoint(String key){
		this.key=key;
	}
	
	/** Returns the key of this endpoint */
	public String getKey(){
		return key;
	}
	
	public Transport newTransport(Node n) {
		return new LocalTransport(n);
	}

	/**
	 * The flag is stored here but never read in this class.
	 */
	public void setIsServerEndpoint(boolean b) {
		this.server=b;
	}
	
	public String toString(){
		return key;
	}
	
}
