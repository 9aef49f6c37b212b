/*
 * Sends datagrams to one target address and runs a UDPReader thread that passes incoming packets
 * to the listener. The client passes itself as the responder, so replies from the listener go to
 * the same target. The uid arguments are ignored, and getHostFor and getPortFor always report the
 * current target.
 */
package utils.udp.bidirectional;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import utils.stream.IpQuery;
import utils.udp.util.UDPTTLUtil;
import utils.udp.util.UDPWrapUtil;

public class UDPClient implements UDPResponder
{
	DatagramSocket dsock;
	InetAddress addr;
	int port;
	UDPReader reader;
	UDPWrapUtil util=new UDPWrapUtil();
	UDPListener listener;

	public String getHostFor(Object uid) { return addr.getHostAddress(); }
	public int getPortFor(Object uid) { return port; }

	public DatagramSocket getUnderlyingSocket() { return dsock; }

	public void setTargetAddress(String addr, int port) throws UnknownHostException
	{
		this.addr=InetAddress.getByName(addr);
		this.port=port;
	}

	/**
	 * Binds to an ephemeral port on the wildcard address first. On BindException it binds an
	 * ephemeral port on a LAN address instead. The reader's lock is a fresh object, so its receive
	 * calls are not serialized with anything else.
	 */
	public UDPClient(String host, int port, UDPListener l) throws IOException
	{
		try
		{
			dsock=new DatagramSocket();
		}
		catch (BindException x)
		{
			System.out.println("[UDPClient] Unable to bind to wildcard address, trying LAN IP");


			dsock=new DatagramSocket(0, IpQuery.getOneLanIP());
		}

		this.addr=InetAddress.getByName(host);
		this.port=port;

		reader=new UDPReader(new Object(), dsock, UDPReader.DEF_MAX_READ, l, this);
		reader.setPriority(Thread.MAX_PRIORITY);
		reader.start();
	}

	public int getLocalPort()
	{
		return dsock.getLocalPort();
	}

	/**
	 * Only sets the reader's stop flag, and the thread may stay blocked in receive until another
	 * packet arrives.
	 */
	public void dieButLeaveSocket()
	{
		try { reader.die(); } catch(Throwable x) {}
	}

	public void die()
	{
		// Closing first makes a blocked receive fail, which lets the reader loop reach its stop
		// check.
		try { dsock.close(); } catch(Throwable x) {}
		dieButLeaveSocket();
	}

	public void setTTL(int i)
	{
		UDPTTLUtil.setTTL(dsock, i);
	}

	public void send(byte [] dat) throws IOException
	{
		this.send(dat, null);
	}

	public void send(byte [] dat, Object uid) throws IOException
	{
		send(dat, 0, dat.length, uid);
	}

	/**
	 * Wraps bytes off to off+len through the shared UDPWrapUtil. It holds that object's lock for
	 * the whole wrap and send, because concurrent senders share it.
	 */
	public void send(byte [] dat, int off, int len, Object uid) throws IOException
	{
		synchronized(util)
		{
			final DatagramPacket dp=util.wrap(dat, off, len);

			dp.setAddress(addr);
			dp.setPort(port);

			dsock.send(dp);
		}
	}

	/**
	 * Sends the bytes as given, without wrapping, under the same lock as the wrapped sends.
	 */
	public void sendUnwrapped(byte [] dat, int off, int len, Object uid) throws IOException
	{
		synchronized(util)
		{
			final DatagramPacket dp=new DatagramPacket(dat, off, len);

			dp.setAddress(addr);
			dp.setPort(port);

			dsock.send(dp);
		}
	}
}
