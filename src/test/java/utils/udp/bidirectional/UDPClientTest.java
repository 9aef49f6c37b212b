/*
 * Two UDPClients on localhost trade framed messages through send, and a datagram sent with
 * sendUnwrapped must not reach the other listener as data.
 */
package utils.udp.bidirectional;

import static org.junit.Assert.*;

import org.junit.Test;

public class UDPClientTest {

  static void await(StatelessUDPListener l) throws Exception {
    // Polls every 10 ms, at most 200 times (about 2 s); the caller's assertion then reports a
    // miss.
    for (int i = 0; i < 200 && !l.hasData(); i++) Thread.sleep(10);
  }

  /** Wrapped datagrams reach the listener unwrapped; raw ones are not taken for messages. */
  @Test(timeout = 10000)
  public void wrappedDatagramsOnly() throws Exception {
    StatelessUDPListener la = new StatelessUDPListener(), lb = new StatelessUDPListener();
    // a starts with port 9 as its target because b's port is only known once b exists; a is
    // retargeted to b's port after b is built.
    UDPClient a = new UDPClient("127.0.0.1", 9, la);
    UDPClient b = new UDPClient("127.0.0.1", a.getLocalPort(), lb);
    a.setTargetAddress("127.0.0.1", b.getLocalPort());
    try {
      a.send("ping".getBytes());
      await(lb);
      assertEquals("ping", new String(lb.getAndClearData()));

      byte[] raw = "raw bytes, no frame".getBytes();
      b.sendUnwrapped(raw, 0, raw.length, null);
      // Nothing arrives to wait for when the raw datagram is rejected, so the test waits a fixed
      // 200 ms before checking.
      Thread.sleep(200);
      assertFalse(la.hasData());
      b.send("pong".getBytes());
      await(la);
      assertEquals("pong", new String(la.getAndClearData()));
    } finally {
      a.die();
      b.die();
    }
  }
}
