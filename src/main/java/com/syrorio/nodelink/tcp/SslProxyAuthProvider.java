package com.syrorio.nodelink.tcp;

/** Supplies credentials for authenticating at a proxy.
  */
public interface SslProxyAuthProvider {

	/** It's time to log in to a given proxy!
	  * the host and port parameters can be used for selection
	  * of account based on proxy target.
	  */
	public String[] getBasicCredentials(final String host, final int port);
	
}
