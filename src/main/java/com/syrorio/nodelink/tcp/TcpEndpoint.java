package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

/** Remote endpoint descriptor for the binary TCP/IP transport.  */
public class TcpEndpoint implements Endpoint {

	String host, stringval, proxyhost;
	int port, proxyport;
	SslProxyAuthProvider auth;
	boolean ssl, isServerEndpoint=false;
	/**
	 * Connect timeout in milliseconds, 10 s by default.
	 */
	long tcpConnectTimeout = 10000L, lastReceivedData = 0;
	String bindIp = null;
	TcpSocketHandler alt;
	boolean aggressiveReconnect = false;
	
	/** In case you want to change the default TCP timeout */
	public void setTcpConnectTimeout(long millis){
		tcpConnectTimeout=millis;
	}
	
	/** Chooses the local IP an outgoing call binds to. */
	public void setBindIp(String ip){
		bindIp = ip;
	}
	
	/** Plain socket connection to host:port.
	  */
	public TcpEndpoint(String host, int port){
		this.host=host;
		this.port=port;
		// The proxy constructors overwrite this string with the proxy route.
		this.stringval=host+":"+port;
	}
	
	/** Plain or SSL connection to host:port. */
	public TcpEndpoint(String host, int port, boolean SSL){
		this(host, port);
		this.ssl=SSL;
	}
	
	/** Do this when you need to get through a proxy.
	  * No authentication at the proxy.
	  */
	public TcpEndpoint(String host, int port, String sslproxy, int sslproxyport){
		// Leaves ssl false; no proxy constructor sets it.
		this(host, port);
		this.proxyhost=sslproxy;
		this.proxyport=sslproxyport;
		this.auth=null;
		this.stringval=host+":"+port+" via "+sslproxy+":"+sslproxyport;
	}
	
	/** use this endpoint through a proxy at sslproxy, authenticating there
	  * with the credentials of the given provider, which are cached.*/
	public TcpEndpoint(String host, int port, String sslproxy, int sslproxyport, SslProxyAuthProvider auth){
		this(host, port);
		this.proxyhost=sslproxy;
		this.proxyport=sslproxyport;
		// Wrapped so the provider is asked only until it returns credentials.
		this.auth=new CachingSslProxyAuthProvider(auth);	
		// The "?" marks that credentials are used without putting them in the string.
		this.stringval=host+":"+port+" via ?@"+sslproxy+":"+sslproxyport;
	}
	
	/**
	 * Halves the connect timeout to 5 s.
	 */
	public void setAggressiveReconnect(){
		this.tcpConnectTimeout=5000;
		this.aggressiveReconnect = true;
	}
	
	public String toString(){
		return stringval;
	}

	public Transport newTransport(Node n) {
		// The transport takes the timeout now, so later setTcpConnectTimeout or
		// setAggressiveReconnect calls don't reach it.
		return new TcpTransport(n, this.tcpConnectTimeout);
	}

	public void setIsServerEndpoint(boolean b) {
		this.isServerEndpoint=b;
	}
	
	public boolean isServerEndpoint(){
		return this.isServerEndpoint;
	}

	public void setAlternateSocketHandler(TcpSocketHandler handler) {
		this.alt = handler;
	}

	public TcpSocketHandler getAlternateSocketHandler() {
		return alt;
	}
	
}
