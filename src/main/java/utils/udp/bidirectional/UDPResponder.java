/*
 * Lets a listener reply to a sender identified by an opaque object. In UDPClient, send wraps the
 * payload, while sendUnwrapped sends raw bytes.
 */
package utils.udp.bidirectional;

import java.io.IOException;

public interface UDPResponder
{
	public void send(byte [] buf, Object uid) throws IOException;
	public void send(byte [] buf, int off, int len, Object uid) throws IOException;

	public void sendUnwrapped(byte [] dat, int off, int len, Object lSoneAddress) throws IOException;

	public String getHostFor(Object lSoneAddress);
	public int getPortFor(Object lSoneAddress);
}
