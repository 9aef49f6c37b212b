/*
 * Called by UDPReader with raw packet bytes, length and sender address when handling a received
 * packet fails.
 */
package utils.udp.bidirectional;

public interface UnrecognisedPacketHandler
{
	public void unrecognisedUdpPacket(byte [] dat, int len, Object f, UDPResponder respond);
}
