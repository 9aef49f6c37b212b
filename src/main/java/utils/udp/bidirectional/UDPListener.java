/*
 * Callback for each received datagram with its unwrapped payload, sender identity, a responder for
 * replies, and host string.
 */
package utils.udp.bidirectional;

public interface UDPListener
{
	public void handleMessage(byte [] dat, Object lSoneAddress, UDPResponder re, String remoteIPAddress);
}
