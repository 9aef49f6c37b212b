package com.syrorio.nodelink.loc;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.util.HashMap;

/** Transport between nodes that live in the same Java VM.
  * Endpoint keys are mapped to nodes, and packets are handed
  * straight to the node registered for the target key.
  */
public class LocalTransport implements Transport {
	
	static Object LOCK = new Object();
	/**
	 * Shared by every LocalTransport in the VM and maps endpoint key to node; access it only under
	 * LOCK.
	 */
	static HashMap map = new HashMap();
	/**
	 * UIDs of nodes already introduced to this node, so setRemoteNodeAddress runs once per target.
	 */
	HashMap seen = new HashMap();
	Node lastnode = null;
	
	LocalEndpoint myEP = null;
	
	Node mynode;
	
	/** The node that owns this transport.
	  */
	public LocalTransport(Node selfnode){
		this.mynode=selfnode;
	}
	
	/** Always "local" for this transport.
      */
    public String getHumanReadableTransportIdentifierFor(Node target) throws Exception {
    	return "local";
    }

    /** Registers this transport's node under the endpoint's key
      *  and marks the endpoint as a server endpoint.
      */
	public void ensureAcceptingOn(Endpoint ee) throws Exception {
		synchronized(LOCK){
			LocalEndpoint le = (LocalEndpoint)ee;
			// A later registration under the same key replaces the earlier node.
			map.put(le.getKey(), mynode);
			le.setIsServerEndpoint(true);
			this.myEP=le;
		}
	}
	
	/** Send this data to the node registered for that endpoint.
	  */
	public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception {
		LocalEndpoint le = (LocalEndpoint)ep;
		Node real;
		// the target node is looked up by endpoint key; make sure
		// this node has an endpoint of its own so it can be answered
		if(this.myEP==null){
			// Sending before accepting gets a fresh "locN" key, registered so that key resolves
			// back to this node.
			this.myEP = new LocalEndpoint();
			synchronized(LOCK){
				map.put(this.myEP.getKey(), mynode);
			}
		}
		synchronized(LOCK){
			real = (Node)map.get(le.getKey());
		}
		// Remembering the last node skips the seen lookup on repeated sends to the same node; an
		// unregistered key leaves real null and throws here.
		if(lastnode!=real){
			// a different node now.  make sure it knows about me
			if(!seen.containsKey(real.getUID())){
				real.setRemoteNodeAddress(this.mynode, this.myEP, this);
				seen.put(real.getUID(), real.getUID());
			}
			lastnode = real;
		}
		// Delivered on the caller's thread, along with the sender's key.
		real.processPacket(data, this.myEP.getKey());
	}

	/** Nothing to clean up for in-memory delivery.
	  */
	public void cleanupAllConnections() throws Exception {
		
	}

	/** Nothing to clean up for in-memory delivery.
	  */
	public void cleanupAllConnectionsTo(Node target) throws Exception {

		
	}
	

}
