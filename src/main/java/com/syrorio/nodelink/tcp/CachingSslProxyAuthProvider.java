package com.syrorio.nodelink.tcp;

/** Useful so that you can amortize the cost of an expensive login. */
public class CachingSslProxyAuthProvider implements SslProxyAuthProvider {

	String[] cached;
	SslProxyAuthProvider tocache;
	
	public CachingSslProxyAuthProvider(SslProxyAuthProvider tocache){
		this.tocache = tocache;
	}
	
	/**
	 * The first non-null answer is reused for every later host and port; a null answer is fetched
	 * again.
	 */
	public String[] getBasicCredentials(final String host, final int port){
		if(cached!=null) return cached;
		cached = tocache.getBasicCredentials(host, port);
		return cached;
	}
	
}
