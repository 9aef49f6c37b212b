package utils.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 *  Methods to find and get the local area network IP addresses
 *
 *  Note that a machine may have multiple network adapters,
 *  each associated with zero or more IP addresses.
 *
 */
public class IpQuery {


	/**
	 *  Uses ArrayList's that each contain java.net.InetAddress's
	 */
	public static ArrayList getAllIPAddresses (boolean ipv4Allowed,boolean ipv6Allowed)
	throws IOException
	{
		ArrayList list = new ArrayList();
		Enumeration en = NetworkInterface.getNetworkInterfaces();
		while(en.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface)en.nextElement();
			Enumeration ips = ni.getInetAddresses();
			while(ips.hasMoreElements()) {
				InetAddress addr = (InetAddress)ips.nextElement();
				// A 4-byte raw address is IPv4; every other length is treated as IPv6.
				if (addr.getAddress().length == 4)
				{
					if (ipv4Allowed) list.add(addr);
				}
				else 
				{
					if (ipv6Allowed) list.add(addr);
				}
			}
		}
		return list;
	}

	
	/**
	 *  Finds all non-loopback IP addresses of this machine, using java.net.NetworkInterface
	 *
	 *  Results are returned in an ArrayList, where elements of ArrayList are java.net.InetAddress
	 */
	public static ArrayList getAllLanIPs (boolean ipv4Allowed,boolean ipv6Allowed)
	throws IOException
	{
		ArrayList list = getAllIPAddresses(ipv4Allowed,ipv6Allowed);
		for (int i=0; i<list.size(); i++)
		{
			InetAddress addr = (InetAddress) list.get(i);
			// i-- keeps the index on the element that shifted into the removed slot, so
			// consecutive loopback addresses are all removed.
			if (addr.isLoopbackAddress()) list.remove(i--);
		}
		return list;
	}
	
	/**
	 *  Only returns IP's of IpV4 type
	 */
	public static InetAddress getOneLanIP ()
	throws IOException
	{
		ArrayList list = getAllLanIPs(true,false);
		// Returns null rather than throwing when no non-loopback IPv4 address exists.
		if (list.size()==0) return null;
		// The first address in interface enumeration order, which this code does not sort.
		return (InetAddress)list.get(0);
	}

	public static String getHostnameForOneLanIP ()
	throws IOException
	{
		InetAddress addr = getOneLanIP();
		if (addr == null) return null;
		// getCanonicalHostName may do a reverse lookup, and returns the textual IP when none is
		// found.
		return addr.getCanonicalHostName();
	}


	public static InetAddress getLoopback() throws IOException {
		// getByName(null) yields the loopback address.
		return InetAddress.getByName(null);
	}

	
	
	/** Main method used for command line testing of routines in this file */
	public static void main(String[] args) throws Exception {

		ArrayList list = getAllLanIPs(true,false);
		for (int i=0; i<list.size(); i++)
			System.out.println( list.get(i) );

		System.out.println("getLocalHost: "+InetAddress.getLocalHost());
	}


}
