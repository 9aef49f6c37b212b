package utils.udp.util;

import java.net.DatagramSocket;
import java.net.MulticastSocket;

/**
 * Sets the IP time-to-live of a socket's datagrams. Java offers this only for multicast sockets;
 * for a plain DatagramSocket the TTL cannot be set, which is logged and otherwise ignored.
 */
public class UDPTTLUtil
{
	public static void setTTL(DatagramSocket sock, int ttl)
	{
		try
		{
			// Only MulticastSocket can set a TTL. Any failure, including a TTL outside 0 to 255,
			// is logged and never thrown.
			if (sock instanceof MulticastSocket)
				((MulticastSocket) sock).setTimeToLive(ttl);
			else
				System.out.println("[UDPTTLUtil] TTL " + ttl + " not set: not settable on a unicast socket");
		}
		catch (Exception x)
		{
			System.out.println("[UDPTTLUtil] Unable to set TTL " + ttl + ": " + x);
		}
	}
}
