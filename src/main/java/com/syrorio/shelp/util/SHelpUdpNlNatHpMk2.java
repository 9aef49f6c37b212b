/*
 * Sets up a UDP NodeLink between two peers that already share a central message channel, which is
 * wrapped in a ProtectiveDrain over the given streams. The link is either direct, by NAT hole
 * punching, or relayed through a UDP server. Both public entry points call doBreakthroughUDP. It
 * asks the server at host:http_port for this machine's public address, trades that address with
 * the peer over the central channel, and then calls breakthroughDirectNlUDP or
 * breakthroughProxiedNlUDP. Each side must run the same sequence of writeMessage/readMessage
 * calls, because every exchange reads the peer's matching message. Any failure becomes a null
 * result, and the central channel is then finished with finishWithProtectiveDrain.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.OrphanPacketListener;
import com.syrorio.nodelink.udp.UdpEndpoint;
import com.syrorio.nodelink.udp.UdpTransport;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;
import com.syrorio.utils.message.ProtectiveDrain;
import com.syrorio.utils.message.ProtectiveDrainNowInstruction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;

import utils.stream.IpQuery;
import utils.udp.bidirectional.StatelessUDPListener;
import utils.udp.bidirectional.UDPClient;

public class SHelpUdpNlNatHpMk2 {

    private static final boolean RESPOND_ONLY_TO_FIRST_INCOMING = false;

    private static final boolean CREATE_CLIENT_TARGET_NODE_WITH_HUMAN_KEY = false;
    
    /**
     * Message type codes for the central-channel exchanges. Replies are read in the order they are
     * sent, and of these codes only MSG_NL_FAILED is tested by type, in the NodeLink status
     * exchanges.
     */
    private static final int MSG_MY_WAN = 100;
    private static final int MSG_MY_LAN = 200;
    private static final int MSG_RAND = 300;
    private static final int MSG_TALK_SYNC = 400;
    private static final int MSG_AUTH = 500;
    private static final int MSG_FID = 600;
    private static final int MSG_NL_FAILED = 700;
    private static final int MSG_NL_OK = 800;

    /**
     * When true, the direct attempt without a port scan is made even if port rewriting was
     * detected or the server sits on a WAN address (see the condition in doBreakthroughUDP).
     */
    private static final boolean ACCEPT_2x_UNIDIRECTIONAL_UDP = false;

    /**
     * Attempt to establish AEM compatible UDP connection, using the UDP server
     */
    public static NodeLink establishProxiedUDP(final SHelpUdpNlNatHPFwdInterface fwdclient, final String host, final int http_port, final InputStream in, final OutputStream out) {
        // Null streams return before a ProtectiveDrain exists, so nothing is written to the peer
        // and no drain runs.
        if (in == null || out == null) {
            System.out.println("[NAT-HP] Central communications streams are null");
            return null;
        }
        final ProtectiveDrain pd = new ProtectiveDrain(in, out);
        NodeLink nl = null;
        try {
            // direct=false makes doBreakthroughUDP skip the direct attempt and go to the
            // server-proxied path.
            nl = doBreakthroughUDP(fwdclient, host, http_port, pd, false, false);
        } catch (final ProtectiveDrainNowInstruction t) {
            System.out.println("[NAT-HP] Remote side failed, entering recovery protocol");
        }
        catch (final Throwable t) {
            System.out.println("[NAT-HP] Local side failed (" + t + "), entering recovery protocol");
            t.printStackTrace();
        }
        finally {
            try {
                if (nl == null) {
                    System.out.println("[NAT-HP] No UDP connection established, draining");
                }
                // This runs on success as well, so the central exchange is always closed through
                // the drain; an IOException from it is only logged, and nl is still returned.
                pd.finishWithProtectiveDrain();
                if (nl == null) {
                    System.out.println("[NAT-HP] Drain complete");
                }
            } catch (final IOException x) {
                System.out.println("[NAT-HP] Unexpected failure in protective drain");
                x.printStackTrace();
            }
        }
        return nl;
    }

    public static NodeLink establishDirectUDP(final SHelpUdpNlNatHPFwdInterface fwdclient, final String host, final int http_port, final InputStream in, final OutputStream out, final boolean allowPortScan) {
        if (in == null || out == null) {
            System.out.println("[NAT-HP] Failed to establish UDP - central communications streams are null");
            return null;
        }
        System.out.println("[NAT-HP] Will try to establish Direct UDP");
        final ProtectiveDrain pd = new ProtectiveDrain(in, out);
        NodeLink nl = null;
        try {
            // direct=true allows only the direct path, because the proxied branch in
            // doBreakthroughUDP requires !direct; if no direct attempt is made, the result is
            // null.
            nl = doBreakthroughUDP(fwdclient, host, http_port, pd, true, allowPortScan);
        } catch (final ProtectiveDrainNowInstruction t) {
            System.out.println("[NAT-HP] Remote side failed, entering recovery protocol");
        }
        catch (final Throwable t) {
            System.out.println("[NAT-HP] Local side failed (" + t + "), entering recovery protocol");
            t.printStackTrace();
        }
        finally {
            try {
                if (nl == null) {
                    System.out.println("[NAT-HP] No UDP connection established, draining");
                }
                pd.finishWithProtectiveDrain();
                if (nl == null) {
                    System.out.println("[NAT-HP] Drain complete");
                }
            } catch (final IOException x) {
                System.out.println("[NAT-HP] Unexpected failure in protective drain");
                x.printStackTrace();
            }
        }
        return nl;
    }

    private static NodeLink doBreakthroughUDP(final SHelpUdpNlNatHPFwdInterface fwdclient, final String host, final int http_port, final ProtectiveDrain pd, final boolean direct, final boolean allowDirectPortScan) throws ProtectiveDrainNowInstruction, Exception {
        // Both debug flags return before any socket is opened or any central-channel message is
        // written.
        if (CentralDebugging.NL_FORCE_HTTP_ONLY) {
            System.out.println("[NAT-HP] Forcing HTTP so NOT allowing any UDP connections");
            return null;
        }
        if (CentralDebugging.NL_FORCE_HTTPS_IF_POSSIBLE) {
            System.out.println("[NAT-HP] Forcing HTTPS so NOT allowing any UDP connections");
            return null;
        }
        NodeLink nl = null;
        System.out.println("[NAT-HP] Opening UDP client to " + host + ":" + http_port);
        final StatelessUDPListener servListener = new StatelessUDPListener();
        // The server port is used here as a UDP port; the same host and port are reused later as
        // the relay endpoint for the proxied path.
        final UDPClient servClient = new UDPClient(host, http_port, servListener);
        System.out.println("[NAT-HP] Querying for self");
        // Message type 2001000 asks the server for this client's public address; the reply carries
        // the IP at index 0 and the port at index 1.
        final Message m = new Message(2001000);
        servClient.send(MessageUtils.messageToBytes(m));
        // Up to 25 waits of 200 ms with a resend after each, about 5 s and 26 sends in all; the
        // loop ends early once a reply is stored.
        for (int i = 0; i < 25 && !servListener.hasData(); i++) {
            try {
                Thread.sleep(200);
            } catch (final Exception x) {
            }
            servClient.send(MessageUtils.messageToBytes(m));
        }
        boolean noPortRewriting = false;
        boolean serverIpMatchesWanIp = false;
        if (servListener.hasData()) {
            System.out.println("[NAT-HP] got self");
            final Message ret = MessageUtils.bytesToMessage(servListener.getAndClearData());
            String wanip = (String) ret.get(0);
            final int wanport = ret.getAsInt(1);
            final InetAddress lanip = IpQuery.getOneLanIP(); // null when this machine has no LAN address
            // A 127.x answer means the server saw this machine over loopback, so the peer would
            // get an address it cannot reach.
            if (wanip.startsWith("127.") && lanip != null) {
                wanip = lanip.getHostAddress(); // in case where the UDP server responds with 127.0.0.1 - we must always respond with actual IP
            }
            System.out.println("[NAT-HP] wan is " + wanip + ":" + wanport);
            // Equal ports mean no NAT changed the source port: local 40000 reported as 40000 gives
            // true, while 40000 reported as 61234 gives false.
            final boolean localNoPortRewriting = wanport == servClient.getLocalPort();
            Message wan = new Message(MSG_MY_WAN);
            wan.append(wanip);
            wan.append(wanport);
            wan.append(localNoPortRewriting);
            // The peer's reply has the same layout, which is IP, port and the no-rewrite flag, and
            // is read into remip, remport and remoteNoPortRewriting.
            pd.writeMessage(wan);
            wan = pd.readMessage();
            String remip = wan.getAsString(0);
            int remport = wan.getAsInt(1);
            final boolean remoteNoPortRewriting = wan.getAsBoolean(2);
            // noPortRewriting is set only if neither side's port was changed.
            if (localNoPortRewriting && remoteNoPortRewriting) {
                System.out.println("[NAT-HP] no port rewriting detected");
                noPortRewriting = true;
            } else {
                System.out.println("[NAT-HP] port rewriting detected (local=" + !localNoPortRewriting + ") (remote=" + !remoteNoPortRewriting + ")");
            }
            // check whether the server sits on one of the WAN addresses
            try {
                // Any failure to resolve or compare leaves serverIpMatchesWanIp false.
                final String serverIP = InetAddress.getByName(host).getHostAddress();
                if (serverIP.equals(wanip) || serverIP.equals(remip)) {
                    System.out.println("[NAT-HP] server matches one or more WANs");
                    serverIpMatchesWanIp = true;

                } else {
                    System.out.println("[NAT-HP] server does not match WANs");
                }
            } catch (final Throwable t) {
            }
            // An empty IP is what a peer sends when its own self query failed (see the end of this
            // method); the exception is caught by the entry point, which drains the channel.
            if (remip.length() == 0) { //no way this will work
                System.out.println("[NAT-HP] remote is unable to get self, cancelling");
                servClient.die();
                throw new Exception("[NAT-HP] remote side is unable to get self");
            }
            // With direct UDP disabled, a direct call falls through and returns null, while a
            // proxied call still reaches the relay branch.
            if (CentralDebugging.DISABLE_CONNECTION_UDP) {
                System.out.println("[NAT-HP] UDP Direct connections disabled");
            } else {
                // Read before dieButLeaveSocket so the same local port is used for the direct
                // attempt.
                final int locport = servClient.getLocalPort();
                System.out.println("[NAT-HP] remote is " + remip + ":" + remport);
                if (direct) {
                    boolean sameLAN = false;
                    // Equal public addresses mean both peers are behind one router. Each side
                    // compares its own address with the other's, so both sides enter this branch
                    // together and the MSG_MY_LAN exchange stays paired.
                    if (remip.equalsIgnoreCase(wanip)) { //appear to be behind same router
                        // so revise to the LAN address and exchange again
                        if (lanip != null) wanip = lanip.getHostAddress();
                        // On the shared LAN no NAT sits between the peers, so the socket's local
                        // port is sent instead of the public one.
                        final int wanport1 = servClient.getLocalPort();
                        System.out.println("[NAT-HP] wan snap, providing revised " + wanip + ":" + wanport1);
                        sameLAN = true;
                        Message lan = new Message(MSG_MY_LAN);
                        lan.append(wanip);
                        lan.append(wanport1);
                        pd.writeMessage(lan);
                        lan = pd.readMessage();
                        remip = lan.getAsString(0);
                        remport = lan.getAsInt(1);
                        System.out.println("[NAT-HP] receiving revised remote " + remip + ":" + remport);
                    }
                    // The client stops but its socket stays open, so the NAT mapping the server
                    // just observed is reused for hole punching.
                    servClient.dieButLeaveSocket();
                    // The port-scan attempt is chosen whatever the rewrite and server checks
                    // found.
                    if (allowDirectPortScan) {
                        System.out.println("[NAT-HP] Will try direct UDP with PS");
                        return breakthroughDirectNlUDP(servClient.getUnderlyingSocket(), locport, remip, remport, pd, true);
                    } else if (ACCEPT_2x_UNIDIRECTIONAL_UDP || (noPortRewriting && !serverIpMatchesWanIp)) {
                        System.out.println("[NAT-HP] Will try direct UDP without PS (noprw=" + noPortRewriting + ") (sipwip=" + serverIpMatchesWanIp + ")");
                        return breakthroughDirectNlUDP(servClient.getUnderlyingSocket(), locport, remip, remport, pd, false);
                    } else {
                        // No direct attempt is made: the socket is closed, and because direct is
                        // true the proxied branch below is skipped and null is returned.
                        servClient.getUnderlyingSocket().close();
                    }
                }
            }
            if (CentralDebugging.DISABLE_CONNECTION_UDP_VIA_SERVER) {
                System.out.println("[NAT-HP] UDP Proxied connections disabled");
            } else {
                // Reached only when no direct attempt returned; the server client is shut down
                // because the relay path opens its own endpoint to host.
                if (nl == null && !direct) {
                    servClient.die();
                    nl = breakthroughProxiedNlUDP(pd, host, http_port, fwdclient);
                }
            }
            return nl;
        }
        System.out.println("[NAT-HP] unable to get self");
        servClient.die();
        // still complete the WAN exchange with the remote side
        Message wan = new Message(MSG_MY_WAN);
        // An empty IP, port -1 and false tell the peer (at its empty-IP check) to cancel; its WAN
        // message is still read so the exchange stays paired before throwing.
        wan.append("");
        wan.append(-1);
        wan.append(false);
        pd.writeMessage(wan);
        wan = pd.readMessage();
        throw new Exception("[NAT-HP] unable to get self");
    }

    /**
     * Keeps only the most recent orphan packet and its sender node; each new packet overwrites
     * both under LOCK, and the reader copies both under the same lock so they match.
     */
    private static class PacketListener implements OrphanPacketListener {

        Object LOCK = new Object();
        byte[] data;
        Node fromNode;

        @Override
        public long getMaxRegularityInMs() {
            return 0;
        }

        @Override
        public void processOrphanPacket(final byte[] dat, final int conversation, final Node fromNode, final Node receivedBy) {
            synchronized (LOCK) {
                System.out.println("[NAT-HP Listener] Packet " + dat.length + " on " + conversation + " from " + fromNode);
                this.fromNode = fromNode;
                data = dat;
            }
        }

        /**
         * Returns true from the first stored packet on; only clearData resets it.
         */
        public boolean hasData() {
            if (data != null) {
                return true;
            }
            return false;
        }

        public Object getLOCK() {
            return LOCK;
        }

        public byte[] getData() {
            return data;
        }

        public Node getDataFromNode() {
            return fromNode;
        }

        public void clearData() {
            data = null;
        }
    }

    /**
     * Caches one Node per host and port under a key such as "NODE_40005_" + host. Each new node is
     * registered with home through an endpoint that shares dsock, so every probe leaves from the
     * hole-punched socket.
     */
    private static Node getOrCreateNode(final DatagramSocket dsock, final HashMap nodes, final Node home, final String host, final int port) {
        final String key = "NODE_" + port + "_" + host ;
        Node node = (Node) nodes.get(key);
        if (node == null) {
            node = new Node();
            System.out.println("[NLNatHP] Created " + node + " (=" + port + ")");
            final UdpEndpoint ee = new UdpEndpoint(host, port);
            ee.setExistingDatagramSocket(dsock);
            home.setRemoteNodeAddress(node, ee);
            nodes.put(key, node);
        }
        return node;
    }

    /**
     * Builds a NodeLink relayed by the server. The side with a forwarding client creates the rule
     * and sends its negation, so fid 12 reaches the peer as -12. Each side tags its endpoint with
     * its value, primes the path, synchronises, and then reports its NodeLink status. Returns null
     * on any Exception.
     */
    private static NodeLink breakthroughProxiedNlUDP(final ProtectiveDrain pd, final String host, final int http_port, final SHelpUdpNlNatHPFwdInterface fwdclient) throws ProtectiveDrainNowInstruction {
        // This is a static field, so the assignment affects every NodeLink in the process.
        NodeLink.PACKET_LOSS_SIMULATE_FAILURE = false;
        System.out.println("[NAT-HP] attempting server proxied UDP connection");
        final Node home = new Node();
        final Node shserver = new Node();
        home.setSingleUse(true);
        home.setNoRetryOnBrokenTransport(true);

        final UdpEndpoint ee = new UdpEndpoint(host, http_port);

        home.setRemoteNodeAddress(shserver, ee);

        // Conversation -7777 carries only the empty priming packets.
        final NodeLinkConversation fwdIgnoredConv = new NodeLinkConversation(-7777);

        // Packet display stays on during setup and is switched off on both the failure path and
        // the success path.
        home.DEBUG_SHOW_ALL_PACKETS = true;

        NodeLink nlforwarded;

        try {

            if (fwdclient != null) {
                final int fid = fwdclient.createForwardingRule();
                System.out.println("[NAT-HP] Got rule " + fid);
                final Message mfid = new Message(MSG_FID);
                mfid.append(-fid);
                pd.writeMessage(mfid);
                // The value is cast to short, so the forwarding ID is only the low 16 bits of fid.
                ee.setForwardingID((short) fid);
                // Three empty packets, 200 ms apart, are sent before the sync.
                for (int i = 0; i < 3; i++) { // prime the forwarding path
                    home.sendToSpecific(new byte[0], shserver, fwdIgnoredConv); // we know that the server will simply ignore it
                    Thread.sleep(200);
                }
                // The rule holder writes MSG_TALK_SYNC and then reads, while the other side reads
                // and then writes, so neither side blocks on the other.
                pd.writeMessage(new Message(MSG_TALK_SYNC));
                pd.readMessage();
                Thread.sleep(200);
            }

            else { // no forwarding client

                final Message mfid = pd.readMessage();
                final int fid = mfid.getAsInt(0);
                System.out.println("[NAT-HP] Read rule " + fid);
                ee.setForwardingID((short) fid);
                for (int i = 0; i < 3; i++) { // prime the forwarding path
                    home.sendToSpecific(new byte[0], shserver, fwdIgnoredConv); // we know that the server will simply ignore it
                    Thread.sleep(200);
                }
                pd.readMessage();
                pd.writeMessage(new Message(MSG_TALK_SYNC));
            }

            nlforwarded = null;

            try {
                if (fwdclient != null) {
                    // The rule holder connects with the server node as its target, and the other
                    // side builds its NodeLink without a target.
                    nlforwarded = new NodeLink(home, shserver, true, false);
                } else {
                    nlforwarded = new NodeLink(home, true, false);
                }
            }

            catch (final Throwable t) {
                // The failure is reported as MSG_NL_FAILED and the peer's status is read before
                // rethrowing, so the peer's status exchange is not left waiting.
                if (nlforwarded == null) {
                    System.out.println("[NAT-HP] NL failed, informing remote side");
                    pd.writeMessage(new Message(MSG_NL_FAILED));
                    final Message remoteSide = pd.readMessage();
                } else {
                    System.out.println("[NAT-HP] NL OK, checking remote side...");
                    pd.writeMessage(new Message(MSG_NL_OK));
                    final Message remoteSide = pd.readMessage();
                    if (remoteSide.getType() == MSG_NL_FAILED) {
                        System.out.println("[NAT-HP] Remote NL failed");
                        try {
                            nlforwarded.stop();
                        } catch (final Exception x) {
                        }
                        throw new Exception(fwdclient != null ? "[NAT-HP] Had to abort NL - remote side NL failed" : "[NAT-HP] Had to abort NL - temote side NL failed");
                    } else {
                        System.out.println("[NAT-HP] Remote NL OK");
                    }
                }
                // what ever happened - we failed
                throw t;
            }
            // Both sides send their status and read the peer's. If the peer reports MSG_NL_FAILED,
            // the local link is stopped and the exception is turned into null by the catch below.
            if (nlforwarded == null) {
                System.out.println("[NAT-HP] NL failed, informing remote side");
                pd.writeMessage(new Message(MSG_NL_FAILED));
                final Message remoteSide = pd.readMessage();
            } else {
                System.out.println("[NAT-HP] NL OK, checking remote side...");
                pd.writeMessage(new Message(MSG_NL_OK));
                final Message remoteSide = pd.readMessage();
                if (remoteSide.getType() == MSG_NL_FAILED) {
                    System.out.println("[NAT-HP] Remote NL failed");
                    try {
                        nlforwarded.stop();
                    } catch (final Exception x) {
                    }
                    throw new Exception(fwdclient != null ? "[NAT-HP] Had to abort NL - remote side NL failed" : "[NAT-HP] Had to abort NL - temote side NL failed");
                } else {
                    System.out.println("[NAT-HP] Remote NL OK");
                }
            }

        } catch (final Exception x) {
            x.printStackTrace();
            home.shutdownTransports();
            System.out.println("[NAT-HP] FAIL - NL failed to connect forwarded " + x);
            home.DEBUG_SHOW_ALL_PACKETS = false;
            return null;
        }
        home.DEBUG_SHOW_ALL_PACKETS = false;

        // Type 3 marks a relayed link; the direct path sets 4.
        nlforwarded.getStats().type = 3; // proxied via the server
        return nlforwarded;
    }

    /**
     * Hole punching on the socket left open by doBreakthroughUDP. Raw probe messages move through
     * types 2002000, 2003000 and 2004000 until both sides hear each other. The peers then pick
     * listener and connector roles by random draw, build a NodeLink, and check it with doAuth.
     * Throws if no reply ever arrives.
     */
    private static NodeLink breakthroughDirectNlUDP(final DatagramSocket useSock, final int locport, final String targetIp, final int targetPort, final ProtectiveDrain pd, final boolean scanPorts) throws Exception, ProtectiveDrainNowInstruction {
        System.out.println("[NAT-HP] attempting direct UDP connection (ps=" + scanPorts + ")");
        final Node home = new Node();
        home.setSingleUse(true);
        home.setNoRetryOnBrokenTransport(true);
        // Wraps the existing socket so home receives on the same port whose NAT mapping the peer
        // was told about.
        final UdpEndpoint replacement = new UdpEndpoint("localhost", locport);
        replacement.setExistingDatagramSocket(useSock);
        System.out.println("[NAT-HP] Will use DG socket on " + useSock);
        final UdpTransport transport = (UdpTransport) home.acceptIncomingOn(replacement);
        final PacketListener ops = new PacketListener();
        // Probe packets belong to no link, so they arrive through this orphan listener.
        home.setOrphanPacketListener(ops);
        final HashMap nodes = new HashMap();

        final int MAX_PING = 2000; // ping timeout in ms
        final int SPREAD = 30; // number of ports scanned around the target port
        int T = 20; // 20ms between scans
        // N = 2000 * 2 / 20 = 200 passes of about 20 ms each, so about 4 s; the time doubles to
        // 400 passes once replies start.
        int N = (MAX_PING * 2) / T; // 2x for response

        System.out.println("[NAT-HP] starting direct");
        final NodeLinkConversation key = new NodeLinkConversation(-8888);
        Node target = getOrCreateNode(useSock, nodes, home, targetIp, targetPort);
        // Starts as a probe (2002000). After a probe is heard it becomes 2003000, and after a
        // 2003000 or 2004000 is heard it becomes 2004000.
        int mtype = 2002000;
        final int origPort = targetPort;
        boolean talking = false;
        boolean targetSet = false;
        if (!CentralDebugging.DISABLE_CONNECTION_UDP) {
            for (int i = 1; i <= N; i++) {
                // Nothing here clears the stored packet, so later passes handle the latest packet
                // again until a newer one replaces it.
                if (ops.hasData()) {
                    System.out.println("[NAT-HP] got data...");
                    byte[] data;
                    Node fromNode;
                    synchronized (ops.getLOCK()) {
                        data = ops.getData();
                        fromNode = ops.getDataFromNode();
                    }
                    final Message ret = MessageUtils.bytesToMessage(data);
                    // Hearing a probe moves the target to the node it came from, which is the
                    // address the peer's NAT really used and may differ from the exchanged port.
                    if (ret.getType() == 2002000) {
                        mtype = 2003000;
                        target = fromNode;
                        if (!targetSet) {
                            targetSet = true;
                        }
                        System.out.println("[NAT-HP] got data from " + target);
                    }
                    else if (ret.getType() == 2003000 || ret.getType() == 2004000) {
                        System.out.println("[NAT-HP] talking to " + target + " (extending time x2)");
                        if (!talking) {
                            talking = true;
                            // The doubling happens once per run, guarded by talking: 200 passes
                            // become 400.
                            N *= 2; // double total time
                        }
                        mtype = 2004000;
                        target = fromNode; // just talk WITH THE GUY WHO JUST TALKED TO US
                        if (!targetSet) {
                            targetSet = true;
                        }
                        if (ret.getType() == 2004000) {
                            System.out.println("[NAT-HP] received finish request, sending standard response...");
                            final Message m = new Message(mtype);
                            // really don't want to use NodeLink here
                            for (int k = 0; k < 5; k++) {
                                home.sendToSpecific(MessageUtils.messageToBytes(m), target, key);
                                try {
                                    Thread.sleep(50);
                                } catch (final Exception e) {
                                }
                            }
                            break;
                        }
                    }
                    else {
                        System.out.println("[NAT-HP] not useful data (" + ret.getType() + ")");
                    }
                }

                try {
                    Thread.sleep(T);
                } catch (final Exception e) {
                }

                final int addport;

                if (scanPorts) { // do port scan
                    // Offsets cycle over -15..14 around the exchanged port: i=1 gives -14, i=15
                    // gives 0, i=29 gives 14 and i=30 gives -15.
                    addport = (i % SPREAD) - (SPREAD / 2);
                } else { // don't
                    addport = 0;
                }

                final Node modTarget = getOrCreateNode(useSock, nodes, home, targetIp, origPort + addport);

                // talk to the scan target
                System.out.println("[NAT-HP] Sending to scan target " + modTarget);
                final Message m = new Message(mtype);
                //NOT using nodelink, sending RAW UDP
                home.sendToSpecific(MessageUtils.messageToBytes(m), modTarget, key);
                System.out.println("[NAT-HP] Sending most valid target " + target);
                final Message m1 = new Message(mtype);
                // The best-known target gets a probe on every pass too; before any reply it is the
                // exchanged address.
                home.sendToSpecific(MessageUtils.messageToBytes(m1), target, key);
            }
        }
        // talking is set only by a 2003000 or 2004000 reply; otherwise the transports are shut
        // down and the method throws at the end.
        if (talking) {
            System.out.println("[NAT-HP] success (target=" + target + "), synchronising...");
            // Both sides write 2004000 and read the peer's copy, so the side that left the loop
            // early and the side that timed out meet here.
            pd.writeMessage(new Message(2004000));
            pd.readMessage();
            System.out.println("[NAT-HP] ready");
            // a random number exchange decides which side listens and which connects
            final double myrand = Math.random();
            Message mran = new Message(MSG_RAND);
            mran.append(myrand);
            pd.writeMessage(mran);
            mran = pd.readMessage();
            final double theirrand = mran.getAsDouble(0);
            try {
                NodeLink nldirect;
                if (myrand > theirrand) {
                    // the higher number adopts the server side
                    System.out.println("[NAT-HP] adopting server side, listening on " + locport);
                    // The listener reads MSG_TALK_SYNC and then writes it, while the connector
                    // writes and then reads, then waits 200 ms before connecting.
                    pd.readMessage();
                    pd.writeMessage(new Message(MSG_TALK_SYNC));
                    nldirect = null;
                    try {
                        nldirect = new NodeLink(home, true, true);
                    } catch (final Exception x) {
                        nldirect = null;
                        if (x != null) {
                            home.shutdownTransports();
                            final Exception xx = new Exception("[NAT-HP] FAIL - NL failed to connect " + x);
                            xx.initCause(x);
                            throw xx;
                        }
                    }
                    finally {
                        // The status exchange runs in the finally block, so the peer hears it
                        // whether construction failed or succeeded; a failed peer makes this side
                        // stop its link and throw.
                        if (nldirect == null) {
                            System.out.println("[NAT-HP] NL failed, informing remote side");
                            pd.writeMessage(new Message(MSG_NL_FAILED));
                            final Message remoteSide = pd.readMessage();
                        } else {
                            System.out.println("[NAT-HP] NL OK, checking remote side...");
                            pd.writeMessage(new Message(MSG_NL_OK));
                            final Message remoteSide = pd.readMessage();
                            if (remoteSide.getType() == MSG_NL_FAILED) {
                                System.out.println("[NAT-HP] Remote NL failed");
                                try {
                                    nldirect.stop();
                                } catch (final Exception x) {
                                }
                                throw new Exception("[NAT-HP] Had to abort NL - temote side NL failed");
                            } else {
                                System.out.println("[NAT-HP] Remote NL OK");
                            }
                        }
                    }
                } else {
                    // the lower number adopts the client side
                    pd.writeMessage(new Message(MSG_TALK_SYNC));
                    pd.readMessage(); // wait for the listening side before connecting
                    Thread.sleep(200);
                    System.out.println("[NAT-HP] adopting client side, connecting to " + target + " from " + locport);
                    home.getUID();
                    nldirect = null;
                    try {

                        home.setNewUID();
                        // target is the node that last sent a 2003000 or 2004000 probe, not
                        // necessarily the exchanged address.
                        nldirect = new NodeLink(home, target, true, true);

                    } catch (final Exception x) {
                        nldirect = null;
                        if (x != null) {
                            home.shutdownTransports();
                            final Exception xx = new Exception("[NAT-HP] FAIL - NL failed to connect " + x);
                            xx.initCause(x);
                            throw xx;
                        }
                    }
                    finally {
                        if (nldirect == null) {
                            System.out.println("[NAT-HP] NL failed, informing remote side");
                            pd.writeMessage(new Message(MSG_NL_FAILED));
                            final Message remoteSide = pd.readMessage();
                        } else {
                            System.out.println("[NAT-HP] NL OK, checking remote side...");
                            pd.writeMessage(new Message(MSG_NL_OK));
                            final Message remoteSide = pd.readMessage();
                            if (remoteSide.getType() == MSG_NL_FAILED) {
                                System.out.println("[NAT-HP] Remote NL failed");
                                try {
                                    nldirect.stop();
                                } catch (final Exception x) {
                                }
                                throw new Exception("[NAT-HP] Had to abort NL - temote side NL failed");
                            } else {
                                System.out.println("[NAT-HP] Remote NL OK");
                            }
                        }
                    }
                }
                // run auth
                doAuth(pd, nldirect);
                System.out.println("[NAT-HP] got direct connection");
                nldirect.getStats().type = 4; // direct UDP
                return nldirect;
            } catch (final Throwable t) {
                t.printStackTrace();
                final Exception xx = new Exception("[NAT-HP] error creating direct connection " + t);
                xx.initCause(t);
                throw xx;
            }
        }
        try {
            // Reached only when no reply arrived during the probe loop.
            home.shutdownTransports();
        } catch (final Exception x) {
            x.printStackTrace();
        }
        throw new Exception("[NAT-HP] failed - no initial communication made it through");
    }

    /**
     * Each side sends a fresh key over the central channel, then writes the peer's key back over
     * the new direct link and expects to read its own key in return. A match shows the direct link
     * reaches the same peer as the central channel; a mismatch stops the link and fails with
     * IOException.
     */
    private static void doAuth(final ProtectiveDrain pd, final NodeLink nldirect) throws IOException, ProtectiveDrainNowInstruction {
        final byte[] mykey = SecurityUtil.generateSymmetricKey();
        Message mkeys = new Message(MSG_AUTH);
        mkeys.append(mykey);
        pd.writeMessage(mkeys);
        mkeys = pd.readMessage();
        final byte[] theirkey = (byte[]) mkeys.get(0);
        final OutputStream dout = nldirect.getOutputStream();
        // The peer's key is echoed back over the direct link; the peer does the same, so each side
        // should read back its own key.
        DataUtils.writeBytes(dout, theirkey);
        dout.flush();
        final InputStream din = nldirect.getInputStream();
        final byte[] echokey = DataUtils.readNBytes(din, 10000);
        if (!Arrays.equals(mykey, echokey)) {
            nldirect.stop();
            throw new IOException("Direct authentication failed");
        }
    }

}
