package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.ContinuousByteOutputStream;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.HeadlessByteVisualiserInterface;
import com.syrorio.nodelink.utils.IndentingPrintStream;
import com.syrorio.nodelink.utils.OpenByteArrayOutputStream;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.UnqueuedSemaphore;
import com.syrorio.nodelink.vis.NLInfoFeed;
import com.syrorio.nodelink.vis.NLOptimisationFeed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/** Implements a NodeLink connection (TCP-style reliable byte stream, with
  * simulated streamed IO). NodeLink handles recovery from broken connections,
  * flow control and reliability.
  */
public class
  NodeLink
implements TransportStatusListener,
           NodeOutOfBandListener
{
  public static NLInfoFeed INFO_FEED = null;
  public void
    setOptimisationFeed(
      NLOptimisationFeed feed
      )
  {
    try {
      if(flow != null)
       { bufin.setOptimisationFeed(feed); feed.resetOptimisation(); }
      else
       { feed.receivingFreshData(); }
    }
    catch(Throwable t) { t.printStackTrace(); }
   }
  //How frequently (in ms) we send a keepalive message.
  public static int KEEPALIVE_WRITE_EVERY = 3000;
  /**
  * How frequently we send FYIs when large amounts of data have been sent but are not continuously valid
  */
  public static int FYI_WRITE_EVERY = 500;
  /**
  * How frequently we send RTT echos for flow control
  */
  public static int FLOW_RTT_ECHO_WRITE_EVERY = 750;
  public static final boolean VERBOSE_PACKET_OVERHEAD = false;
  public static final boolean VERBOSE_CONVERSATION = false;
  public static final boolean VERBOSE_WRITE_RESTRICTOR_CHOKING = true;
  public static final boolean VERBOSE_UITHREAD = false;
  public static boolean DISABLE_NAGLE = true;
  public static boolean VERBOSE_POSTFIX_ID = true;
  public static final boolean DUMP_ALL_DATA_TO_BYTE_VISUALISER = false;
  public static boolean VERBOSE_PACKET_SEND_RESEND = false;
  public static boolean VERBOSE_PACKET_SEND_NORMAL = false;
  public static boolean VERBOSE_HOLEY_BIG_BUFFER = false;
  public static boolean VERBOSE_RESEND = false;
  public static boolean VERBOSE_FLOW_RATE = false;
  public static boolean VERBOSE_RTT = false;
  public static boolean VERBOSE_ACKS = false;
  public static boolean VERBOSE_BUFFERS = false;
  public static boolean VERBOSE_KEEPALIVE = false;
  public static boolean VERBOSE_CLOCK_SKEW = false;
  public static boolean VERBOSE_UNACKED_HISTORY = false;
  public static boolean VERBOSE_SOCKETS = false;
  public static boolean VERBOSE_FYI = false;
  public static int PACKET_LOSS_DEBUG_TIME_SECS = 0; public static void setDebugPacketLoss(int secs) { PACKET_LOSS_DEBUG_TIME_SECS = secs; }
  public static boolean PACKET_LOSS_SIMULATE_FAILURE = false;
  
  /** Controls whether the keepalive writer watches for system clock changes. When a change is
  * detected, the next keepalive and FYI are sent immediately.
  */
  public static boolean FIX_SYSTEM_CLOCK_CHANGES = true;

  public static int DEFAULT_MAX_UNACKED_DATA = 2500000;
  
  /**
   * The floor is 512 bytes, and per-write is min(bytes / 5, 100000). For example, 2,500,000 gives
   * 100,000 and 512 gives 102. Only NodeLinks created afterwards pick up these values.
   */
  public static void setMaxUnacknowlegedDataHalf(int bytes) {
    if(bytes < 512) { bytes = 512; }
    DEFAULT_MAX_UNACKED_DATA = bytes;
    DEFAULT_MAX_DATA_PER_WRITE = Math.min(bytes / 5, 100000);
   }

  boolean reconnecting = false;
  public static int DEFAULT_MAX_DATA_PER_WRITE = 200000;
  public static int DEFAULT_BUFFER_SIZE = 2000;
  private static final int PROTOCOL_VERSION = 5;
  public static int DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE = 1250;
  /**
   * These values go on the wire, so both ends must agree on them.
   */
  private static final long FINISHED = -1111111111;
  private static final short RTT_ECHO = 0x5777;
  private static final short ACK_DATA = 0x4444;
  private static final int OK_READY = 50674385;
  public static int DEFAULT_INITIAL_TIMEOUT = 10000;
  public static int DEFAULT_RECONNECT_TIMEOUT = 180000;

  public static int INFINITE_TIMEOUT = 0;
  /**
   * 10^12 ms is about 31.7 years.
   */
  public static long INFINITE_RECONNECT_TIMEOUT = 1000000000000L;
  public static int NEW_CHANNEL_GROUP = -1000000000;

  boolean gracefullyTerminated = false;

  Node me;
  Node target;

  //Used only to avoid two threads writing at the same time
  Object write_LOCK = new Object();

  //Used only to make history access thread-safe
  Object history_LOCK = new Object();
  
  //Conversation and streams
  NodeLinkConversation conversation;
  NodeLinkConversation conversationKeepalive;
  NodeLinkConversation conversationAck;
  NodeLinkConversation conversationResend;

  long timeoutInitial = DEFAULT_INITIAL_TIMEOUT;
  long timeout = DEFAULT_RECONNECT_TIMEOUT;
  int retriesBeforeTimeout = 5;
  int maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;
  int maxUnackedData = DEFAULT_MAX_UNACKED_DATA;
  int bufferSize = DEFAULT_BUFFER_SIZE;
  //How much can potentially be still unACKed 
  int unackedSpace = maxUnackedData;
  /**
   * Field initialisers run in order, so the semaphore is sized from the maxUnackedData set just
   * above.
   */
  private UnqueuedSemaphore writeRestrictor =
    new UnqueuedSemaphore(maxUnackedData);
  /**
   * These counters measure payload bytes only. The 16-byte packet headers are excluded.
   */
  long written = 0; //How much actual data we have written to packets altogether
  long writtenAcked = 0; //This data has been acked already by the remote side
  long writtenValid = 0; //This data is safe (valid) according to remote side
  long historyAcked = 0;
  long received = 0; //How much actual data we have received altogether
  long receivedValid = 0; //How much actual data we have received and validated in sequence altogether
  long lastAck = 0; //How much actual data we have last acknowledged
  //All sent data not yet validated by the remote side is stored here in case it needs to be resent
  LinkedList history = new LinkedList();
  private HoleyBigBuffer bufin;
  private ContinuousByteOutputStream bufout = new ContinuousByteOutputStream(DEFAULT_BUFFER_SIZE);

  /** Controls the NodeLink window by restricting the rate of sending depending on packet loss or RTT */
  private NodeLinkFlowController flow;

  NodeLinkStats stats = new NodeLinkStats();

  /** Returns the stats of this connection */
  public NodeLinkStats getStats()
   { stats.sent = written; stats.received = received; stats.currentTime = System.currentTimeMillis(); return stats; }
  
  private void recreateBuffersFromRemoteSpecification()
   {
    if(VERBOSE_BUFFERS) { System.out.println("Recreating buffers from remote spec [" + DEFAULT_MAX_UNACKED_DATA + "] >>" + DEFAULT_MAX_DATA_PER_WRITE + " <>" + DEFAULT_BUFFER_SIZE); }
    maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;
    maxUnackedData = DEFAULT_MAX_UNACKED_DATA;
    bufferSize = DEFAULT_BUFFER_SIZE;
    // The old input buffer is closed before being replaced. Anything holding the old stream sees
    // it closed.
    try { bufin.setClosed(); } catch(Exception x) { }
    writeRestrictor = null; bufin = null; bufout = null;
    writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
    // The buffers are replaced here, so getInputStream and getOutputStream must be called after
    // construction to get the live streams.
    bufin = new HoleyBigBuffer(this, bufferSize, postfix);
    bufout = new ContinuousByteOutputStream(bufferSize);
   }

  //MAKE SURE THAT ANY AND ALL RESOURCES THAT NEED DEALLOCATING (E.G. THREADS, STREAMS etc) ARE CHECKED AT EACH INFINITELOOP
  //WHICH TRIES TO SEND A PACKET. OTHERWISE MULTIPLE CONNECTIONS CAN GET ORPHANED CAUSING A MEMORY LEAK AND POSSIBLY A DEADLOCK
  //Note also that there is a possibility that stop() will be called twice, hence using "dead" as a boolean
  String postfix = "NL" + ((System.currentTimeMillis() % 1000000L));
  Object dead_LOCK = new Object();
  boolean dead = false;
  boolean amclient = false;

  //Acks and resend requests queued for the AckWriter and ResendWriter threads
  BlockingObjectInputStream acks = new BlockingObjectInputStream();
  BlockingObjectInputStream resends = new BlockingObjectInputStream();
  long clock_skew = 0;
  
  byte[] empty_packet = new byte[8];

  int REMOTE_PROTOCOL_VERSION = PROTOCOL_VERSION;

  /** Creates a NodeLink connection to a node. Information about the connection will be logged to
    * System.out.
    * @param remote the remote node (the server NodeLink must be on this node)
    * @param us the local node
    * @exception Exception if the connection could not be established (EG if the remote node address
    *            is invalid)
    */
  public
    NodeLink(
      Node us,
      Node remote
      )
    throws Exception
   { this(us,remote,false,false); }

  /** Creates a NodeLink connection to a node. Information about the connection will be logged to
    * System.out.
    * @param remote the remote node (the server NodeLink must be on this node)
    * @param us the local node
    * @param flowControlled if true, this connection is flow controlled (good for UDP and less
    *           good for TCP).
    * @param verifyConnection if true, the connection will be tested for UDP packet loss prior to
    *           the NL connection being established
    * @exception Exception if the connection could not be established (EG if the remote node address
    *            is invalid)
    */
  public
    NodeLink(
      Node us,
      Node remote,
      boolean flowControlled,
      boolean verifyConnection
      )
    throws Exception
   { this(us,remote,NEW_CHANNEL_GROUP,DEFAULT_INITIAL_TIMEOUT,DEFAULT_RECONNECT_TIMEOUT,flowControlled,verifyConnection); }

  /** Creates a NodeLink connection to a node. Information about the connection will be logged to
    * System.out.
    * @param remote the remote node (the server NodeLink must be on this node)
    * @param us the local node
    * @param initialTimeout how long in ms to wait for the initial connection to the remote side
    * @param reconnectTimeout how long in ms to try reconnecting after a connection is severed
    * @exception Exception if the connection could not be established (EG if the remote node address
    *            is invalid)
    */
  public
    NodeLink(
      Node us,
      Node remote,
      int initialTimeout,
      long reconnectTimeout
      )
    throws Exception
   { this(us,remote,initialTimeout,reconnectTimeout,false,false); }

  /** Creates a NodeLink connection to a node. Information about the connection will be logged to
    * System.out.
    * @param remote the remote node (the server NodeLink must be on this node)
    * @param us the local node
    * @param initialTimeout how long in ms to wait for the initial connection to the remote side
    * @param reconnectTimeout how long in ms to try reconnecting after a connection is severed
    * @param flowControlled if true, this connection is flow controlled (good for UDP and less
    *           good for TCP).
    * @exception Exception if the connection could not be established (EG if the remote node address
    *            is invalid)
    */
  public
    NodeLink(
      Node us,
      Node remote,
      int initialTimeout,
      long reconnectTimeout,
      boolean flowControlled,
      boolean verifyConnection
      )
    throws Exception
   { this(us,remote,NEW_CHANNEL_GROUP,initialTimeout,reconnectTimeout,flowControlled,verifyConnection); }

  static Object keys_LOCK = new Object();
  /**
   * Session keys start at (ms % 10000) * 1000, at most 9,999,000. Each session uses key, key+1,
   * key+2 and key+3, so the step of 10 keeps consecutive sessions from overlapping.
   */
  static int keys = (int) ((System.currentTimeMillis() % 10000L) * 1000);
  /**
   * Temporary response keys start at (ms % 1000000) * 100 + 9 and also step by 10.
   */
  static int trkeys = (int) ((System.currentTimeMillis() % 1000000L)*100)+9;

  /**
   * Session keys start at a multiple of 1000, step by 10 and wrap to 0, so they always stay
   * multiples of 10. The check after each step keeps them below the int limit of 2147483647.
   */
  private static int nextSessionKey()
   { synchronized(keys_LOCK) { int next = keys; keys += 10; if(keys > 2000000000) { keys = 0; } return next; } }
  private static int nextTempResponseKey()
   { synchronized(keys_LOCK) { int next = trkeys; trkeys += 10; if(trkeys > 2000000000) { trkeys = 0; } return next; } } 

  /** Obtains an arbitrary string representation of the remote address. You should not rely on this
    * to be unique to each connection
    */
  public String
    getHumanReadableTransportSpecificRemoteIdentifier()
    throws Exception
   {
    Transport t = me.getTransportForNode(target);
    return t.getHumanReadableTransportIdentifierFor(target);
   }

  public Node
    getTargetNode()
   { return target; }
  
  public Node
    getMyNode()
   { return me; }

  NodeLink terminateInTandem;

  public void
    terminateInTandem(
      NodeLink nl
      )
   {
    if(nl == null) { return; }
    // Each link points at the other, so whichever dies first stops its partner.
    nl.terminateInTandem = this;

    terminateInTandem = nl;
   }

  public NodeLink
    getNodeLinkToTerminateInTandem()
   { return terminateInTandem; }

  /** Notifies the NodeLink flow control that latency is of high importance (e.g. for
    * interactive connections).
    */
  public void
    setLowLatencyRequired(
      boolean b
      )
   {
    // This does nothing on links that are not flow controlled.
    if(flow != null)
     { flow.setLowLatencyRequired(b); }
   }

  /** Returns the rate of sending on this flow controlled NodeLink in KB per second */
  public double
    getCurrentFlowRateKB()
   {
    // Valid only on flow-controlled links. flow is null otherwise.
    return flow.getRateKbPerSec();
   }

  /** Replaces the transport of this connection with that of another NodeLink to the same
    * target. The other nodelink will be stopped and should have been thrown away.
    */
  public boolean
    replaceTransportWithTransportFrom(
      NodeLink nl,
      InputStream in,
      OutputStream out
      )
   {
    // Orphan handling is detached during the swap and restored on success, on failure and on an
    // IOException.
    me.setOrphanPacketListener(null);
    nl.getMyNode().setOrphanPacketListener(null);
    try {
      System.out.println("[NL UDP Rep] Synchronising...");
      // Both ends must call this together. Each side writes a sync int and then blocks reading the
      // other's.
      DataUtils.writeInt(out,0);
      out.flush();
      DataUtils.readInt(in); //Sync point
      try { Thread.sleep(1000); } catch(Exception x) { }

      boolean success = false;
      try {
        System.out.println("[NL UDP Rep] Replacing transport");
        getMyNode().swapTransportForNode(getTargetNode(), nl.getMyNode(), nl.getTargetNode());
        System.out.println("[NL UDP Rep] Replaced, shutting down old");
        nl.stop();
        stats = nl.stats;
        success = true;
      }
      catch(Exception x)
       { x.printStackTrace(); }

      try { Thread.sleep(1000); } catch(Exception x) { }

      System.out.println("[NL UDP Rep] Resynchronising...");
      DataUtils.writeInt(out,1); out.flush();
      DataUtils.readInt(in); //Sync point
      System.out.println("[NL UDP Rep] Done (" + (success ? "Successful" : "Failed") + ")"); 
      me.setOrphanPacketListener(ORPHANS);
      return success;
    }
    catch(java.io.IOException x) 
     { x.printStackTrace(); me.setOrphanPacketListener(ORPHANS); return false; }
   }

  /** Creates a NodeLink connection to a node. Information about the connection will be logged to
    * System.out.
    * @param remote the remote node (the server NodeLink must be on this node)
    * @param us the local node
    * @param generalGroup the group of conversations to write on (initial communication)
    * @param initialTimeout how long in ms to wait for the initial connection to the remote side
    * @param reconnectTimeout how long in ms to try reconnecting after a connection is severed
    * @exception Exception if the connection could not be established (EG if the remote node address
    *            is invalid)
    */
  public
    NodeLink(
      Node us,
      Node remote,
      int generalGroup,
      int initialTimeout,
      long reconnectTimeout
      )
    throws Exception
   { this(us,remote,generalGroup,initialTimeout,reconnectTimeout,false,false); }

  /** Creates a NodeLink connection to a node. Information about the connection will be logged to
    * System.out.
    * @param remote the remote node (the server NodeLink must be on this node)
    * @param us the local node
    * @param generalGroup the group of conversations to write on (initial communication)
    * @param initialTimeout how long in ms to wait for the initial connection to the remote side
    * @param reconnectTimeout how long in ms to try reconnecting after a connection is severed
    * @param flowControlled if true, this connection is flow controlled (good for UDP and less
    *           good for TCP).
    * @param verifyConnection if true, the connection will be tested for UDP packet loss
    * @exception Exception if the connection could not be established (EG if the remote node address
    *            is invalid)
    */
  public
    NodeLink(
      Node us,
      Node remote,
      int generalGroup,
      int initialTimeout,
      long reconnectTimeout,
      boolean flowControlled,
      boolean verifyConnection
      )
    throws Exception
   {
    if(VERBOSE_POSTFIX_ID) { System.out.println("[NodeLink] new connection " + postfix); }
    us.setNoRetryOnBrokenTransport(false);
    if(flowControlled) { flow = new NodeLinkFlowController(); }
    bufin = new HoleyBigBuffer(this, DEFAULT_BUFFER_SIZE, postfix);
    timeoutInitial = initialTimeout;
    timeout = reconnectTimeout;
    amclient = true;
     
    me = us;
    me.setOrphanPacketListener(ORPHANS);
    NodeLinkConversation tempConversation = new NodeLinkConversation(nextTempResponseKey());
    conversation = tempConversation;
    // Client hello layout: UID string, temporary response key, protocol version, local time. The
    // server reads the time only from version 2 onward.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataUtils.writeString(bout,us.getUID());
    DataUtils.writeInt(bout, tempConversation.key);
    DataUtils.writeInt(bout, PROTOCOL_VERSION);
    DataUtils.writeLong(bout, System.currentTimeMillis());
    us.setConversationOpen(tempConversation);

    NodeLinkConversation GROUP_NEW_CONV = new NodeLinkConversation(generalGroup);
    try { us.sendToSpecific(bout.toByteArray(),remote,GROUP_NEW_CONV,timeoutInitial); }
    catch(Exception x) { try { bufin.setClosed(); } catch(Throwable t) { } try { us.setConversationClosed(tempConversation); } catch(Throwable t) { } throw x; }

    byte[] p = us.nextPacketFromSpecific(tempConversation, timeoutInitial, null);

    if(p == null)
     { try { bufin.setClosed(); } catch(Throwable x) { } try { us.setConversationClosed(tempConversation); } catch(Throwable x) { } throw new Exception("No one is responding"); }

    // An empty reply is treated as protocol version 1, with no clock skew and no buffer or
    // conversation settings.
    if(p.length == 0)
     { REMOTE_PROTOCOL_VERSION = 1; clock_skew = 0; }
    else
     { ByteArrayInputStream bin = new ByteArrayInputStream(p);
       REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);
       setRemoteClock(DataUtils.readLong(bin));
       if(REMOTE_PROTOCOL_VERSION >= 3)
        { DEFAULT_MAX_UNACKED_DATA = DataUtils.readInt(bin);
          DataUtils.readInt(bin); //Old readahead
          DEFAULT_MAX_DATA_PER_WRITE = DataUtils.readInt(bin);
          DEFAULT_BUFFER_SIZE = DataUtils.readInt(bin);
          // This must run before startStreams. PacketWriter and AckReader copy the writeRestrictor
          // reference when they are constructed.
          recreateBuffersFromRemoteSpecification();

          conversation = new NodeLinkConversation(DataUtils.readInt(bin));
          conversationKeepalive = new NodeLinkConversation(DataUtils.readInt(bin));
          conversationAck = new NodeLinkConversation(DataUtils.readInt(bin));
          conversationResend = new NodeLinkConversation(DataUtils.readInt(bin));
          us.setConversationOpen(conversation);
          us.setConversationOpen(conversationKeepalive);
          us.setConversationOpen(conversationAck);
          us.setConversationOpen(conversationResend);
          //Send the ready packet; over flow controlled (UDP) links it is sent several times in case some are lost
          byte[] b = new byte[4];
          ByteArrayUtils.writeInt(b, 0, OK_READY);
          // Over flow-controlled links the ready packet goes out four times, 150 ms apart, so a
          // single loss does not stall the server.
          if(flowControlled)
           { us.sendToSpecific(b,remote,tempConversation,timeoutInitial); Thread.sleep(150);
             us.sendToSpecific(b,remote,tempConversation,timeoutInitial); Thread.sleep(150);
             us.sendToSpecific(b,remote,tempConversation,timeoutInitial); Thread.sleep(150);
             us.sendToSpecific(b,remote,tempConversation,timeoutInitial);
            }
          else
           { us.sendToSpecific(b,remote,tempConversation,timeoutInitial); }
        }
     }
    us.setConversationClosed(tempConversation);

    target = remote;
    
    if(flowControlled && verifyConnection)
     { checkPacketLoss(); }
    
    stats.sessionStarted = System.currentTimeMillis();
    
    startStreams();
   }
  
  private void checkPacketLoss() throws Exception
   {
    System.out.println("[NodeLink] Checking packet loss on UDP connection");
    if(PACKET_LOSS_DEBUG_TIME_SECS != 0) { packet_loss_time = PACKET_LOSS_DEBUG_TIME_SECS*1000; }
    // The defaults are 15000 ms at 10 packets per second, giving 150 packets, one every 100 ms.
    int packet_loss_packets = (packet_loss_time / 1000) * packet_loss_packets_per_sec;
    System.out.println("[NodeLink] Checking packet loss, will run for " + packet_loss_time + "ms, covering " + packet_loss_packets + " packets");
    byte[] dat = new byte[5];
    int packets = packet_loss_packets;
    long total_T = packet_loss_time;
    long packet_T = total_T / packets;
    PacketLossTestThread plt = new PacketLossTestThread(this,packet_loss_packets);
    plt.start();
    for(int i = 0; i < packets; i++)
     { ByteArrayUtils.writeInt(dat,0,i); me.sendToSpecific(dat,target,conversation,1L);
       if(PACKET_LOSS_SIMULATE_FAILURE) { break; }
       try { Thread.sleep(packet_T); } catch(Throwable t) { }
     }
    plt.join();
    // The test fails when fewer than half the packets arrived in sequence. With 150 packets, that
    // is below 75.
    if(plt.received < (packet_loss_packets/2)) { throw new HighPacketLossException("[NodeLink] Too much packet loss in network connection (likely firewall blocking)"); }
   }

  int packet_loss_time = 15000;
  int packet_loss_packets_per_sec = 10;
  
  static class PacketLossTestThread extends Thread
   {
    final NodeLink outer;
    int expected_packets;
    int outOfSeq;
    int missed;
    int received;
    int expected;

    public PacketLossTestThread(NodeLink n, int pkts)
     {
      super();
      outer = n;
      outOfSeq = 0;
      missed = 0;
      received = 0;
      expected = 0;
      expected_packets = pkts;
     }

    public void
      run()
     {
      // The reader listens 3 s longer than the sender sends, so late packets still count.
      long overall = outer.packet_loss_time + 3000;
      long T = System.currentTimeMillis() + overall;

      while(System.currentTimeMillis() < T)
       {
        // Each wait is capped at 4 s, so a missing packet is logged rather than blocking the whole
        // test.
        byte[] dat = outer.me.nextPacketFromSpecific(outer.conversation, Math.min(T - System.currentTimeMillis(),4000L));
        if(dat == null)
         { System.out.println("[NodeLink] MISSING packet on loss test (timed out)"); }
        else if(dat.length != 5)
         { System.out.println("[NodeLink] BAD packet on loss test: len=" + dat.length); continue; }
        else
         {
          int packet = ByteArrayUtils.readInt(dat, 0);
          System.out.println("[NodeLink] loss test packet: " + packet);
          // Only the exact expected packet counts as received. A packet after a gap adds the gap
          // to missed and is not counted itself. For example, expecting 3 and getting 5 adds 2 to
          // missed.
          if(packet < expected)
           { outOfSeq++; }
          else if(packet == expected)
           { received++; }
         else if(packet > expected)
          { missed += (packet - expected); }
          
          expected = packet+1;
         }

        // The test ends early once every packet has arrived in order.
        if(received == expected_packets) { break; }
       }
       
      System.out.println("[NodeLink] Packet loss report:");
      System.out.println("[NodeLink] -- received: " + received + "/" + expected_packets);
      System.out.println("[NodeLink] -- missed: " + missed);
      System.out.println("[NodeLink] -- out of sequence (old): " + outOfSeq);
     }
   }

  /** Creates a NodeLink connection using a node you have set up to be a server. Note that this
    * method waits (blocks) for the other end of the NodeLink to connect. Information about the
    * NodeLink will be logged to System.out.
    * @param us the local node (the server NodeLink must be on this node)
    */
  public
    NodeLink(
      Node us
      )
    throws Exception
   { this(us,false,false); }
   
  /** Creates a NodeLink connection using a node you have set up to be a server. Note that this
    * method waits (blocks) for the other end of the NodeLink to connect. Information about the
    * NodeLink will be logged to System.out.
    * @param us the local node (the server NodeLink must be on this node)
    * @param flowControlled if true, this connection is flow controlled (good for UDP and less
    *           good for TCP).
    */
  public
    NodeLink(
      Node us,
      boolean flowControlled,
      boolean verifyConnection
      )
    throws Exception
   { this(us,NEW_CHANNEL_GROUP,DEFAULT_INITIAL_TIMEOUT,DEFAULT_RECONNECT_TIMEOUT,flowControlled,verifyConnection); }

  /** Creates a NodeLink connection using a node you have set up to be a server. Note that this
    * method waits (blocks) for the other end of the NodeLink to connect. Information about the
    * NodeLink will be logged to System.out.
    * @param us the local node (the server NodeLink must be on this node)
    * @param initialTimeout how long in ms to wait for the initial connection to the remote side
    * @param reconnectTimeout how long in ms to try reconnecting after a connection is severed
    */
  public
    NodeLink(
      Node us,
      int initialTimeout,
      long reconnectTimeout
      )
    throws Exception
   { this(us,initialTimeout,reconnectTimeout,false,false); }

  /** Creates a NodeLink connection using a node you have set up to be a server. Note that this
    * method waits (blocks) for the other end of the NodeLink to connect. Information about the
    * NodeLink will be logged to System.out.
    * @param us the local node (the server NodeLink must be on this node)
    * @param initialTimeout how long in ms to wait for the initial connection to the remote side
    * @param reconnectTimeout how long in ms to try reconnecting after a connection is severed
    * @param flowControlled if true, this connection is flow controlled (good for UDP and less
    *           good for TCP).
    */
  public
    NodeLink(
      Node us,
      int initialTimeout,
      long reconnectTimeout,
      boolean flowControlled,
      boolean verifyConnection
      )
    throws Exception
   { this(us,NEW_CHANNEL_GROUP,initialTimeout,reconnectTimeout,flowControlled,verifyConnection); }

  /** Creates a NodeLink connection using a node you have set up to be a server. Note that this
    * method waits (blocks) for the other end of the NodeLink to connect. Information about the
    * NodeLink will be logged to System.out.
    * @param us the local node (the server NodeLink must be on this node)
    * @param generalGroup the conversation group on which the initial connection request is received
    * @param initialTimeout how long in ms to wait for the initial connection to the remote side
    * @param reconnectTimeout how long in ms to try reconnecting after a connection is severed
    * @param flowControlled if true, this connection is flow controlled (good for UDP and less
    *           good for TCP).
    */
  public
    NodeLink(
      Node us,
      int generalGroup,
      int initialTimeout,
      long reconnectTimeout,
      boolean flowControlled,
      boolean verifyConnection
      )
    throws Exception
   {
    us.setNoRetryOnBrokenTransport(false);
    if(flowControlled)
     { flow = new NodeLinkFlowController();
      }
    bufin = new HoleyBigBuffer(this, DEFAULT_BUFFER_SIZE, postfix);
    timeoutInitial = initialTimeout;
    timeout = reconnectTimeout;
    
    me = us;
    me.setOrphanPacketListener(ORPHANS);
    byte[] p = us.nextSinglePacketFromSpecific(new NodeLinkConversation(generalGroup),timeoutInitial,timeoutInitial + 5000L, null);
    if(VERBOSE_POSTFIX_ID)
     { System.out.println("[NodeLink] new connection " + postfix); }
    if(p == null)
     { try { bufin.setClosed(); } catch(Exception x) { x.printStackTrace(); } throw new Exception("No one is responding"); }
    ByteArrayInputStream bin = new ByteArrayInputStream(p);
    target = new Node(DataUtils.readNString(bin,100000));
    System.out.println("NL Server response target is " + target);
    NodeLinkConversation respondOnConversation = new NodeLinkConversation(DataUtils.readInt(bin));
  
    REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);
    if(REMOTE_PROTOCOL_VERSION >= 2)
     { setRemoteClock(DataUtils.readLong(bin)); }

    conversation = new NodeLinkConversation(nextSessionKey());
    // The keepalive, ack and resend conversations are the session key + 1, + 2 and + 3. The orphan
    // listener relies on the + 1 for keepalive.
    conversationKeepalive = new NodeLinkConversation(conversation.key + 1);
    conversationAck = new NodeLinkConversation(conversation.key + 2);
    conversationResend = new NodeLinkConversation(conversation.key + 3);
    me.setConversationOpen(conversation);
    me.setConversationOpen(conversationKeepalive);
    me.setConversationOpen(conversationAck);
    me.setConversationOpen(conversationResend);

    // Server reply layout: version, time, max unacked, obsolete readahead, max per write, buffer
    // size, then four conversation keys. The client reads these fields in exactly this order.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataUtils.writeInt(bout, PROTOCOL_VERSION);
    DataUtils.writeLong(bout, System.currentTimeMillis());
    DataUtils.writeInt(bout, DEFAULT_MAX_UNACKED_DATA);

    DataUtils.writeInt(bout, -1); //Obsolete readahead opcode
    DataUtils.writeInt(bout, DEFAULT_MAX_DATA_PER_WRITE);
    DataUtils.writeInt(bout, DEFAULT_BUFFER_SIZE);
    
    DataUtils.writeInt(bout, conversation.key);
    DataUtils.writeInt(bout, conversationKeepalive.key);
    DataUtils.writeInt(bout, conversationAck.key);
    DataUtils.writeInt(bout, conversationResend.key);
    
    // The response conversation is opened until 15 s from now.
    me.setConversationOpen(respondOnConversation,15000L + System.currentTimeMillis());
        
    if(flowControlled)
     { me.sendToSpecific(bout.toByteArray(),target,respondOnConversation,timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
       Thread.sleep(150);
       me.sendToSpecific(bout.toByteArray(),target,respondOnConversation,timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
       Thread.sleep(150);
       me.sendToSpecific(bout.toByteArray(),target,respondOnConversation,timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
       Thread.sleep(150);
       me.sendToSpecific(bout.toByteArray(),target,respondOnConversation,timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
      }
     else
      { me.sendToSpecific(bout.toByteArray(),target,respondOnConversation,timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial); }

    //Now await the ready packet from the remote side
    me.nextPacketFromSpecific(respondOnConversation, timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial, null);
    
    me.setConversationClosed(respondOnConversation);

    if(flowControlled && verifyConnection)
     { checkPacketLoss(); }

    stats.sessionStarted = System.currentTimeMillis();

    startStreams();
   }

  private void
    setRemoteClock(
      long theirtime
      )
   {
    // The skew is local minus remote. For example, local 10,000 and remote 9,700 give 300 ms.
    clock_skew = System.currentTimeMillis() - theirtime;
    if(VERBOSE_CLOCK_SKEW)
     { System.out.println("Clock skew is " + (clock_skew) + "ms"); }
   }
   
  private byte[]
    getTimeBytes(
      long t
      )
   {
    byte[] nowdat = new byte[8];
    ByteArrayUtils.writeLong(nowdat,0,t);
    return nowdat;
   }
   
  private String[]
    getStandardOobNames()
   { return getStandardOobNames(null); }
   
  private String[]
    getStandardOobNames(
      String[] oobs
      )
   {
    return oobs;
   }

  private byte[][]
    getStandardOobDatas()
   { return getStandardOobDatas(null); }
   
  private byte[][]
    getStandardOobDatas(
      byte[][] oobs
      )
   {
    return oobs;
   }

  Object ooblisteners_LOCK = new Object();
  ArrayList ooblisteners = new ArrayList();
  public void
    addOutOfBandListener(
      NodelinkOutOfBandListener l
      )
   { synchronized(ooblisteners_LOCK) { ooblisteners.add(l); } }
  public void
    removeOutOfBandListener(
      NodelinkOutOfBandListener l
      )
   { synchronized(ooblisteners_LOCK) { ooblisteners.remove(l); } }
  public void
    outOfBandData(
      String key,
      byte[] data
      )
   {
    synchronized(ooblisteners_LOCK)
     { try {
         // An exception from any listener ends delivery to the remaining listeners for this call.
         for(int i=0;i<ooblisteners.size();i++)
          {
            NodelinkOutOfBandListener listener = (NodelinkOutOfBandListener) ooblisteners.get(i);
            listener.outOfBandData(key,data);
          }
        }
       catch(Exception x) { }
     }
   }
  public void
    sendOutOfBandData_Unecrypted(
      String name,
      byte[] data
      )
   throws Exception
   {
    // Peers below protocol version 2 get no out-of-band data, and the call returns quietly.
    if(REMOTE_PROTOCOL_VERSION < 2)
     { return; }
    InfiniteLoop il = new InfiniteLoop();
    while(!dead)
     { il.LOOP();
       try {
         // Sending is retried until it succeeds or the link dies.
         me.sendToSpecific(null,target,conversation,timeout / retriesBeforeTimeout, this, getStandardOobNames(new String[] {name}), getStandardOobDatas(new byte[][] {data}));
         return;
        }
       catch(Exception x)
        { }
      }
   }

  /** Gets the inputstream for this NodeLink connection. You would typically pass the streams to
    * objects that are capable of handling IO (e.g. String or byte[] methods) and then launch them
    * as threads to read/write data.
    */
  public InputStream
    getInputStream()
   { return bufin; }
   
  /** Gets the outputstream for this NodeLink connection. You would typically pass the streams to
    * objects that are capable of handling IO (e.g. String or byte[] methods) and then launch them
    * as threads to read/write data.
    */
  public OutputStream
    getOutputStream()
   { return bufout; }

  private void
    startStreams()
   {
    pr = new PacketReader(this,postfix);
    pr.setPriority(Thread.MAX_PRIORITY);
    pr.start();
    pw = new PacketWriter(this,postfix);
    pw.setPriority(Thread.MAX_PRIORITY);
    pw.start();
    kr = new KeepaliveReader(this,postfix);
    kr.setPriority(Thread.MAX_PRIORITY);
    kr.start();
    kw = new KeepaliveWriter(this,postfix);
    kw.setPriority(Thread.MAX_PRIORITY);
    kw.start();
    ar = new AckReader(this,postfix);
    ar.setPriority(Thread.MAX_PRIORITY);
    ar.start();
    aw = new AckWriter(this,postfix);
    aw.setPriority(Thread.MAX_PRIORITY);
    aw.start();
    rr = new ResendReader(this,postfix);
    rr.setPriority(Thread.MAX_PRIORITY);
    rr.start();
    rw = new ResendWriter(this,postfix);
    rw.setPriority(Thread.MAX_PRIORITY);
    rw.start();
    rp = new PacketResender(this,postfix);
    rp.setPriority(Thread.MAX_PRIORITY);
    rp.start();
   }

  //Threads that handle tranmitting and receiving data
  PacketWriter pw;
  PacketReader pr;
  KeepaliveReader kr;
  KeepaliveWriter kw;
  AckReader ar;
  AckWriter aw;
  ResendReader rr;
  ResendWriter rw;
  PacketResender rp;
  //The packet resender does either a restart resend (all history data from a requested point)
  //or a patch resend (only the data between a requested start and end, sent as a single packet).

  boolean requestResend = false;

  Object linkstatus_LOCK = new Object();
  boolean linkOK = true;
  long linkLastDown = 0L;
  ArrayList linkListeners = new ArrayList();

  public void
    addLinkStatusListener(
      NodeLinkStatusListener l
      )
   {
    synchronized(linkstatus_LOCK)
     { linkListeners.add(l);
       try {
         // A new listener is told the current state immediately.
         if(dead) { l.linkDead(""); }
         else if(linkOK) { l.linkOK(); }
         else { l.linkDown(new Throwable("")); }
       }
       catch(Throwable t) { }
     }
   }

  public void
    removeLinkStatusListener(
      NodeLinkStatusListener l
      )
   { synchronized(linkstatus_LOCK) { linkListeners.remove(l); } }

  public void
    linkDown(
      Throwable reason
      )
   {
    // Only the transition from OK notifies listeners. Repeated downs are ignored, and nothing is
    // sent once dead.
    synchronized(linkstatus_LOCK)
     { if(linkOK)
        { linkOK = false;
          System.out.println(new Date() + ": " + me + " LINK WENT DOWN (" + reason + ")");
          stats.diedTimes++;
          if(reason != null && !(reason instanceof IOException))
           { reason.printStackTrace(); }
          linkLastDown = System.currentTimeMillis();
          if(!dead)
           { for(int i=0;i<linkListeners.size();i++)
              { NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
                l.linkDown(reason);
               }
            }
        }
     }
   }


  public void
    linkOK()
   {
    synchronized(linkstatus_LOCK)
     { if(!linkOK)
        { linkOK = true;
          System.out.println(new Date() + ": " + me + " LINK OK");
          // This makes PacketReader request a restart on its next pass.
          requestResend = true;
          if(!dead)
           { for(int i=0;i<linkListeners.size();i++)
              { NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i); l.linkOK();
               }
            }
         }
      }
   }
   

  static class KeepaliveReader extends Thread
   {
    final NodeLink outer;

    public
      KeepaliveReader(
        NodeLink n,
        String postfix
        )
     { super(); outer = n; setName("KeepaliveReader-" + postfix); }

    public void
      run()
     {
      InfiniteLoop il = new InfiniteLoop();
      try {
        while(!outer.dead)
         { il.LOOP();
           if(VERBOSE_KEEPALIVE) { System.out.println("Keepalive received"); }
           // Keepalive waits the full reconnect timeout. The other readers wait timeout /
           // retriesBeforeTimeout.
           byte[] p = outer.me.nextPacketFromSpecific(outer.conversationKeepalive, outer.timeout, outer);
           if(p == null)
            { outer.channelDied();
             }
           else
            { if(p.length > 0)
               { try {
                   long status = ByteArrayUtils.readLong(p,0);
                   // FINISHED ends the link as a graceful termination. Any other value is an FYI
                   // status, followed at byte 8 by a time to echo.
                   if(status == FINISHED)
                    { outer.channelDied("The channel was terminated from the remote side",true); }
                   else
                    { long rttEchoTime = ByteArrayUtils.readLong(p,8);
                      // RTT echo layout, 10 bytes: RTT_ECHO short, then the remote side's send
                      // time unchanged.
                      byte[] packet = new byte[10];
                      ByteArrayUtils.writeShort(packet,0,RTT_ECHO);
                      ByteArrayUtils.writeLong(packet,2,rttEchoTime);
                      outer.acks.add(packet);
                      if(VERBOSE_FYI) { System.out.println("[NL Keepalive] FYI received for " + status); }
                      outer.bufin.fyi(status);
                     }
                  }
                 catch(Exception x) { }
                }
             }
           // Any keepalive, including an empty or unparsable one, marks the link OK.
           outer.linkOK();
         }
       }
      catch(Throwable t)
       { t.printStackTrace(); outer.channelDied("KeepaliveReader thread died " + t,true); }
     }
   }
   
  static class KeepaliveWriter extends Thread
   {
    final NodeLink outer;
    byte[] empty;
    public KeepaliveWriter(
      NodeLink n,
      String postfix
      )
     { super(); outer = n; empty = new byte[16]; setName("KeepaliveWriter-" + postfix); }
    public void run()
     {
      // Starting in the past makes the first keepalive go out on the first pass.
      long nextKeepalive = System.currentTimeMillis() - 100;
      InfiniteLoop il = new InfiniteLoop();
      while(!outer.dead)
       { il.LOOP();
         try {
           long notvalidated = (outer.written - outer.writtenValid);
           long T = System.currentTimeMillis();
           if(VERBOSE_KEEPALIVE) { System.out.println("Checking for keepalive (" + T + " > " + nextKeepalive + ")"); }
           // A packet is sent when the keepalive is due. It is also sent when data is unvalidated,
           // no resend is running, and nothing has been written for FYI_WRITE_EVERY ms.
           if((T > nextKeepalive) || ((!outer.amResending) && (notvalidated > 0) && (T > (outer.lastDataWritten + FYI_WRITE_EVERY))))
            { if(VERBOSE_KEEPALIVE) { System.out.println("Keepalive sent"); }
              // An FYI carries the total bytes written. A value of 0 marks a plain keepalive.
              // FINISHED (-1111111111) is reserved for termination.
              if((!outer.amResending) && (notvalidated > 0))
               { if(VERBOSE_FYI) { System.out.println("[NL Keepalive] FYI sent for " + outer.written + " nv=" + notvalidated); }
                 ByteArrayUtils.writeLong(empty,0,outer.written);
                }
              else
               { if(VERBOSE_FYI) { System.out.println("[NL Keepalive] FYI sent for keepalive only (rs=" + outer.amResending + ") nv=" + notvalidated); }
                 ByteArrayUtils.writeLong(empty,0,0L);
                }
              // Bytes 8-15 carry the send time. The remote KeepaliveReader returns it as an
              // RTT_ECHO on the ack conversation.
              ByteArrayUtils.writeLong(empty,8,System.currentTimeMillis());
              outer.me.sendToSpecific(empty, outer.target, outer.conversationKeepalive, outer.timeout, outer, outer.getStandardOobNames(), outer.getStandardOobDatas(), true);
             }
            T = System.currentTimeMillis();
            // The interval is 750 ms with flow control and 3000 ms without.
            if(T > nextKeepalive)
             { if(outer.flow != null) nextKeepalive = T + FLOW_RTT_ECHO_WRITE_EVERY;
               else nextKeepalive = T + KEEPALIVE_WRITE_EVERY;
             }

            if(FIX_SYSTEM_CLOCK_CHANGES)
             { //Detect system clock changes and send the keepalive / FYI straight away
               // After the reschedule above, nextKeepalive is normally within
               // KEEPALIVE_WRITE_EVERY of now. A larger gap, such as a clock stepped back an hour,
               // makes the keepalive go out at once.
               if(Math.abs(T - nextKeepalive) > KEEPALIVE_WRITE_EVERY)
                { nextKeepalive = T; System.out.println("System clock change, sending keepalive now"); }
               // A last-write time in the future means the clock went backwards. Resetting it
               // keeps FYIs from being held back until the old time passes.
               if(T < outer.lastDataWritten)
                { outer.lastDataWritten = T; System.out.println("System clock change, sending FYI now"); }
             }

            Thread.sleep(250);
          }
         catch(Exception x)
          { outer.channelDied(); }
        }
      }
    }


  //Packet resending logic
  Object resendPackets_LOCK = new Object();
  boolean resendPackets = false;
  boolean amResending = false;
  long resendPacketsClock = -1;
  long resendPacketsStart = -1;
  long resendPacketsEnd = -1;
  static class PacketResender extends Thread
   {
    OpenByteArrayOutputStream again;
    final NodeLink outer;
    
    public PacketResender(NodeLink n, String postfix)
     { super(); outer = n; again = new OpenByteArrayOutputStream(); setName("PacketResender-" + postfix); }
    
    public void run()
    {
    try {
        InfiniteLoop il = new InfiniteLoop();
        while(!outer.dead)
         { il.LOOP();
           // The flag is read without the lock. The fields themselves are copied under it just
           // below.
           if(outer.resendPackets)
            { long clock;
              long start;
              long end;
              synchronized(outer.resendPackets_LOCK)
               { outer.amResending = true;
                 outer.resendPackets = false;
                 clock = outer.resendPacketsClock;
                 start = outer.resendPacketsStart;
                 end = outer.resendPacketsEnd;
                }
              // An end of -1 marks a restart request from requestRestart. Any other end is a patch
              // for [start,end).
              if(end == -1) //Resend everything in the history from a point onwards
               { long resendT = System.currentTimeMillis();
                 synchronized(outer.write_LOCK)
                  { synchronized(outer.history_LOCK)
                     { if(VERBOSE_RESEND) { System.out.println("[NL Resender] Resend restart request " + clock + ", data from " + start); }
                       if(VERBOSE_RESEND) { try { ((IndentingPrintStream) System.out).setIndent(true); } catch(Exception x) { } }
                       boolean firstSend = true;
                       boolean sending = false;
                       boolean reset = false;
                       if(firstSend)
                        { long toSleep = Math.min(Math.max(outer.latestRTT / 2, 3000), 100);
                          if(VERBOSE_PACKET_SEND_RESEND) { System.out.println("[NL Resender] sleeping " + toSleep + " to clear buffer before resend from (" + start + ")"); }
                          try { Thread.sleep(toSleep); } catch(Throwable t) { }
                          firstSend = false;
                         }
                       // A newer request arriving mid-resend abandons this pass. The new request
                       // is served on the next loop.
                       for(int i=0;i<outer.history.size();i++)
                        { if(outer.resendPackets) { reset = true; break; } //Ok, a NEWER request has come in!
                          byte[] dat = (byte[]) outer.history.get(i);
                          if(!sending)
                           { long begins = ByteArrayUtils.readLong(dat,0);
                             // Resending starts only at a packet whose offset equals start
                             // exactly. Later packets follow in history order.
                             if(begins == start)
                              { if(VERBOSE_RESEND) { System.out.println("[NL Resender] Found beginning (" + begins + ") OK in history, resending data now..."); }
                                sending = true;
                               }
                           }
                          if(sending)
                           { long T = System.currentTimeMillis();
                             InfiniteLoop il2 = new InfiniteLoop();
                             while(!outer.dead)
                              { il2.LOOP();
                                try {
                                  long flowT = System.currentTimeMillis();
                                  if(outer.flow != null) outer.flow.flowControl(dat.length);
                                  flowT = System.currentTimeMillis() - flowT;
                                  // Resends are paced by half the time flow control held the
                                  // packet, at least 1 ms.
                                  Thread.sleep(Math.max(1,flowT / 2)); //Pace resends in proportion to the flow control delay
                                  long sendDelta = System.currentTimeMillis() - T;
                                  T = System.currentTimeMillis();
                                  // The send time is rewritten on every transmission. This makes
                                  // the echoed RTT and the FYI timer follow this send.
                                  outer.updateTimeInPacket(dat);
                                  if(VERBOSE_PACKET_SEND_RESEND) { System.out.println("[NL Resender] (Re)Sending " + ByteArrayUtils.readLong(dat,0) + " (" + dat.length + " b) (+" + sendDelta + "ms)..."); }
                                  outer.me.sendToSpecific(dat, outer.target, outer.conversation, outer.timeout / outer.retriesBeforeTimeout, outer, outer.getStandardOobNames(), outer.getStandardOobDatas());
                                  break;
                                 }
                                catch(Exception x)
                                 { }
                               }
                             }
                         }
                       if(reset) { if(VERBOSE_RESEND) { System.out.println("[NL Resender] Exiting current resend and resetting"); } }
                       else if(!sending) {
                        // With no packet at start, a writtenValid of start or beyond means the
                        // remote side already holds the data.
                        if(outer.writtenValid == start) { if(VERBOSE_RESEND) { System.out.println("[NL Resender] No data to send (they have received all the data we have ever sent)"); } }
                        else if(outer.writtenValid > start) { if(VERBOSE_RESEND) { System.out.println("[NL Resender] Request for resend when remote side has already ACKed beyond this point (discarding)"); } }
                        else if(VERBOSE_RESEND) { System.out.println("[NL Resender] *** ERROR: Couldn't find beginning of data"); }
                       }
                       else
                        { resendT = System.currentTimeMillis() - resendT;
                          if(VERBOSE_RESEND) { System.out.println("[NL Resender] Resent data, took " + resendT + "ms"); }
                         }
                       if(VERBOSE_RESEND) { try { ((IndentingPrintStream) System.out).setIndent(false); } catch(Exception x) { } }
                      }
                   }
                }
               else //A fast patch resend request
                { synchronized(outer.write_LOCK)
                   { synchronized(outer.history_LOCK)
                      {
                          if(VERBOSE_RESEND) { System.out.println("[NL Resender] Resend patch request " + clock + ", data from " + start + " to " + end + " (history ACKed and discarded beyond " + outer.writtenValid + ")"); }
                          //Collect the requested range from the history into a single packet
                          int i = 0;
                          // The patch is sent as one packet with the same 16-byte header layout as
                          // normal data: start offset, then send time.
                          again.reset();
                          try {
                            DataUtils.writeLong(again, start);
                            long T = System.currentTimeMillis(); if(outer.flow != null) outer.flow.packetSent(T); DataUtils.writeLong(again, T); } catch(IOException x) { x.printStackTrace(); }

                          for(i=0;i<outer.history.size();i++)
                           { byte[] dat = (byte[]) outer.history.get(i);
                             
                             // Each history packet holds its start offset at bytes 0-7, its send
                             // time at 8-15 and data from byte 16. A packet starting at 1000 with
                             // 100 data bytes covers [1000,1100).
                             long hstart = ByteArrayUtils.readLong(dat,0);
                             long hlen = (dat.length - 16);
                             long hend = hstart + hlen;
                             if(hend <= start) { continue; }
                             if(hstart >= end) { break; }

                             // Packets that straddle the requested range are trimmed. For a
                             // request [1050,1200) against a packet [1000,1100), offset is 50, and
                             // the 50 bytes from array index 66 are copied.
                             if(hstart < start)
                              { long offset = start - hstart; //We need to cull
                                if(hend <= end)
                                 { again.write(dat, (int) (16+offset), (int) (hlen-offset)); //Middle fragment
                                  }
                                else if(hend > end)
                                 { long roffset = hend - end; //We need to cull
                                   // This clips both ends. A packet [1000,1300) against a request
                                   // [1050,1200) gives offset 50 and roffset 100, so 150 bytes are
                                   // copied.
                                   again.write(dat, (int) (16+offset), (int) (hlen-offset-roffset)); //Trailing fragment
                                  }
                               }
                             else if(hstart >= start)
                              { if(hend <= end)
                                 { again.write(dat, 16, (int) hlen); //Complete fragment inside request
                                  }
                                else if(hend > end)
                                 { long roffset = hend - end; //We need to cull
                                   // The packet starts inside the request but runs past its end.
                                   // Only hlen - roffset bytes are copied.
                                   again.write(dat, 16, (int) (hlen - roffset)); //Leading fragment
                                  }
                               }
                           }
                          System.out.println("[NL Resender] (Re)Sending Patch " + start + " to " + end + " (actual length sent = " + (again.size() - 24) + " vs " + (end - start) + ")");

                          //The history may no longer hold all of the requested data
                          if((again.size()-24) != (end - start)) { System.out.println("**** NL Resender couldn't get data to resend: [NL Resender] Sending patch " + start + " to " + end + " (actual length sent = " + ( (again.size()-8) ) + " vs " + (end - start) + ")"); }

                          InfiniteLoop il2 = new InfiniteLoop();
                          while(!outer.dead)
                           { il2.LOOP();
                             try {
                               byte[] dat = again.toByteArray();
                               
                               if(outer.flow != null) outer.flow.flowControl(dat.length);
                               outer.updateTimeInPacket(dat);
                               if(VERBOSE_PACKET_SEND_RESEND) { System.out.println("[NL Resender] (Re)Sending patch " + ByteArrayUtils.readLong(dat,0) + " (" + dat.length + " b)..."); }
                               outer.me.sendToSpecific(dat, outer.target, outer.conversation, outer.timeout / outer.retriesBeforeTimeout, outer, outer.getStandardOobNames(), outer.getStandardOobDatas());
                               break;
                              }
                             catch(Exception x)
                              { }
                            }
                      }
                   }
                }
            }
           else { try { Thread.sleep(10); } catch(Exception x) { } }
           // amResending is cleared on every pass, including idle ones, so normal writes resume
           // right after a resend.
           outer.amResending = false;
         }
    } 
    catch(OutOfMemoryError x) { System.out.println("NL out of memory in PResender"); }
   }
 }

  long blockAllSendsUntilAckedBeyond = -1L;

  static class ResendReader extends Thread
   {
    Cache seen;
    LinkedList history;
    final NodeLink outer;
    
    public ResendReader(NodeLink n, String postfix)
     { super(); outer = n; seen = new Cache(500); history = n.history; setName("ResendReader-" + postfix); }
    
    public void run() {
    try {
        InfiniteLoop il = new InfiniteLoop();
        while(!outer.dead)
         { il.LOOP();
           byte[] p = outer.me.nextPacketFromSpecific(outer.conversationResend, outer.timeout / outer.retriesBeforeTimeout, outer);
           if(p != null)
            { outer.linkOK();
              Long clock = new Long(ByteArrayUtils.readLong(p,0));
              long start = ByteArrayUtils.readLong(p,8);
              // Duplicate requests are recognised by clock value against the last 500 seen.
              // Repeating a clock makes the request ignored.
              if(seen.getFromCache(clock) != null)
               { if(VERBOSE_RESEND) { System.out.println("[NL Resend Reader] Disregarding resend request for " + start + " since seen " + clock + " before"); } continue;
               }
              else
               { if(VERBOSE_RESEND) { System.out.println("[NL Resend Reader] Accepting new resend request for " + start + " c=" + clock); }
                 seen.addToCache(clock,clock);
               }
               
              long end = ByteArrayUtils.readLong(p,16);
              long fyiHoleSize = ByteArrayUtils.readLong(p,24);
              // Flow control is told about loss separately when it happens during a resend.
              if(outer.flow != null)
               { if(outer.amResending)
                   { outer.flow.packetLossDuringResendDetected(start,fyiHoleSize); }
                  else
                   { outer.flow.packetLossDetected(start,fyiHoleSize); }
               }
              if(VERBOSE_RESEND) { System.out.println("[NL Resend Reader] Trying to configure new resend for " + start + " (c=" + clock + ")"); }
              // All four fields are written under the lock. This lets PacketResender take a
              // consistent snapshot.
              synchronized(outer.resendPackets_LOCK)
               { outer.resendPacketsClock = clock;
                 outer.resendPacketsEnd = end;
                 outer.resendPacketsStart = start;
                 outer.resendPackets = true;
                }
               if(VERBOSE_RESEND) { System.out.println("[NL Resend Reader] Configured new resend for " + start + " (c=" + clock + ") OK"); }
            }
         }
    } 
    catch(OutOfMemoryError x) { System.out.println("NL out of memory in RReader"); }
   }
 }

  static class ResendWriter extends Thread
   {
    final NodeLink outer;

    public ResendWriter(
      NodeLink n,
      String postfix
      )
     { super();
       outer = n; setName("ResendWriter-" + postfix);
     }

    public void
      run()
     {
      InfiniteLoop il = new InfiniteLoop();
      while(!outer.dead)
       { il.LOOP();
         byte[] pdat = null;
         // An interrupt yields null, and the loop then rechecks dead.
         try { pdat = (byte[]) outer.resends.next(); } catch(InterruptedException | IOException x) { }
         if(pdat != null)
          { InfiniteLoop il2 = new InfiniteLoop();
            while(!outer.dead)
             { il2.LOOP();
               try {
                 outer.me.sendToSpecific(pdat, outer.target, outer.conversationResend, outer.timeout / outer.retriesBeforeTimeout, outer, outer.getStandardOobNames(), outer.getStandardOobDatas());
                 break;
                }
               catch(Exception x)
                { }
              }
           }
        }
     }
   }

  static class AckWriter extends Thread
   {
    final NodeLink outer;

    public AckWriter(
      NodeLink n,
      String postfix
      )
     { super();
       outer = n; setName("AckWriter-" + postfix);
       setPriority(Thread.MAX_PRIORITY);
     }

    public void
      run()
     {
      InfiniteLoop il = new InfiniteLoop();
      while(!outer.dead)
       { byte[] pdat = null;
         try { pdat = (byte[]) outer.acks.next(); } catch(InterruptedException | IOException | IndexOutOfBoundsException x) { }
         if(pdat != null)
          { InfiniteLoop il2 = new InfiniteLoop();
          while(!outer.dead)
           { il2.LOOP();
             try {
               if(VERBOSE_ACKS) { System.out.println("Sending ACK"); }
              // Failed acks are retried every 250 ms until sent or the link is dead.
              outer.me.sendToSpecific(pdat, outer.target, outer.conversationAck, outer.timeout / outer.retriesBeforeTimeout, outer, outer.getStandardOobNames(), outer.getStandardOobDatas());
            }
            catch(Exception x)
             { System.out.println("ACK FAILED! retrying...");
               try { Thread.sleep(250); } catch(Throwable t) { }
               continue;
             }
            break; }
           // After each ack, the writer pauses 20 ms.
           try { Thread.sleep(20); } catch(Throwable t) { }
          }
        }
     }
   }
   
   long latestRTT = 100;
   public long getLatestRTT() { return latestRTT; }
   
   static class AckReader extends Thread
    {
     LinkedList history;
     UnqueuedSemaphore writeRestrictor;
     final NodeLink outer;

     public AckReader(
       NodeLink n,
       String postfix
       )
      { super();
        // This is the restrictor current at construction. A later replacement of
        // outer.writeRestrictor, including the null set in channelDied, does not reach this
        // thread.
        outer = n; history = n.history; writeRestrictor = n.writeRestrictor; setName("AckReader-" + postfix);
        setPriority(Thread.MAX_PRIORITY);
      }

     public void run()
      {
       InfiniteLoop il = new InfiniteLoop();
       while(!outer.dead)
        { byte[] p = outer.me.nextPacketFromSpecific(outer.conversationAck, outer.timeout / outer.retriesBeforeTimeout, outer);
          if(p != null)
           { outer.linkOK();
             short type = ByteArrayUtils.readShort(p,0);
             // Any ack-conversation packet not tagged RTT_ECHO is parsed as an ACK_DATA packet.
             if(type == RTT_ECHO)
              { long mytime = ByteArrayUtils.readLong(p,2);
                long newRTT = System.currentTimeMillis() - mytime;
                if(VERBOSE_RTT) { System.out.println("[NL RTT Echo] RTT=" + outer.latestRTT + " >> " + newRTT + " (side=" + (hashCode()) + ")"); }
                outer.latestRTT = newRTT;
               }
             else
              { long ack = ByteArrayUtils.readLong(p,2);
                long ackHistory = ByteArrayUtils.readLong(p,10);
                long time = ByteArrayUtils.readLong(p,18);
                long rtt = System.currentTimeMillis() - time;
                outer.latestRTT = rtt;
                if(outer.flow != null) outer.flow.ackReceived(time);
                long showRtt = outer.flow != null ? outer.flow.rttMeasured(rtt) : rtt;
                // Only acks beyond writtenAcked release window space, by the difference; older or
                // duplicate acks change nothing. For example, writtenAcked 5000 and ack 7000
                // releases 2000.
                if(ack > outer.writtenAcked)
                 { writeRestrictor.release((int) (ack - outer.writtenAcked)); outer.writtenAcked = ack;
                   // An ackHistory of -1 skips the validation update and history shrinking.
                   if(ackHistory != -1L)
                    {
                      // writtenValid never moves backwards.
                      outer.writtenValid = Math.max(outer.writtenValid, ackHistory);
                      //Shrink history
                      synchronized(outer.history_LOCK)
                       {
                         InfiniteLoop il2 = new InfiniteLoop();
                         while(history.size() > 0)
                          { il2.LOOP();
                            byte[] dat = (byte[]) history.getFirst();
                            long offset = ByteArrayUtils.readLong(dat,0);
                            // History is ordered by offset, so shrinking stops at the first packet
                            // still needed. A packet is kept while offset + length - 8 reaches
                            // ackHistory. For example, offset 1000 with a 116-byte array (16-byte
                            // header plus 100 data bytes) is kept while ackHistory is at most
                            // 1108.
                            if((offset + ((long) dat.length) - 8L) >= ackHistory) { break; }
                            history.removeFirst();
                          }
                         if(VERBOSE_UNACKED_HISTORY) { System.out.println("History shrunk to " + history.size() + " / " + outer.historySizeBytes()); }
                        }

                       if(INFO_FEED != null)
                        {
                          //Update stats
                          long notacked = (outer.maxUnackedData - writeRestrictor.getCurrent());
                          long notvalidated = (outer.written - outer.writtenValid);
                          INFO_FEED.updateBytesWrittenButUnacked(notacked);
                          INFO_FEED.updateBytesWrittenButNotContinuouslyValid(notacked - notvalidated);
                          INFO_FEED.updateRTT(showRtt);
                          INFO_FEED.updateHoleyBufferSize(Double.NaN);
                          INFO_FEED.updateFlowRate(Double.NaN);
                          INFO_FEED.addMarker(Double.NaN);
                          if(outer.flow != null)
                           { INFO_FEED.updateLatencyIncreases(outer.flow.nlinfoGetLatencyIncreases());
                             INFO_FEED.updateLatencyDecreases(outer.flow.nlinfoGetLatencyDecreases()); }
                        }
                     }
                  }
              }
           }
         }
      }
    }
    
   static class PacketReader extends Thread
    {
     /**
      * This is a separate counter per PacketReader, starting at 10,000,000,000,000. The resend
      * reader discards any request whose clock it has already seen.
      */
     long restart_clock = (10L * 1000L) * 1000L * 1000L;
     LinkedList history;
     final NodeLink outer;
     
     public PacketReader(
       NodeLink n,
       String postfix
       )
      { super();
        outer = n; history = n.history; setName("PacketReader-" + postfix);
      }
    
     public void
       run()
      {
       while(!outer.dead)
        { byte[] p = outer.me.nextPacketFromSpecific(outer.conversation, outer.timeout / outer.retriesBeforeTimeout, outer);

          boolean doResend;
          synchronized(outer.linkstatus_LOCK)
           { doResend = outer.requestResend;
             outer.requestResend = false;
            }
          // requestResend is set by linkOK when the link comes back. It is consumed once here and
          // asks for a restart from everything received so far.
          if(doResend) //The link has just come back up, so ask for a resend in case the end of the data was lost
           { outer.requestRestart("New link, requesting resend in case all data was sent but we are missing end of data", restart_clock++, outer.received, 0L); }

          try {
            if(p != null)
             { outer.linkOK();
               long begins = ByteArrayUtils.readLong(p,0);
               long time = ByteArrayUtils.readLong(p,8);

               // Data begins after the 16-byte header of offset and send time.
               byte[] dat = new byte[p.length-16];
               System.arraycopy(p,16,dat,0,dat.length);
               // addData returns how far the received data is contiguous. That value is
               // acknowledged as receivedValid.
               long ackValid = outer.bufin.addData(dat,begins);
               if(INFO_FEED != null)
                {
                  INFO_FEED.updateBytesWrittenButUnacked(Double.NaN);
                  INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Double.NaN);
                  INFO_FEED.updateRTT(Double.NaN);
                  INFO_FEED.updateHoleyBufferSize(outer.bufin.getSize());
                  INFO_FEED.updateFlowRate(Double.NaN);
                  INFO_FEED.addMarker(Double.NaN);
                  if(outer.flow != null)
                   { INFO_FEED.updateLatencyIncreases(outer.flow.nlinfoGetLatencyIncreases());
                     INFO_FEED.updateLatencyDecreases(outer.flow.nlinfoGetLatencyDecreases()); }
                }
 
               // received only moves forward. An old or duplicate packet cannot lower it.
               outer.received = Math.max(outer.received, begins + dat.length);
               outer.receivedValid = Math.max(outer.receivedValid, ackValid);

               //Acknowledge what we have received
                { byte[] ack = new byte[26];
                  // Ack layout, 26 bytes: type short, received, receivedValid, and the echoed send
                  // time used for RTT.
                  ByteArrayUtils.writeShort(ack,0,ACK_DATA);
                  ByteArrayUtils.writeLong(ack,2,outer.received);
                  ByteArrayUtils.writeLong(ack,10,outer.receivedValid);
                  ByteArrayUtils.writeLong(ack,18,time);
                  if(VERBOSE_ACKS) { System.out.println("[NL Packet Reader] Sending ACK for recv=" + outer.received + " / valid=" + outer.receivedValid); }
                  // Acks are cumulative, so only the newest one needs to wait in the queue.
                  // Clearing the queue also drops any RTT echo still waiting in it.
                  if(outer.acks.size() > 0) { outer.acks.clear(); }
                  outer.acks.add(ack);
                  outer.lastAck = outer.received;
                }
             }
          }
          catch(ArrayIndexOutOfBoundsException x) { System.out.println("[NL Packet Reader] Bad NL packet: " + x); }
         }
      }
    }
  
  Object clock_LOCK = new Object();
  long restart_clock = 1000000000000L;

  //Stuff we say to the thread that resends to the remote side
  void
    requestRestart(
      String reason,
      long clock,
      long fromHere,
      long fyiHoleSize
      )
   {
    // Restart request layout, 32 bytes: clock, from offset, -1 as end, hole size. ResendReader
    // reads these same offsets.
    byte[] from = new byte[32];
    ByteArrayUtils.writeLong(from,0,clock);
    ByteArrayUtils.writeLong(from,8,fromHere);
    ByteArrayUtils.writeLong(from,16,-1L);
    ByteArrayUtils.writeLong(from,24,fyiHoleSize);
    if(VERBOSE_RESEND) { System.out.println("[NL Resend Writer] Requesting restart from " + fromHere + " c=" + clock); }
    resends.add(from);
   }
  void
    requestHolePatch(
      long clock,
      long start,
      long end
      )
   {
    // Bytes 24-31 stay zero, so a patch request reports a hole size of 0.
    byte[] from = new byte[32];
    ByteArrayUtils.writeLong(from,0,clock);
    ByteArrayUtils.writeLong(from,8,start);
    ByteArrayUtils.writeLong(from,16,end);
    resends.add(from);
   }
  
  long lastDataWritten = System.currentTimeMillis();
  
  HeadlessByteVisualiserInterface hbv;
  
  private void
    updateTimeInPacket(
      byte[] tagged
      )
   {
    // The KeepaliveWriter uses this time to decide when an FYI is due.
    lastDataWritten = System.currentTimeMillis();
    long time = System.currentTimeMillis();
    if(flow != null) flow.packetSent(time);
    ByteArrayUtils.writeLong(tagged,8,time);
   }
  
  private void writeDataPacket(byte[] p, boolean mustAcquire) throws InterruptedException
   {
    boolean wasBlocked = false;
    // Normal writes wait in 20 ms steps while a resend is running. After waiting, they pause a
    // further 150 ms before sending.
    while(true)
    { if(!amResending)
       { if(wasBlocked && VERBOSE_RESEND) { System.out.println("[NL Normal] Resend completed, resuming data writes"); }
         if(wasBlocked) { Thread.sleep(150); }
         long t = System.currentTimeMillis();
         // A true result from acquire is treated as the write having been held back. That result
         // is reported to flow control and logged when it took more than 20 ms.
         if(mustAcquire)
          { if(writeRestrictor.acquire(p.length,false))
              { if(flow != null) flow.writeWasRestricted();
                t = System.currentTimeMillis() - t;
                if(t > 20)
                 { System.out.println("[NL Write] choked for " + t + "ms "); }
               }
           }
         byte[] tagged = new byte[p.length + 16];
         System.arraycopy(p,0,tagged,16,p.length);
         // The offset is the count of payload bytes written before this packet, excluding headers.
         // written grows only after the send and the history append below.
         ByteArrayUtils.writeLong(tagged,0,written);
         // write_LOCK is shared with PacketResender, so a resend never interleaves with a normal
         // data packet.
         synchronized(write_LOCK)
          { InfiniteLoop il2 = new InfiniteLoop();
            while(!dead)
             { il2.LOOP();
               // A send failure calls channelDied, which sets dead and ends this loop. The packet
               // is still appended to history and counted in written.
               try {
                 if(flow != null) flow.flowControl(tagged.length);
                 updateTimeInPacket(tagged);
                 if(VERBOSE_PACKET_SEND_NORMAL) { System.out.println("[NL Normal] Sending " + ByteArrayUtils.readLong(tagged,0) + " (" + tagged.length + " b)..."); }
                 me.sendToSpecific(tagged, target, conversation, timeout / retriesBeforeTimeout, this, getStandardOobNames(), getStandardOobDatas());
                 if(INFO_FEED != null)
                  {
                    long notacked = (maxUnackedData - writeRestrictor.getCurrent());
                    long notvalidated = (written - writtenValid);
                    INFO_FEED.updateBytesWrittenButUnacked(notacked);
                    INFO_FEED.updateBytesWrittenButNotContinuouslyValid(notvalidated - notacked);
                    INFO_FEED.updateRTT(Double.NaN);
                    INFO_FEED.updateHoleyBufferSize(Double.NaN);
                    if(flow != null)
                     { INFO_FEED.updateFlowRate(flow.getRateKbPerSec()); }
                    else
                     { INFO_FEED.updateFlowRate(0.0); }
                    INFO_FEED.addMarker(Double.NaN);
                    if(flow != null)
                     { INFO_FEED.updateLatencyIncreases(flow.nlinfoGetLatencyIncreases());
                       INFO_FEED.updateLatencyDecreases(flow.nlinfoGetLatencyDecreases()); }
                  }
                 break;
               }
              catch(Exception x)
               { x.printStackTrace(); channelDied(); }
            }
           // The history is appended in write order. Both the history shrink and the resender's
           // search from a start offset depend on this.
           synchronized(history_LOCK)
            { history.add(tagged);
              if(VERBOSE_UNACKED_HISTORY) { System.out.println("History grew to " + history.size() + " / " + historySizeBytes()); }
             }
           written += p.length;
           return;
          }
       }
       if(!wasBlocked && VERBOSE_RESEND) { System.out.println("[NL Normal] Blocking until resend has finished"); }
       wasBlocked = true;
       Thread.sleep(20);
     }
   }

  static class PacketWriter extends Thread
   {
    UnqueuedSemaphore writeRestrictor;
    final NodeLink outer;

    public
      PacketWriter(
        NodeLink n,
        String postfix
        )
     { super();
       // This cached reference is the same object AckReader releases into. Both threads are built
       // in startStreams, after any buffer recreation.
       outer = n; writeRestrictor = n.writeRestrictor; setName("PacketWriter-" + postfix);
     }

    public void
      run()
     {
      InfiniteLoop il = new InfiniteLoop();
      while(!outer.dead)
       { il.LOOP();
         try {
           byte[] p;
           // Flow-controlled packets carry at most 1250 data bytes, or less if flow control allows
           // less.
           if(outer.flow != null) { p = outer.bufout.fetchBytes(Math.min(DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE, outer.flow.getMaxDataPerWrite())); }
           else { p = outer.bufout.fetchBytes(outer.maxDataPerWrite); }
           
           if(InfiniteLoop.BROKEN)
            { System.out.println("DELETEME - p " + p);
              System.out.println("DELETEME - plen " + p.length);
              System.out.println("DELETEME - bufout " + outer.bufout);
             }
           
           outer.writeDataPacket(p, true);
         }
        catch(Exception x)
         { }
       }
    }
  }

  public boolean wasGracefullyTerminated()
   { return gracefullyTerminated; }

  private void channelDied()
   { channelDied("The channel died and could not reconnect in the allotted time", false); }
   
  private void
    channelDied(
      String msg,
      boolean terminatedGracefully
      )
   {
    // dead is set once under dead_LOCK. A second call, for example stop() after a remote FINISHED,
    // returns here.
    synchronized(dead_LOCK) { if(dead) { return; } dead = true; }
    gracefullyTerminated = terminatedGracefully;
    try {
      byte[] dat = new byte[8];
      ByteArrayUtils.writeLong(dat,0,FINISHED);
      // This tells the remote side the link was finished. It is a single attempt with a 1 ms
      // timeout, and failures are ignored.
      me.sendToSpecific(dat, target, conversationKeepalive, 1, this, getStandardOobNames(), getStandardOobDatas());
    } catch(Throwable t) { }
    // Closing both buffers with the message passes it to any thread blocked reading or writing
    // them.
    bufin.setClosed(new IOException(msg));
    bufout.setClosed(new IOException(msg));
    // PacketResender is not interrupted. It leaves on its next check of dead, within about 10 ms
    // when idle.
    try { pr.interrupt(); } catch(Throwable t) { }
    try { pw.interrupt(); } catch(Throwable t) { }
    try { kw.interrupt(); } catch(Throwable t) { }
    try { kr.interrupt(); } catch(Throwable t) { }
    try { ar.interrupt(); } catch(Throwable t) { }
    try { aw.interrupt(); } catch(Throwable t) { }
    try { rr.interrupt(); } catch(Throwable t) { }
    try { rw.interrupt(); } catch(Throwable t) { }
    try { history = new LinkedList(); writeRestrictor = null; } catch(Throwable t) { }
    me.setConversationClosed(conversation);
    me.setConversationClosed(conversationKeepalive);
    me.setConversationClosed(conversationAck);
    me.setConversationClosed(conversationResend);
    System.out.println("[NodeLink] Channel (" + postfix + ") " + me + "/" + target + " (" + conversation.key + ") died (" + (me.isSingleUse() ? "terminating node" : "ignoring node") + ") - " + msg);
    new ConnectionTrace("[NodeLink] Channel (" + postfix + ") " + me + "/" + target + " (" + conversation.key + ") died").printStackTrace(System.out);
    synchronized(linkstatus_LOCK)
     { for(int i=0;i<linkListeners.size();i++)
        { NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i); try { if(terminateInTandem != null) { terminateInTandem.stop(); } } catch(Exception x) { } l.linkDead(msg); } }
    // For single-use nodes, transports are shut down from a separate thread 6 s later, so this
    // method returns without waiting.
    if(me.isSingleUse())
     { new ShutdownSoonThread(this,me).start(); }
   }
   
  static class ShutdownSoonThread extends Thread
   {
    Node node;
    final NodeLink outer;

    public ShutdownSoonThread(NodeLink n, Node node)
     { super(); outer = n; this.node = node; }
    
    public void run()
     { try { Thread.sleep(6000); } catch(Exception x) { } node.shutdownTransports(); }
   }

  //Debug or tuning method to monitor behavioural characteristics during running
  private int
    historySizeBytes()
   {
    synchronized(history_LOCK)
     { int n = 0; for(int i=0;i<history.size();i++) { n += (((byte[]) history.get(i)).length - 8); }
       return n;
      }
   }

  public boolean isAlive()
   { return !dead; }

  /** Terminates the NodeLink, stopping threads and communicating with remote side */
  public void
    stop()
   { channelDied("The channel was terminated from this side",true); }

  /** Returns an arbitrary String representation of this connection */
  public String
    toString()
   {
    if(amclient)
     { return "NodeLink (" + me + "->-" + target + " / " + (conversation) + ")"; }
    else
     { return "NodeLink (" + me + "-<-" + target + " / " + (conversation) + ")"; }
   }

  static class NodeLinkOrphanPacketListener
  implements OrphanPacketListener
  {
    public void
      processOrphanPacket(
        byte[] pdat,
        int conv,
        Node fromNode,
        Node receivedBy
        )
     {
      NodeLinkConversation conversation = new NodeLinkConversation(conv);
      // Session keys are always multiples of 10, and the keepalive key is session key + 1. So key
      // % 10 == 1 marks a keepalive conversation; for example, session 3450000 has keepalive
      // 3450001.
      if((conversation.key % 10) == 1) //Keepalive conversation of a link that no longer exists
       { System.out.println("Responding to orhpaned conversation " + fromNode + " (" + conversation.OBJKEY + ") with FINISHED");
         byte[] dat = new byte[8];
         ByteArrayUtils.writeLong(dat,0,FINISHED);
         try {
           receivedBy.sendToSpecific(dat, fromNode, conversation, 1L);
         }
         catch(Exception x)
          { }
       }
     }
    
    public long getMaxRegularityInMs()
     { return 1000; }
   }

  static { System.setProperty("networkaddress.cache.negative.ttl", "0"); System.setProperty("networkaddress.cache.ttl", "5"); SafeClock.currentTimeMillis(); }
  private static final OrphanPacketListener ORPHANS = new NodeLinkOrphanPacketListener();

  /** Returns an estimate of the unsent data in the output buffer in bytes */
  public int estimatedBufferSize()
   { return bufout.size(); }
   
   /** Waits up to timeoutMS for the output buffer to be cleared.
     */
  public void flushAllBuffers(
    int timeoutMS
    ) throws InterruptedException
   {
    // This waits at most timeoutMS and does not report whether the buffer actually emptied.
    bufout.waitUntilCleared(timeoutMS);
   }
}
