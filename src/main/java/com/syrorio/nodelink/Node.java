/*
 * Node keeps three pieces of shared state: a map from remote node ids to endpoint and transport
 * pairs, a table of open conversations with open counts and expiry times, and a blocking per-key
 * queue of incoming data. sendToSpecific frames a conversation key, a 4-byte payload length, the
 * payload and an optional out-of-band block, then retries through the mapped transport until the
 * send succeeds or a deadline passes. processPacket parses incoming frames and queues each one
 * only if its key has an open, unexpired conversation. Other frames are passed, rate limited, to
 * an orphan listener on their own thread. Readers must open a conversation before its data arrives
 * and must close it once per open; the last close drains whatever is left.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.udp.UdpTransport;
import com.syrorio.nodelink.utils.BlockingByteInputStreamHashMap;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Random;

public class Node
{
	private static final boolean VERBOSE = false;
	
	/**
	 * Per-instance switches. When on, sendToSpecific and processPacket print each packet, and the
	 * trace flag adds a stack trace on the send side only.
	 */
	public boolean DEBUG_SHOW_ALL_PACKETS = false;
	public boolean DEBUG_SHOW_ALL_PACKETS_TRACE = false;

	/**
	 * Guards the shared rand and count used by newUID across all Node instances.
	 */
	public static final Object UID_LOCK = new Object();
	public static final Random rand = new Random(System.currentTimeMillis());
	public static int count = 0;
	
	public static final Node CURRENT_JVM = new Node();						
	
	/**
	 * Retry timeout in ms used by the sendToSpecific overloads that take none.
	 */
	public static long DEFAULT_SEND_TIMEOUT = 180000;

	public static long REESTABLISH_FAST_UNTIL = 90000*1;	// retry sends every second until this many ms worth of attempts
	
	public static long MAX_REESTABLISH_WAIT = 5000;			// wait between retries once the fast phase is over
	
	/**
	 * 5000 * 2 = 10000 ms, added to the current time by machineIsContactable.
	 */
	public static long STOP_REESTABLISH_CONTACTABLE_NODE = MAX_REESTABLISH_WAIT*2;	// how long to keep retrying once a node is known contactable
	
	public static final int CONV_ANYONE = -1;

	/**
	 * Receives packets whose key has no open or unexpired conversation; its getMaxRegularityInMs
	 * also sets the canRespond rate limit.
	 */
	OrphanPacketListener orphans;
		
	// packets coming in (by key)
	BlockingByteInputStreamHashMap incoming = new BlockingByteInputStreamHashMap();		
	// Endpoint addresses we can reach this node at
	Object addresses_LOCK = new Object();
	/**
	 * Keyed by the remote Node's toString (its uid); every access goes through addresses_LOCK.
	 */
	HashMap addresses = new HashMap();			
	
	String uid;	
		
	Throwable creator;
		
	/**
	 * When true, sendToSpecific rethrows the first failure without calling linkDown or sleeping.
	 */
	boolean noRetryOnBrokenTransport = false;	
	
	public void setNoRetryOnBrokenTransport(boolean noRetry)
	{
		noRetryOnBrokenTransport = noRetry;
	}
	
	// Open conversations (supporting multiple simultaneous conversations with the same keys, as a counter)
	class Conversation
	{
		/**
		 * Epoch ms after which packets for this key go to orphans; Long.MAX_VALUE means never.
		 * count is the number of opens not yet closed.
		 */
		long until;
		int count;
	} 	
	
	boolean singleUse = false;
	
	public void setSingleUse(boolean shutdownWithNL)
	{
		this.singleUse = shutdownWithNL;
	}
	
	public boolean isSingleUse()
	{
		return singleUse;
	}
	
	/**
	 * The map is copied and cleared under the lock and cleanup runs afterwards, so other address
	 * lookups are not held up by it. A failing transport is printed and the rest are still
	 * cleaned.
	 */
	public void shutdownTransports()
	{
		Object[] eps;
		
		synchronized(addresses_LOCK)
		{
			eps = addresses.values().toArray();
			addresses.clear();
		}
		
		for(int i = 0; i < eps.length; i++)
		{
			try
			{
				((ReachableEndpoint)(eps[i])).t.cleanupAllConnections();
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
		}
	}	
	
	/**
	 * If no endpoint is mapped for node, the resulting NullPointerException is caught and printed
	 * like any cleanup failure.
	 */
	public void shutdownTransportsTo(Node node)
	{
		ReachableEndpoint ep;
		
		synchronized(addresses_LOCK)
		{
			ep = (ReachableEndpoint) addresses.get(node.toString());
		}
		
		try
		{
			ep.t.cleanupAllConnectionsTo(node);
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}		
	
	Object open_LOCK = new Object();
	/**
	 * Conversation key string to Conversation; guarded by open_LOCK.
	 */
	HashMap open = new HashMap();
	
	long lastPrintout = 0;
	
	/**
	 * Returns true at most once per wait ms (default 1000, or the listener's value). With wait
	 * 1000 and a dispatch at t=5000, the next true comes only after t=6000. It is called under
	 * open_LOCK, so lastPrintout updates from processPacket are serialized.
	 */
	private boolean canRespond()
	{
		long wait = 1000;
		if (orphans != null) 
			wait = orphans.getMaxRegularityInMs();
		
		if (System.currentTimeMillis()-lastPrintout > wait)
		{
			lastPrintout = System.currentTimeMillis();
			return true;
		}
		else
			return false;
	}
	
	private String newUID()
	{
		synchronized(UID_LOCK)
		{
			uid = new StringBuffer("@").append(System.currentTimeMillis()%10000)
								.append(Math.abs(rand.nextInt(10000)))
								.append(count)
								.toString(); 
			count++;
		}
		return uid;
	}	
	
	public Node()
	{
		uid = newUID();
		creator = new Throwable("Node Creator...");
	}
	
	public Node(boolean singleUse)
	{
		uid = newUID();
		creator = new Throwable("Node Creator...");
		setSingleUse(singleUse);
	}
	
	/**
	 * The name becomes the uid unchanged; OrphanPacketHandler uses this to turn a sender id string
	 * back into a Node whose toString matches address map keys.
	 */
	public Node(String name)
	{
		uid = name;
		creator = new Throwable("Node Creator...");
	}
	
	public String getUID() {
		return uid;
	}
		
	/**
	 * Other nodes' address maps are keyed by the old uid string, so entries made before the change
	 * no longer match this node.
	 */
	public void setNewUID(String newUID) {
		uid = newUID;
	}
	
	public void setNewUID() {
		uid = newUID();
	}	
		
	public void setOrphanPacketListener(OrphanPacketListener op)
	{
		if (orphans != op)
		{
			orphans = op;
		}
	}
	
	public void setConversationOpen(NodeLinkConversation conversation)
	{
		setConversationOpen(conversation, Long.MAX_VALUE);
	}
	
	/**
	 * The first open creates the entry; later opens only raise the expiry, never lower it, and
	 * bump the count. Opening until 100 and then until 50 leaves until at 100 and count at 2.
	 */
	public void setConversationOpen(NodeLinkConversation conversation, long until)
	{
		synchronized(open_LOCK)
		{
			Conversation conv = (Conversation) open.get(conversation.OBJKEY);
			
			if (conv == null)
			{
				conv = new Conversation();
				conv.until = until;
				conv.count = 0;
				open.put(conversation.OBJKEY,conv);
			}

			 conv.until = Math.max(conv.until,until);
			 conv.count++;
		}
	}
	
	/**
	 * Does nothing when the key is not open. overwrite true may shorten the expiry; false only
	 * extends it.
	 */
	public void setConversationExpiryDate(NodeLinkConversation conversation, long until, boolean overwrite)
	{
		synchronized(open_LOCK)
		{
			Conversation conv = (Conversation) open.get(conversation.OBJKEY);
			
			if (conv != null)
			{
				if (overwrite)
					conv.until = until;
				else
				 	conv.until = Math.max(until,conv.until);
			}
		}
	}
	
	/**
	 * Each open needs exactly one close; a close with no open entry throws Error. The queue is
	 * drained only when the last opener closes, and open_LOCK is held
	 * throughout, so processPacket waits until the drain ends.
	 */
	public void setConversationClosed(NodeLinkConversation conversation)
	{
		synchronized(open_LOCK)
		{
			Conversation conv = (Conversation) open.get(conversation.OBJKEY);
			
			if (conv == null) throw new Error("Error: conversation closed too many times");
			conv.count--;
			
			if (conv.count == 0)
			{
				// The entry is removed before the drain, so a processPacket waiting on open_LOCK
				// then finds no entry and treats its packet as an orphan.
				open.remove(conversation.OBJKEY);
				clearConversation(conversation);
			}
		}
	}
	
	// drains pending packets until the queue read times out
	private void clearConversation(NodeLinkConversation conversation)
	{
		try
		{
			InfiniteLoop il = new InfiniteLoop();
			// The only way out of this loop is the InterruptedException caught below, which the
			// comment above ties to the 1-unit read timing out.
			while (true) { il.LOOP(); incoming.get(conversation.OBJKEY,1); }			
		}
		catch(InterruptedException x) {  }
	}

	/**
	 * Used as the main payload when only out-of-band data is sent.
	 */
	byte[] empty = new byte[0];				// shared, reused; never modify !
	
	long expectReconnectBy = -1;	// set once the node is known contactable; failing sends give up after this time
									
	/**
	 * Sets the deadline only when it is unset, so repeated calls do not push it back; at now=1000
	 * it becomes 11000. sendToSpecific clears it on its first failure, so only a call made after
	 * that point can end a retry run.
	 */
	public void machineIsContactable()
	{
		if (expectReconnectBy == -1)
			expectReconnectBy = System.currentTimeMillis() + STOP_REESTABLISH_CONTACTABLE_NODE;
	}
	
	/**
	 * Throws NullPointerException when target has no mapping, because re is null.
	 */
	public Transport getTransportForNode(Node target) throws Exception
	{
		Transport t;
		
		synchronized(addresses_LOCK)
		{
			ReachableEndpoint re = (ReachableEndpoint) addresses.get(target.toString());
		
			t = re.t;
		}
			
		return t;
	}
	
	/**
	 * Returns null when target has no mapping.
	 */
	private ReachableEndpoint getEndpointForNode(Node target) throws Exception
	{
		ReachableEndpoint re;
		
		synchronized(addresses_LOCK)
		{
			re = (ReachableEndpoint) addresses.get(target.toString());
		}
			
		return re;
	}	
	
	/**
	 * After this, target shares the same ReachableEndpoint object as otherHome's entry for
	 * otherTarget; the old transport's connections are then cleaned up. Only this node's lock is
	 * held.
	 */
	public void replaceTransportForNode(Node target, Node otherHome, Node otherTarget) throws Exception
	{
		synchronized(addresses_LOCK)
		{
			ReachableEndpoint re = (ReachableEndpoint) addresses.get(target.toString());
			addresses.put(target.toString(),otherHome.getEndpointForNode(otherTarget)); 
			
			re.t.cleanupAllConnections();
		}
	}	
	
	/**
	 * Both transports must be UdpTransport or the casts throw. Sequence: both drop packets, pause,
	 * swap targets, remap target here, move the partner transport to this node and resume it,
	 * clear otherHome's map, then give the old transport to otherHome.
	 */
	public void swapTransportForNode(Node target, Node otherHome, Node otherTarget) throws Exception
	{
		synchronized(addresses_LOCK)
		{
			synchronized(otherHome.addresses_LOCK)
			{
				ReachableEndpoint myre = getEndpointForNode(target);
				ReachableEndpoint otherre = otherHome.getEndpointForNode(otherTarget); 
					
				((UdpTransport)myre.t).dropAllPackets();
				((UdpTransport)otherre.t).dropAllPackets();
	
				// Both address locks stay held during this 2500 ms pause, so sends and lookups on
				// both nodes block for it.
				Thread.sleep(2500);
				
				((UdpTransport)myre.t).swapTargetsWith(target,otherre.t,otherTarget);
				// change the endpoint assignement *BEFORE* starting the partner transport on that endpoint
				addresses.put(target.toString(),otherre);
				
				((UdpTransport)otherre.t).setMyNode(this);
				((UdpTransport)otherre.t).stopDroppingAllPackets();
				
				// Clears every mapping of otherHome, not only otherTarget.
				otherHome.addresses.clear();
				((UdpTransport)myre.t).setMyNode(otherHome);
			}
		}
	}	
		
	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key) throws Exception
	{
		sendToSpecific(packet,target,key,DEFAULT_SEND_TIMEOUT,null,null,null);
	}	
	
	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key, long retryTimeout) throws Exception
	{
		sendToSpecific(packet,target,key,retryTimeout,null,null,null);
	}
	
	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key, long retryTimeout, TransportStatusListener status) throws Exception 
	{
		sendToSpecific(packet,target,key,retryTimeout,status,null,null);
	}	
	
	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key, long retryTimeout, TransportStatusListener status, String[] oobNames, byte[][] oobDatas) throws Exception 
	{
		sendToSpecific(packet,target,key,retryTimeout,status,oobNames,oobDatas,false);
	}	

	/**
	 * Frame layout: key.data, 4-byte payload length, payload, then optionally a boolean
	 * ignoreMain, an int count and count name/bytes pairs. A 4-byte key and a 10-byte payload give
	 * 18 bytes before the out-of-band block. The loop exits only by a successful send or a thrown
	 * exception.
	 */
	public void sendToSpecific(byte[] packet, Node target, NodeLinkConversation key, long retryTimeout, TransportStatusListener status, String[] oobNames, byte[][] oobDatas,boolean rarelyVerifyTransportOkLive) throws Exception 
	{
		boolean ignoreMain = false;
		
		// A null payload needs out-of-band names; the receiver then delivers the out-of-band
		// entries without returning a main packet.
		if (packet == null)
		{
			if (oobNames == null) throw new Exception("Main packet data and out of band data cannot both be null");
			packet = empty;
			ignoreMain = true;
		}

		long started = System.currentTimeMillis();

		int errors = 0;
		
		while (true)
		{
			try
			{
				// The frame and the endpoint lookup are rebuilt on every attempt, so a retry picks
				// up an endpoint remapped in the meantime.
				byte[] ndat = new byte[key.length + 4 + packet.length];		// key : data key
				System.arraycopy(key.data,0,ndat,0,key.length);
				ByteArrayUtils.writeInt(ndat,key.length,packet.length);		// int : length
				System.arraycopy(packet,0,ndat,4+key.length,packet.length);		// data
				
				if (oobNames != null) 
				{
					int oobs = oobNames.length;
					ByteArrayOutputStream oobout = new ByteArrayOutputStream();
					{
						DataUtils.writeBoolean(oobout,ignoreMain);
						DataUtils.writeInt(oobout,oobs);
						for(int i = 0; i < oobNames.length; i++)
						{
							DataUtils.writeStringASCII(oobout,oobNames[i]);
							DataUtils.writeBytes(oobout,oobDatas[i]);						
						}
					}
					byte[] oobdat = oobout.toByteArray();

					byte[] tmp = new byte[ndat.length + oobdat.length];
					System.arraycopy(ndat,0,tmp,0,ndat.length);
					System.arraycopy(oobdat,0,tmp,ndat.length,oobdat.length);

					ndat = tmp;
				}
				
				Endpoint e;
				Transport t;
				// An unmapped target makes re null; the NullPointerException is caught below and
				// retried like a transport failure.
				synchronized(addresses_LOCK)
				{
					ReachableEndpoint re = (ReachableEndpoint) addresses.get(target.toString());
					e = re.e;
					t = re.t;
				}
				
				if (DEBUG_SHOW_ALL_PACKETS) 
				{
					System.out.println(new StringBuffer("[Node] Packet going OUT to ").append(key).append(" from ").append(target)
							.append(" (").append(ndat.length).append(")").toString());
					if (DEBUG_SHOW_ALL_PACKETS_TRACE)
						new Exception("Packet Sent From...").printStackTrace();
				}
					
				t.sendPacketTo(target,e,ndat,rarelyVerifyTransportOkLive);

				if (status != null) status.linkOK();

				errors = 0;
				return;				
			}
			catch (Exception t)
			{
				if (noRetryOnBrokenTransport) 
				{
					throw t;
				}
				
				if (status != null) status.linkDown(t);
						
				// The timeout is checked only from the second failure on, so the first failure
				// always gets one retry: with retryTimeout 0, the first failure sleeps 1 s and
				// retries, and the second throws.
				if (errors > 0 && System.currentTimeMillis()-started > retryTimeout)
				{
					throw t;
				}
				
				// Capped at 100; with the defaults every attempt from 90 on already uses the long
				// wait.
				if (errors < 100) errors++;
				
				try 
				{
					// 90000 / 1000 = 90, so failures 1 to 89 sleep 1000 ms and failures from 90 on
					// sleep MAX_REESTABLISH_WAIT (5000 ms). Interruptions of the sleep are
					// ignored.
					if (errors < REESTABLISH_FAST_UNTIL/1000)
						Thread.sleep(1000); 	// try again fast for the first attempts, otherwise back off
					else
						Thread.sleep(MAX_REESTABLISH_WAIT);
				}
				catch(Exception x) {}
				
				// The first failure clears any earlier contactable deadline. The thrown
				// ContactableMachineUnavailableException carries the last transport failure as its
				// cause.
				if (errors == 1) expectReconnectBy = -1;	
				
				if (expectReconnectBy != -1 && System.currentTimeMillis() > expectReconnectBy) 
				{ 
					new Exception("Trying to close NL").printStackTrace();
					ContactableMachineUnavailableException ex = new ContactableMachineUnavailableException(); 
					ex.initCause(t); 
					throw ex; 
				}
			}
		}
	}
	
	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation key)
	{
		return nextSinglePacketFromSpecific(key,null);
	}
	
	/**
	 * Closing right after the read also drains anything else already queued for this key,
	 * unless another holder still has it open.
	 */
	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation key,NodeOutOfBandListener ooblistener)
	{
		// Packets that arrived before this open were already dropped as orphans unless another
		// holder had the key open.
		setConversationOpen(key);
		byte[] dat = nextPacketFromSpecific(key,ooblistener);
		setConversationClosed(key);
		
		return dat;			
	}	

	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation key, long timeout, long keepopen)
	{
		return nextSinglePacketFromSpecific(key,timeout,keepopen,null);
	}
	
	/**
	 * The open is never closed here. The entry stays with its expiry reset to now + keepopen
	 * (overwrite may shorten an earlier, longer expiry), so later packets go to orphans until
	 * someone closes it.
	 */
	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation key, long timeout, long keepopen, NodeOutOfBandListener ooblistener)
	{
		setConversationOpen(key);
		byte[] dat = nextPacketFromSpecific(key,timeout,ooblistener);
		setConversationExpiryDate(key,System.currentTimeMillis()+keepopen,true);
		
		return dat;
	}	

	public byte[] nextPacketFromSpecific(NodeLinkConversation key) 
	{
		return nextPacketFromSpecific(key, (NodeOutOfBandListener) null);
	}
	
	/**
	 * The failed cast separates plain byte[] items from OutOfBandData. Out-of-band entries go to
	 * the listener in order, and then the main data is returned, unless ignoreMain is set, in
	 * which case the loop waits for the next item. An interrupt returns null.
	 */
	public byte[] nextPacketFromSpecific(NodeLinkConversation key, NodeOutOfBandListener ooblistener) 
	{ 
		try
		{
			while (true)
			{
				Object o = incoming.get(key.OBJKEY);
				
				try
				{
					return (byte[])o;
				}
				catch(ClassCastException e) 
				{ 
					OutOfBandData oob = (OutOfBandData)o;
					
					if (ooblistener != null)
					{
						for(int k = 0; k < oob.names.length; k++)
							ooblistener.outOfBandData(oob.names[k], oob.datas[k]);
					}
					
					if (!oob.ignoreMain)
					{
						return oob.maindata;
					}
				}
			}
		} 
		catch (InterruptedException x) { return null; }
	}
	
	public byte[] nextPacketFromSpecific(NodeLinkConversation key, long timeout)
	{
		return nextPacketFromSpecific(key,timeout,null);
	}
	
	/**
	 * Same as the untimed form, but each queue read waits at most timeout; the wait restarts after
	 * an ignoreMain item. Returns null when the read ends in InterruptedException.
	 */
	public byte[] nextPacketFromSpecific(NodeLinkConversation key, long timeout, NodeOutOfBandListener ooblistener) { 
		try
		{
			while (true)
			{
				Object o = incoming.get(key.OBJKEY,timeout);

				try
				{
					return (byte[])o;
				}
				catch(ClassCastException e) 
				{ 
					OutOfBandData oob = (OutOfBandData)o;
					
					if (ooblistener != null)
					{
						for(int k = 0; k < oob.names.length; k++)
							ooblistener.outOfBandData(oob.names[k], oob.datas[k]);
					}
					
					if (!oob.ignoreMain)
					{
						return oob.maindata;
					}
				}
			}
		} 
		catch (InterruptedException x) { return null; }
	}
	
	/**
	 * The uid is also the key under which other nodes' address maps hold this node.
	 */
	public String toString() { return uid; }

	class ReachableEndpoint
	{
		Endpoint e;
		Transport t;
		
		public ReachableEndpoint(Endpoint e, Transport t)
		{
			this.e = e;
			this.t = t;
		}
	}
	
	/**
	 * A new transport is created for this node via the endpoint and replaces any existing mapping
	 * for node's id.
	 */
	public void setRemoteNodeAddress(Node node, Endpoint e)
	{
		synchronized(addresses_LOCK)
		{
			ReachableEndpoint re = new ReachableEndpoint(e,e.newTransport(this));
			addresses.put(node.toString(),re);
		}
	}
	
	public void setRemoteNodeAddress(Node node, Endpoint e, Transport t)
	{
		synchronized(addresses_LOCK)
		{
			ReachableEndpoint re = new ReachableEndpoint(e,t);
			addresses.put(node.toString(),re);
		}
	}			
	
	/**
	 * The transport is not added to addresses; the caller keeps the returned reference.
	 */
	public Transport acceptIncomingOn(Endpoint e) throws Exception 
	{
		Transport t = e.newTransport(this);
		t.ensureAcceptingOn(e);
		
		return t;
	}
		
	/**
	 * Any parse failure, including a bad length or count, is caught at the bottom and printed, and
	 * the packet is dropped.
	 */
	public void processPacket(byte[] dat, String fromnode)
	{
		try 
		{ 
			// Incoming keys need only OBJKEY and length, so the byte form is not precomputed.
			NodeLinkConversation nlkey = new NodeLinkConversation(ByteArrayUtils.readInt(dat,0),false);
			
			if (DEBUG_SHOW_ALL_PACKETS) 
				System.out.println(new StringBuffer("[Node] Packet IN on ").append(nlkey).
								append(" from ").append(fromnode).append(" (").append(dat.length).append(")").toString());			
			
			int plen = ByteArrayUtils.readInt(dat,nlkey.length);
			// For an 18-byte frame with a 4-byte key, plen must be between 0 and 10.
			if (plen < 0 || plen > dat.length - 4 - nlkey.length)
				throw new Exception("Invalid packet length: "+plen);
			byte[] pdat = new byte[plen];
			System.arraycopy(dat,4+nlkey.length,pdat,0,plen);
			
			int expectedLen = 4+nlkey.length+plen;
			
			OutOfBandData oob = null;
			
			// Bytes past key, length and payload form the out-of-band block; an 18-byte frame with
			// plen 10 has expectedLen 18 and none.
			if (dat.length > expectedLen)
			{
				ByteArrayInputStream oobin;
				oobin = new ByteArrayInputStream(dat,expectedLen,dat.length-expectedLen);
				
				oob = new OutOfBandData();					
				oob.ignoreMain = DataUtils.readBoolean(oobin);
				int count = DataUtils.readInt(oobin);
				// The count is checked against the remaining bytes before the arrays are
				// allocated.
				if (count < 0 || count > oobin.available())
					throw new Exception("Invalid out of band entry count: "+count);
				oob.maindata = pdat;
				oob.names = new String[count];
				oob.datas = new byte[count][];
				for(int i = 0; i < count; i++)
				{
					oob.names[i] = DataUtils.readNStringASCII(oobin,100000);
					oob.datas[i] = DataUtils.readNBytes(oobin,10000000);
				}
			}		
			
			boolean skip = false; String reason = "";
						
			// Because setConversationClosed drains while holding this lock, the lookup cannot run
			// in the middle of a drain.
			synchronized(open_LOCK)
			{
				Conversation conv = (Conversation) open.get(nlkey.OBJKEY);
				
				if (conv == null)
				{
					if (canRespond())
						new OrphanPacketHandler(this,pdat,nlkey,fromnode).start();
					skip = true; reason = "not found";	
				}
				else if (conv.until != Long.MAX_VALUE && conv.until < System.currentTimeMillis())
				{
					if (canRespond())
					{
						new OrphanPacketHandler(this,pdat,nlkey,fromnode).start();
					}
					skip = true; reason = "converstation expired";
				}												
			}
			
			if (!skip) 
			{
				if (oob != null)
				{
					incoming.put(nlkey.OBJKEY,oob);
				}
				else
				{
					incoming.put(nlkey.OBJKEY,pdat);
				}
			}
		}
		catch (Throwable e) { e.printStackTrace(); }
	}	
	
	/**
	 * Runs the listener callback on its own thread, so processPacket does not wait for it. The
	 * listener is read when the thread runs, and its exceptions are swallowed.
	 */
	static class OrphanPacketHandler extends Thread
	{
		byte[] pdat;
		NodeLinkConversation key;
		String fromnode;
		
		final Node owner;
		
		public OrphanPacketHandler(Node node, byte[] pdat, NodeLinkConversation key, String fromnode)
		{
			this.owner = node;
			setName("OrphanPacketHandler");
			this.pdat = pdat;
			this.key = key;
			this.fromnode = fromnode;
		}
		
		public void run()
		{
			try
			{
				if (owner.orphans != null)
					owner.orphans.processOrphanPacket(pdat,key.key,new Node(fromnode),owner);
			}
			catch (Exception e) {}
		}
	}
	
}
