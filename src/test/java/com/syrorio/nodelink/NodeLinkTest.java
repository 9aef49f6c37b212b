/*
 * Links two Nodes inside one JVM over local, TCP, HTTP, TLS-flagged TCP and UDP endpoints, and
 * over UDP through an in-test relay. Each link exchanges data and compares it byte for byte. link
 * builds the accepting end on its own thread, waits until it listens on the new-channel group, and
 * then connects the client through an alias node named "server". Every link made is kept in a
 * shared list that the @After method stops. Other tests cover out-of-band data, status events
 * around a forced socket break and a graceful close, a refused port, and a factory server.
 */
package com.syrorio.nodelink;

import static org.junit.Assert.*;

import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.loc.LocalEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.udp.UdpEndpoint;
import com.syrorio.nodelink.udp.UdpTransport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Two Nodes in one JVM, linked over each transport on 127.0.0.1. */
public class NodeLinkTest {

  Vector links = new Vector();

  @After
  public void stopLinks() {
    for (int i = 0; i < links.size(); i++) ((NodeLink) links.get(i)).stop();
  }

  /**
   * Binding port 0 and closing again yields a port number that was free a moment ago.
   */
  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int p = s.getLocalPort();
    s.close();
    return p;
  }

  /** Server and client NodeLink (in that order); the server end is built on its own thread. */
  NodeLink[] link(Endpoint acceptOn, Endpoint connectTo, final boolean flow) throws Exception {
    // The server-side NodeLink constructor blocks until a client arrives, so it runs on a separate
    // thread. made[0] receives either the link or the exception, and the assert below shows it.
    final Node srv = new Node();
    srv.acceptIncomingOn(acceptOn);
    final Object[] made = new Object[1];
    Thread t = new Thread() {
      public void run() {
        try { made[0] = new NodeLink(srv, flow, false); } catch (Exception x) { made[0] = x; }
      }
    };
    t.start();
    awaitListening(srv);
    Node cli = new Node();
    Node alias = new Node("server");
    cli.setRemoteNodeAddress(alias, connectTo);
    NodeLink c = new NodeLink(cli, alias, flow, false);
    links.add(c);
    // Waits at most 15 s for the server end; a timeout leaves made[0] null and fails the assert.
    t.join(15000);
    assertTrue("server end: " + made[0], made[0] instanceof NodeLink);
    links.add(made[0]);
    return new NodeLink[] {(NodeLink) made[0], c};
  }

  /** A handshake is dropped unless the server end already waits on the new-channel group. */
  static void awaitListening(Node srv) throws Exception {
    // Polls the node's open map under its lock for the new-channel group key, for up to 500 × 10
    // ms = 5 s.
    String group = Integer.toString(NodeLink.NEW_CHANNEL_GROUP);
    for (int i = 0; i < 500; i++) {
      synchronized (srv.open_LOCK) { if (srv.open.containsKey(group)) return; }
      Thread.sleep(10);
    }
    fail("server end never listened");
  }

  static byte[] random(int n, long seed) {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  static Thread writer(final OutputStream out, final byte[] dat) {
    Thread t = new Thread() {
      public void run() {
        try {
          // Writes in 64 KiB slices; 1 MiB makes 16 writes.
          for (int i = 0; i < dat.length; i += 65536) out.write(dat, i, Math.min(65536, dat.length - i));
          out.flush();
        } catch (Exception x) { x.printStackTrace(); }
      }
    };
    t.start();
    return t;
  }

  static byte[] read(InputStream in, int n) throws Exception {
    byte[] b = new byte[n];
    // read may return fewer bytes than asked, so it loops until n bytes arrive; an early end of
    // stream throws with the count received so far.
    for (int got = 0; got < n; ) {
      int r = in.read(b, got, n - got);
      if (r == -1) throw new Exception("end of stream after " + got);
      got += r;
    }
    return b;
  }

  /** A megabyte each way at once, compared byte for byte. */
  static void exchange(NodeLink a, NodeLink b) throws Exception {
    // The seeds 1 and 2 give two different, repeatable megabytes. Both writers run on their own
    // threads, so neither side blocks while the other reads.
    byte[] ab = random(1 << 20, 1), ba = random(1 << 20, 2);
    writer(a.getOutputStream(), ab);
    writer(b.getOutputStream(), ba);
    assertArrayEquals(ab, read(b.getInputStream(), ab.length));
    assertArrayEquals(ba, read(a.getInputStream(), ba.length));
  }

  @Test(timeout = 30000)
  public void local() throws Exception {
    // Both ends use the same local name.
    NodeLink[] nl = link(new LocalEndpoint("lt"), new LocalEndpoint("lt"), false);
    exchange(nl[0], nl[1]);
  }

  @Test(timeout = 30000)
  public void tcp() throws Exception {
    int p = freePort();
    NodeLink[] nl = link(new TcpEndpoint("127.0.0.1", p), new TcpEndpoint("127.0.0.1", p), false);
    exchange(nl[0], nl[1]);
  }

  @Test(timeout = 30000)
  public void httpWithMixedCasePath() throws Exception {
    // Both ends share one URL whose path mixes upper and lower case.
    URL url = new URL("http://127.0.0.1:" + freePort() + "/NodeLink/");
    NodeLink[] nl = link(new HttpEndpoint(url), new HttpEndpoint(url), false);
    exchange(nl[0], nl[1]);
  }

  @Test(timeout = 30000)
  public void ssl() throws Exception {
    int p = freePort();
    // Only the connecting end passes the extra true flag to TcpEndpoint.
    NodeLink[] nl = link(new TcpEndpoint("127.0.0.1", p), new TcpEndpoint("127.0.0.1", p, true), false);
    exchange(nl[0], nl[1]);
  }

  @Test(timeout = 30000)
  public void udp() throws Exception {
    // A free UDP port is found the same way, by binding a DatagramSocket to port 0.
    DatagramSocket d = new DatagramSocket(0);
    int p = d.getLocalPort();
    d.close();
    NodeLink[] nl = link(new UdpEndpoint("127.0.0.1", p), new UdpEndpoint("127.0.0.1", p), true);
    exchange(nl[0], nl[1]);
  }

  /** Records the events a listener sees, in order. */
  static class Events implements NodeLinkStatusListener, NodelinkOutOfBandListener {
    /**
     * Each event appends a word and a space, so the order can be matched by substring or regex.
     * The methods are synchronized because the callbacks come from the link's threads.
     */
    StringBuffer seen = new StringBuffer();
    public synchronized void linkOK() { seen.append("ok "); }
    public synchronized void linkDown(Throwable reason) { seen.append("down "); }
    public synchronized void linkDead(String reason) { seen.append("dead "); }
    public synchronized void outOfBandData(String key, byte[] data) { seen.append(key + "=" + new String(data) + " "); }
    synchronized String get() { return seen.toString(); }
  }

  static void await(Events e, String what) throws Exception {
    // Waits up to 1000 × 10 ms = 10 s, then fails with the recorded events as the message.
    for (int i = 0; i < 1000 && e.get().indexOf(what) == -1; i++) Thread.sleep(10);
    assertTrue(e.get(), e.get().indexOf(what) != -1);
  }

  @Test(timeout = 30000)
  public void outOfBandDroppedSocketAndStatus() throws Exception {
    int p = freePort();
    NodeLink[] nl = link(new TcpEndpoint("127.0.0.1", p), new TcpEndpoint("127.0.0.1", p), false);
    Events srv = new Events(), cli = new Events();
    nl[0].addLinkStatusListener(srv);
    nl[0].addOutOfBandListener(srv);
    nl[1].addLinkStatusListener(cli);
    // Sent from the client, it must reach the server's listener as "colour=blue".
    nl[1].sendOutOfBandData_Unecrypted("colour", "blue".getBytes());
    await(srv, "colour=blue");

    // the next TCP send closes its socket: the link goes down, reconnects and resends. The flag
    // is raised again until that is seen (an HTTP server left by another test may take it).
    final Events[] ev = {srv, cli};
    Thread breaker = new Thread() {
      public void run() {
        // Raises the flag every 10 ms, up to 500 times, until either listener has seen "down",
        // then clears it.
        for (int i = 0; i < 500 && (ev[0].get() + ev[1].get()).indexOf("down") == -1; i++) {
          Robustness.BROKEN_UNDERLYING_CONNECTION = true;
          try { Thread.sleep(10); } catch (InterruptedException x) { }
        }
        Robustness.BROKEN_UNDERLYING_CONNECTION = false;
      }
    };
    breaker.start();
    // The exchange runs while the flag is set, so the break hits mid-transfer; matching bytes show
    // nothing was lost.
    exchange(nl[0], nl[1]);
    breaker.join();
    // The two event strings are joined, so "down" and a later "ok" may come from different ends.
    for (int i = 0; i < 300 && !(srv.get() + cli.get()).matches(".*down .*ok .*"); i++) Thread.sleep(10);
    assertTrue(srv.get() + cli.get(), (srv.get() + cli.get()).matches(".*down .*ok .*"));

    // bytes already received stay readable after the far end closes
    nl[1].getOutputStream().write("bye".getBytes());
    nl[1].getOutputStream().flush();
    // Reading one byte first shows the data has arrived before the client stops.
    assertEquals('b', nl[0].getInputStream().read());
    nl[1].stop();
    await(srv, "dead");
    assertEquals("ye", new String(read(nl[0].getInputStream(), 2)));
    assertFalse(nl[0].isAlive());
    assertTrue(nl[0].wasGracefullyTerminated());
  }

  /**
   * Counts live threads whose names start with HoleRequestThread; the 20 spare slots cover threads
   * started between the two calls.
   */
  static int holeThreads() {
    int n = 0;
    Thread[] all = new Thread[Thread.activeCount() + 20];
    for (int i = Thread.enumerate(all) - 1; i >= 0; i--) if (all[i].getName().startsWith("HoleRequestThread")) n++;
    return n;
  }

  @Test(timeout = 30000)
  public void refusedPortFailsAndLeavesNoThread() throws Exception {
    // The pause lets threads from earlier tests finish before the baseline count.
    Thread.sleep(300);
    int before = holeThreads();
    Node cli = new Node();
    Node alias = new Node("server");
    cli.setRemoteNodeAddress(alias, new TcpEndpoint("127.0.0.1", freePort()));
    try {
      // Nothing listens on the port, so the constructor must throw.
      new NodeLink(cli, alias, 500, 500);
      fail("linked to a closed port");
    } catch (Exception expected) {
    }
    Thread.sleep(300);
    assertTrue(holeThreads() <= before);
  }

  @Test(timeout = 30000)
  public void factoryServerAcceptsThreeClients() throws Exception {
    int p = freePort();
    Node srv = new Node();
    srv.acceptIncomingOn(new TcpEndpoint("127.0.0.1", p));
    // The handler echoes the first 5 bytes back. Each client writes only 5 bytes of "hello0" to
    // "hello2", so every echo reads "hello".
    NodeLinkFactoryServer factory = new NodeLinkFactoryServer(srv, new NodeLinkFactoryHandler() {
      public void nodeLinkConnected(NodeLink nl) {
        links.add(nl);
        try {
          OutputStream out = nl.getOutputStream();
          out.write(read(nl.getInputStream(), 5));
          out.flush();
        } catch (Exception x) { x.printStackTrace(); }
      }
    });
    try {
      awaitListening(srv);
      for (int i = 0; i < 3; i++) {
        Node cli = new Node();
        Node alias = new Node("server");
        cli.setRemoteNodeAddress(alias, new TcpEndpoint("127.0.0.1", p));
        NodeLink c = new NodeLink(cli, alias);
        links.add(c);
        c.getOutputStream().write(("hello" + i).getBytes(), 0, 5);
        c.getOutputStream().flush();
        assertEquals("hello", new String(read(c.getInputStream(), 5)));
      }
    } finally {
      factory.stop();
    }
  }

  /**
   * Stands in for the gateway's relay: forwards each datagram to whoever last sent with the
   * negated forwarding id, dropping the given share of them.
   */
  static class Relay extends Thread {
    /**
     * Forwards datagrams between both sides through one socket on a free port. It reads the int at
     * offset 4 of each datagram as the forwarding id and remembers the sender's address under it.
     * With the ids 9 and -9 set below, each side's datagrams go to the address last seen sending
     * the other id.
     */
    DatagramSocket sock = new DatagramSocket(0);
    HashMap byFid = new HashMap();
    volatile double loss;
    Random rnd = new Random(3);

    Relay(double loss) throws Exception { this.loss = loss; setDaemon(true); start(); }

    public void run() {
      byte[] b = new byte[65536];
      DatagramPacket p = new DatagramPacket(b, b.length);
      try {
        while (true) {
          // receive shrinks the packet's length to the last datagram, so it is reset before each
          // call.
          p.setLength(b.length);
          sock.receive(p);
          int fid = com.syrorio.nodelink.utils.ByteArrayUtils.readInt(b, 4);
          byFid.put(new Integer(fid), p.getSocketAddress());
          SocketAddress to = (SocketAddress) byFid.get(new Integer(-fid));
          // A datagram is dropped when no address is known yet, or when the seeded random draw
          // falls below loss. loss is volatile, so the test can change it while the thread runs.
          if (to != null && rnd.nextDouble() >= loss) sock.send(new DatagramPacket(b, p.getLength(), to));
        }
      } catch (Exception x) { }
    }
  }

  @Test(timeout = 30000)
  public void udpThroughRelayWithLossAndSilence() throws Exception {
    Relay relay = new Relay(0.02);
    // The shorter timeout lets a silent path be noticed within the test's time; the finally block
    // restores 15000.
    UdpTransport.LIVENESS_TIMEOUT = 1500;
    try {
      final Node srv = new Node(), cli = new Node();
      Node gw = new Node("gateway");
      UdpEndpoint toSrv = new UdpEndpoint("127.0.0.1", relay.sock.getLocalPort()), toCli = new UdpEndpoint("127.0.0.1", relay.sock.getLocalPort());
      toSrv.setForwardingID((short) 9);
      toCli.setForwardingID((short) -9);
      srv.setRemoteNodeAddress(gw, toCli);
      cli.setRemoteNodeAddress(gw, toSrv);
      // each side primes the relay, as the set-up does, before the link
      srv.sendToSpecific(new byte[0], gw, new NodeLinkConversation(-7777));
      cli.sendToSpecific(new byte[0], gw, new NodeLinkConversation(-7777));
      final Object[] made = new Object[1];
      Thread t = new Thread() {
        public void run() { try { made[0] = new NodeLink(srv, true, false); } catch (Exception x) { made[0] = x; } }
      };
      t.start();
      awaitListening(srv);
      NodeLink c = new NodeLink(cli, gw, true, false);
      links.add(c);
      t.join(10000);
      links.add(made[0]);
      NodeLink s = (NodeLink) made[0];

      byte[] dat = random(100000, 3);
      writer(c.getOutputStream(), dat);
      assertArrayEquals(dat, read(s.getInputStream(), dat.length));

      // a silent path fails the keepalives, and the link comes back when traffic does
      Events ev = new Events();
      c.addLinkStatusListener(ev);
      // Dropping every datagram makes the keepalives fail until "down" is reported; clearing loss
      // must then bring "ok" after it.
      relay.loss = 1;
      await(ev, "down");
      relay.loss = 0;
      await(ev, "down ok");
    } finally {
      UdpTransport.LIVENESS_TIMEOUT = 15000;
      relay.sock.close();
    }
  }
}
