package com.syrorio.nodelink;

/**
 * Carries Node frames to remote nodes over one kind of network. An Endpoint makes one; a Node
 * keeps one (Endpoint, Transport) pair per remote uid. Incoming frames go to
 * Node.processPacket, and unknown senders are registered with Node.setRemoteNodeAddress.
 */
public interface Transport
{
	/**
	 * Sends one frame. rarelyVerifyLiveness is true only for keepalives: a transport may then
	 * throw if the target has gone silent.
	 */
	public void sendPacketTo(Node target, Endpoint ep, byte[] frame, boolean rarelyVerifyLiveness) throws Exception;

	/**
	 * UdpTransport attaches a given socket only once, so repeated calls for one endpoint are
	 * harmless there.
	 */
	public void ensureAcceptingOn(Endpoint e) throws Exception;

	public void cleanupAllConnections() throws Exception;

	/**
	 * Forgets the state kept for one target; cleanupAllConnections forgets all of it.
	 */
	public void cleanupAllConnectionsTo(Node target) throws Exception;

	public String getHumanReadableTransportIdentifierFor(Node target) throws Exception;
}
