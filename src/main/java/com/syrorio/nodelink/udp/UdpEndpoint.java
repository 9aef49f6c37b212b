package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * A UDP address. Given to acceptIncomingOn, its port is the local port to bind (the host is not
 * used) unless an existing socket is set. A forwarding id tags every datagram for a relay.
 */
public class UdpEndpoint implements Endpoint
{
	String host;
	int port;
	/**
	 * Written into every datagram header. Replies built by UdpTransport.received carry the negated
	 * value.
	 */
	short fid = 0;
	/**
	 * Transient: neither the socket nor the resolved address is serialized. The address is
	 * resolved again on first use.
	 */
	transient DatagramSocket sock;
	transient InetSocketAddress address;

	public UdpEndpoint(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/** Sends (and receives) through this already open socket, keeping its NAT mapping. */
	public void setExistingDatagramSocket(DatagramSocket sock)
	{
		this.sock = sock;
	}

	/** Tags datagrams with a relay forwarding id; 0 means direct. */
	public void setForwardingID(short id)
	{
		fid = id;
	}

	synchronized InetSocketAddress getAddress()
	{
		// Resolved once. A host that fails to resolve stays cached as an unresolved address.
		if (address == null) address = new InetSocketAddress(host, port);
		return address;
	}

	public Transport newTransport(Node n)
	{
		// A new transport on each call. Transports that share a socket are served by one
		// UdpTransport.SocketReader.
		return new UdpTransport(n);
	}

	public String toString()
	{
		return host + ":" + port + (fid != 0 ? " fid " + fid : "");
	}
}
