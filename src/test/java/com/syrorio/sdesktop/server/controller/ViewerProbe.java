package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.*;

import com.syrorio.sdesktop.client.StandInViewer;
import com.syrorio.utils.message.Message;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The stand-in viewer, keeping what the server sends (the screen apart) for the test to take. */
class ViewerProbe extends StandInViewer {

  /**
   * Every message from the server, screen messages included, queued in arrival order for next.
   */
  LinkedBlockingQueue got = new LinkedBlockingQueue();

  ViewerProbe(String user) {
    super(user);
  }

  /** a controller waiting on a free port */
  static SDesktopServerController newController() throws Exception {
    // Set just before the controller is made, so it waits on the chosen port.
    System.setProperty("sdesktop.port", "" + freePort());
    return new SDesktopServerController(null);
  }

  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int p = s.getLocalPort();
    s.close();
    return p;
  }

  static ViewerProbe join(SDesktopServerController con, String user) throws Exception {
    ViewerProbe v = new ViewerProbe(user);
    v.connect("127.0.0.1", con.port);
    return v;
  }

  public void received(Message m) throws IOException {
    // Types with 3 in bits 16 to 19 also go to StandInViewer so its screen copy follows; every
    // message is queued either way.
    if ((m.getType() & 0xf0000) == 0x30000) super.received(m);
    got.add(m);
  }

  /** the next message of one of these types, others skipped; fails after 10 s */
  Message next(int... types) throws Exception {
    // One 10 s deadline for the whole call, not per message; skipped messages are gone from the
    // queue.
    long until = System.currentTimeMillis() + 10000;
    while (true) {
      // Once the deadline passes, poll gets a negative wait and returns null at once, failing the
      // assertion.
      Message m = (Message) got.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      assertNotNull("no message " + Integer.toHexString(types[0]), m);
      for (int i = 0; i < types.length; i++) if (m.getType() == types[i]) return m;
    }
  }

  void command(String... lines) throws Exception {
    // Each line must report success, in the given order.
    for (int i = 0; i < lines.length; i++) assertTrue(command(lines[i]));
  }
}
