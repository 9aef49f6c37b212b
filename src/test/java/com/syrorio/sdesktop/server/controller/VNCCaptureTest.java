package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.*;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import utils.vnc.VNC;
import utils.vnc.VNCSessionSettings;
import utils.vnc.VNCTest;
import utils.vnc.encoders.datatarget.IntArrayTarget;

/** The session's screen taken from x11vnc (with a password) on its own Xvfb display, as the setting sdesktop.vnc asks. */
public class VNCCaptureTest implements MSG {

  /**
   * Destroyed in stop after every test, failed ones too.
   */
  Process xvfb, x11vnc;

  @After
  public void stop() {
    // Cleared so controllers made later take the screen without VNC.
    System.clearProperty("sdesktop.vnc");
    System.clearProperty("sdesktop.vnc.password");
    if (x11vnc != null) x11vnc.destroy();
    if (xvfb != null) xvfb.destroy();
  }

  static boolean requestThreadRuns() {
    // A thread of this name means the capture is still asking for updates.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("VNCRequestThread")) return true;
    return false;
  }

  @Test(timeout = 60000)
  public void theViewerSeesTheVNCDisplay() throws Exception {
    // Skipped unless both programs are on the path.
    Assume.assumeTrue(VNCTest.onPath("x11vnc") && VNCTest.onPath("Xvfb"));
    Process[] p = new Process[1];
    // -retro: the root window shows the stipple, not black; -nocursor: x11vnc draws no pointer into the screen
    String display = VNCTest.startAndRead(new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "320x200x24", "-retro"), "", p);
    xvfb = p[0];
    // x11vnc prints PORT= with the port it bound, looking from 5960 up; -shared lets this client
    // and the session's capture connect at once.
    final int port = Integer.parseInt(VNCTest.startAndRead(new ProcessBuilder("x11vnc", "-display", ":" + display, "-localhost",
        "-autoport", "5960", "-passwd", "secret", "-forever", "-shared", "-nocursor"), "PORT=", p));
    x11vnc = p[0];

    // the VNC display as a client of its own reads it
    VNC vnc = new VNC();
    vnc.connect(new VNCSessionSettings() {
      public String getHostname() { return "127.0.0.1"; }
      public int getPort() { return port; }
    });
    vnc.login(new String[] { "", "secret" });
    IntArrayTarget shown = new IntArrayTarget(320, 200);
    vnc.setDataInterface(null, shown);
    // Asks for the whole 320x200 screen.
    vnc.sendFramebufferUpdateRequest(0, 0, 0, 320, 200);

    System.setProperty("sdesktop.vnc", "127.0.0.1:" + port);
    System.setProperty("sdesktop.vnc.password", "secret");
    ViewerProbe v = ViewerProbe.join(ViewerProbe.newController(), "vnc");
    Message m = v.next(SCREEN_SIZE);
    assertEquals(320, m.getAsInt(2));
    assertEquals(200, m.getAsInt(3));
    // the capture asks the VNC server for updates once a second
    for (int i = 0; i < 10 && !Arrays.equals(shown.getPixels(), v.screen.pixels); i++) {
      v.screen.request(v);
      Thread.sleep(500);
    }
    assertTrue(Arrays.equals(shown.getPixels(), v.screen.pixels));
    assertTrue(requestThreadRuns());

    // the session's end ends the requests
    v.stop();
    // Up to 6 s for the request thread to end.
    for (int i = 0; i < 60 && requestThreadRuns(); i++) Thread.sleep(100);
    assertFalse(requestThreadRuns());
  }
}
