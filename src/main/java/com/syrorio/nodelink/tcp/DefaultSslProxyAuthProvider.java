package com.syrorio.nodelink.tcp;

public class DefaultSslProxyAuthProvider implements SslProxyAuthProvider {

	String username, password;
	String[] both;
	
	public DefaultSslProxyAuthProvider(String username, String password){
		this.username=username;
		this.password=password;
		this.both = new String[]{username, password};
	}
	
	/** Return username & password as strings - as they are here */
	public String[] getBasicCredentials(final String host, final int port){
		// The same array comes back on every call, whatever the host and port.
		return both;
	}
	
}
