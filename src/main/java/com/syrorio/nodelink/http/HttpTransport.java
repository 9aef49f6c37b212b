/*
 * Carries node packets in both directions over HTTP POST, where a server can reach a client only
 * through the responses to that client's requests. On the client side, makeHttpRequest posts a
 * frame holding the sender UID, a payload and a mayBlock flag, and hands each packet in the
 * response to the node. After the first successful post to an endpoint it starts Poller threads
 * that keep posting empty blocking requests, so the server always has a request it can answer. On
 * the server side, processHttpRequest decodes the frame and answers with the packets that
 * sendPacketTo has queued in responses for that sender, waiting up to two seconds when the request
 * may block.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpTransport implements Transport, HttpRequestProcessor {

    static boolean DEBUG;

    static boolean VERBOSE;

    /**
     * The number of Poller threads started for each endpoint URL; a change affects only endpoints
     * that are not yet being polled.
     */
    public static int POLLER_COUNT = 2;

    HttpEndpoint server;
    Node mynode;

    Object pollers_LOCK = new Object();
    /**
     * Maps an endpoint's URL string to its Poller array, so this transport polls each endpoint
     * with one set of threads.
     */
    HashMap pollers = new HashMap();

    Object responses_LOCK = new Object();
    /**
     * Maps a remote node's string form to the packets queued for it; a list exists only once that
     * node has sent a request to this transport.
     */
    HashMap responses = new HashMap();

    public String getHumanReadableTransportIdentifierFor(Node target) throws Exception {
        return "http";
    }

    public HttpTransport(Node node) {
        this.mynode = node;
    }

    public void ensureAcceptingOn(Endpoint endpoint) throws Exception {
        HttpEndpoint e = (HttpEndpoint) endpoint;
        // server works as a marker: it is the endpoint handed to setRemoteNodeAddress for senders
        // seen in processHttpRequest, and sendPacketTo compares against it by reference. Each call
        // replaces it with a new object.
        server = new HttpEndpoint(new URL("http://SERVER/"));
        if (Robustness.ALL_HTTP_BINDS_FAIL)
            throw new Exception("Robustness forcing all HTTP binds (server creates) to fail");
        e.factory.redirectUrlRequests(e.url, this);
    }

    public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception {
        // Packets for a node that has sent requests here are queued for that node's next request
        // instead of being posted.
        if (ep == server) {
            synchronized (responses_LOCK) {
                ArrayList list = (ArrayList) responses.get(target.toString());
                if (list != null) {
                    list.add(data);
                    return;
                }
            }
            // No queue for this node: fall through to a direct request
        }
        HttpEndpoint e = (HttpEndpoint) ep;
        makeHttpRequest(e, data, target, false);
    }


    /**
     * Returns true only when the response carried at least one packet; Poller ignores the result.
     */
    private boolean makeHttpRequest(HttpEndpoint e, byte[] outgoing, Node target, boolean mayBlock) throws Exception {


        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + mayBlock + " IN>>>");

        HttpRequestPoster poster = e.cfactory.newClient();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The body holds the sender UID, the payload and the mayBlock flag, and processHttpRequest
        // reads them back in that order.
        DataUtils.writeString(bout, mynode.getUID());
        DataUtils.writeBytes(bout, outgoing);
        DataUtils.writeBoolean(bout, mayBlock);
        try {
            if (Robustness.ALL_HTTP_CONNECTIONS_FAIL)
                throw new Exception("Robustness forcing all HTTP connects (queries) to fail");

            if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + mayBlock + " IN>>> >>>>");

            byte[] ret = poster.doPost(e.url, bout.toByteArray());

            if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + mayBlock + " OT<<< <<<<");

            if (DEBUG)
                System.out.println("Transfer (" + mayBlock + ") \t\t" + bout.size() + "\t\t" + ret.length);
            // Pollers start only after a post to the endpoint has succeeded, and they poll with
            // the target of that first call.
            synchronized (pollers_LOCK) {
                Poller[] poller = (Poller[]) pollers.get(e.toString());
                if (poller == null) {
                    poller = new Poller[POLLER_COUNT];
                    for (int i = 0; i < poller.length; i++) {
                        poller[i] = new Poller(this, e, target);
                        poller[i].start();
                    }
                    pollers.put(e.toString(), poller);
                }
            }

            ByteArrayInputStream in = new ByteArrayInputStream(ret);
            // The response is a packet count followed by that many byte arrays, each at most
            // 10000000 bytes.
            int packets = DataUtils.readInt(in);
            for (int i = 0; i < packets; i++) {
                byte[] rdat = DataUtils.readNBytes(in, 10000000);
                mynode.processPacket(rdat, target.toString());
            }

            if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + mayBlock + " OT<<<");

            try {
                poster.close();
            } catch (Exception xx) {
                xx.printStackTrace();
            }
            if (packets > 0) return true;
            else return false;
        } catch (Exception x) {
            // The poster is closed on failure too, and the original exception is then rethrown to
            // the caller.
            try {
                poster.close();
            } catch (Exception xx) {
                xx.printStackTrace();
            }
            throw x;
        }
    }

    public byte[] processHttpRequest(byte[] incoming, boolean isSslConnection) throws Exception {
        if (SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS && !isSslConnection)
            throw new Exception("Refusing non-SSL session connections");

        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER >>>");

        ByteArrayInputStream bin = new ByteArrayInputStream(incoming);
        String fromnode = DataUtils.readNString(bin, 100000);
        // The sender is recorded with the server marker, which routes later sendPacketTo calls for
        // it into the responses queue.
        mynode.setRemoteNodeAddress(new Node(fromnode), server, this);
        byte[] dat = DataUtils.readNBytes(bin, 10000000);
        // If the body lacks the trailing flag, mayBlock stays false and the response is sent at
        // once.
        boolean mayBlock = false;
        try {
            mayBlock = DataUtils.readBoolean(bin);
        } catch (Exception x) {
        }

        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER RESP >>>");
        ArrayList list;

        // The queue exists before processPacket runs, so packets the node sends back to this
        // sender during processing are queued and can go out in this response.
        synchronized (responses_LOCK) {
            list = (ArrayList) responses.get(fromnode);
            if (list == null) {
                list = new ArrayList();
                responses.put(fromnode, list);
            }
        }
        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER RESP <<<");

        if (dat.length > 0) {
            mynode.processPacket(dat, fromnode);
        }

        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER LOOP>>>");
        long mustRespondBy = System.currentTimeMillis() + 2000;
        while (true) {
            synchronized (responses_LOCK) {
                list = (ArrayList) responses.get(fromnode);
                // Swapping in a new list gives each queued packet to one response only, even when
                // two pollers from the same node are waiting at the same time.
                responses.put(fromnode, new ArrayList());
            }

            int blobsToSend = list.size();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataUtils.writeInt(bout, blobsToSend);

            for (int i = 0; i < blobsToSend; i++) {
                byte[] rdat = (byte[]) list.get(i);
                DataUtils.writeBytes(bout, rdat);
            }

            byte[] toret = bout.toByteArray();

            if (mayBlock) {
                if (DEBUG) System.out.println("We can block...");

                if (blobsToSend != 0) {
                    return toret;
                }
                // Nothing to send yet: wait for data until the deadline.

                if (DEBUG) System.out.println("No data going out...");
                // Example: a blocking request that arrives at time t with nothing queued is
                // checked about every 30 ms and answered with a count of 0 at about t+2000.
                if (System.currentTimeMillis() >= mustRespondBy) {
                    if (DEBUG) System.out.println("I have to respond now...");
                    return toret;
                }

                try {
                    if (DEBUG) System.out.println("Just going to wait...");
                    Thread.sleep(30);
                } catch (Exception e) {
                }
            } else {
                return toret;
            }
        }
    }

    static class Poller extends Thread {

        HttpEndpoint e;
        Node target;
        byte[] empty = new byte[0];

        final HttpTransport transport;

        public Poller(HttpTransport transport, HttpEndpoint e, Node target) {
            this.transport = transport;
            setName("HttpTransport$Poller");
            this.e = e;
            this.target = target;
            setPriority(MAX_PRIORITY);
            setDaemon(true);
        }

        public void run() {
            int errors = 0;
            int wasted = 0;
            while (true) {
                try {
                    if (VERBOSE) System.out.println("Poller about to make HTTP request");
                    // An empty payload with mayBlock true lets the server hold this request for up
                    // to two seconds; after a success the loop goes straight to the next request
                    // without sleeping.
                    transport.makeHttpRequest(e, empty, target, true);
                    errors = 0;
                    if (VERBOSE) System.out.println("Poller OK");
                } catch (Throwable t) {
                    if (VERBOSE) t.printStackTrace();
                    // The back-off grows by one second per failure and stops at seven: three
                    // failures in a row sleep 1, 2, then 3 seconds. A success resets it to zero.
                    if (errors < 7)
                        errors++;
                    try {
                        if (VERBOSE) System.out.println("Poller sleeping for " + errors + "secs");
                        Thread.sleep(errors * 1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * null lets DefaultHttpServerFactory run these requests without a shared lock, so a request
     * waiting up to two seconds for data does not hold back other requests.
     */
    public Object getLockObject() {
        return null;
    }

    public void cleanupAllConnections() throws Exception {
        // Do nothing
    }

    public void cleanupAllConnectionsTo(Node target) throws Exception {
        // Do nothing
    }


}
