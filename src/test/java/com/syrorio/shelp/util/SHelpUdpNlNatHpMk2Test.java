package com.syrorio.shelp.util;

import static org.junit.Assert.*;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import org.junit.Assume;
import org.junit.Test;

import utils.stream.IpQuery;
import utils.udp.util.UDPWrapUtil;

/** Two peers set up a UDP link through a stand-in of the gateway's UDP service. */
public class SHelpUdpNlNatHpMk2Test {

  /** Answers "who am I" (2001000) with the sender's address; relays other datagrams by -fid. */
  static class Gateway extends Thread {
    DatagramSocket sock = new DatagramSocket(0);
    HashMap byFid = new HashMap();

    Gateway() throws Exception { setDaemon(true); start(); }

    public void run() {
      byte[] b = new byte[65536];
      DatagramPacket p = new DatagramPacket(b, b.length);
      UDPWrapUtil wrap = new UDPWrapUtil();
      try {
        while (true) {
          p.setLength(b.length);
          sock.receive(p);
          try {
            if (MessageUtils.bytesToMessage(wrap.unwrap(p)).getType() != 2001000) continue;
            Message me = new Message(0);
            me.append(p.getAddress().getHostAddress());
            me.append(p.getPort());
            byte[] r = MessageUtils.messageToBytes(me);
            DatagramPacket rp = wrap.wrap(r, 0, r.length);
            rp.setSocketAddress(p.getSocketAddress());
            sock.send(rp);
          } catch (IOException notWrapped) {
            int fid = ByteArrayUtils.readInt(b, 4);
            byFid.put(new Integer(fid), p.getSocketAddress());
            SocketAddress to = (SocketAddress) byFid.get(new Integer(-fid));
            if (to != null) sock.send(new DatagramPacket(b, p.getLength(), to));
          }
        }
      } catch (Exception x) { }
    }
  }

  static NodeLink[] establish(final boolean direct, final int port) throws Exception {
    ServerSocket ss = new ServerSocket(0);
    final Socket a = new Socket("127.0.0.1", ss.getLocalPort()), b = ss.accept();
    ss.close();
    final NodeLink[] nl = new NodeLink[2];
    Thread other = new Thread() {
      public void run() {
        try {
          nl[1] = direct ? SHelpUdpNlNatHpMk2.establishDirectUDP(null, "127.0.0.1", port, b.getInputStream(), b.getOutputStream(), false)
                         : SHelpUdpNlNatHpMk2.establishProxiedUDP(null, "127.0.0.1", port, b.getInputStream(), b.getOutputStream());
        } catch (IOException x) { }
      }
    };
    other.start();
    nl[0] = direct ? SHelpUdpNlNatHpMk2.establishDirectUDP(null, "127.0.0.1", port, a.getInputStream(), a.getOutputStream(), false)
                   : SHelpUdpNlNatHpMk2.establishProxiedUDP(new SHelpUdpNlNatHPFwdInterface() {
                       public int createForwardingRule() { return 42; }
                     }, "127.0.0.1", port, a.getInputStream(), a.getOutputStream());
    other.join(20000);
    a.close();
    b.close();
    return nl;
  }

  static void checkAndStop(NodeLink[] nl, int type) throws Exception {
    assertNotNull(nl[0]);
    assertNotNull(nl[1]);
    assertEquals(type, nl[0].getStats().type);
    nl[0].getOutputStream().write("over udp".getBytes());
    nl[0].getOutputStream().flush();
    byte[] got = new byte[8];
    for (int n = 0; n < 8; ) n += nl[1].getInputStream().read(got, n, 8 - n);
    assertEquals("over udp", new String(got));
    nl[0].stop();
    nl[1].stop();
  }

  @Test(timeout = 40000)
  public void directAndProxiedLinks() throws Exception {
    Assume.assumeNotNull(IpQuery.getOneLanIP());	// the set-up answers with a LAN address
    NodeLink.setDebugPacketLoss(1);
    Gateway gw = new Gateway();
    try {
      checkAndStop(establish(true, gw.sock.getLocalPort()), 4);
      checkAndStop(establish(false, gw.sock.getLocalPort()), 3);
    } finally {
      NodeLink.setDebugPacketLoss(0);
      gw.sock.close();
    }
  }
}
