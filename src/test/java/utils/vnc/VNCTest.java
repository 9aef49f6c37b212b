/*
 * Starts an Xvfb display and a password-protected x11vnc server, but only when both programs are
 * on PATH, and reads the display number and port from their output. It checks three things in
 * order: a wrong password raises FailedSecurityException, the right one logs in with the display's
 * 320x200 size, and one full framebuffer update paints the corners white. stop kills both
 * processes after each test.
 */
package utils.vnc;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import utils.vnc.encoders.datatarget.BufferedImageTarget;
import utils.vnc.exceptions.FailedSecurityException;
import utils.vnc.ui.ImageChangeListener;

/**
 * The client against x11vnc with a password, serving an Xvfb display with a
 * white root window.
 */
public class VNCTest {

  Process xvfb, x11vnc;

  public static boolean onPath(String program) {
    // Looks for an executable file of that name in each PATH directory in turn.
    String[] dirs = System.getenv("PATH").split(File.pathSeparator);
    for (int i = 0; i < dirs.length; i++) {
      if (new File(dirs[i], program).canExecute()) return true;
    }
    return false;
  }

  /** starts the program and returns the first line of its output that starts with prefix */
  public static String startAndRead(ProcessBuilder pb, String prefix, Process[] started) throws Exception {
    // Discarding stderr keeps an unread pipe from filling and stalling the child; only stdout is
    // read.
    pb.redirectError(ProcessBuilder.Redirect.DISCARD);
    started[0] = pb.start();
    BufferedReader r = new BufferedReader(new InputStreamReader(started[0].getInputStream()));
    // Stops at the first line that starts with prefix, and with an empty prefix that is the first
    // line. If the output ends with no match, fail throws, so the return after it is never
    // reached.
    for (String line = r.readLine(); line != null; line = r.readLine()) {
      if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
    }
    fail(pb.command() + " ended");
    return null;
  }

  @After
  public void stop() {
    if (x11vnc != null) x11vnc.destroy();
    if (xvfb != null) xvfb.destroy();
  }

  VNC connect(final int port) throws Exception {
    VNC vnc = new VNC();
    vnc.connect(new VNCSessionSettings() {
      public String getHostname() {
        return "127.0.0.1";
      }

      public int getPort() {
        return port;
      }
    });
    return vnc;
  }

  @Test
  public void logsInAndReadsTheScreen() throws Exception {
    Assume.assumeTrue(onPath("x11vnc") && onPath("Xvfb"));
    Process[] p = new Process[1];
    // -displayfd 1 makes Xvfb write its display number to stdout, so the empty prefix picks up
    // that first line.
    String display = startAndRead(new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "320x200x24", "-wr"), "", p);
    xvfb = p[0];
    // x11vnc reports the port it settled on in a line starting with PORT=.
    int port = Integer.parseInt(startAndRead(new ProcessBuilder("x11vnc", "-display", ":" + display, "-localhost",
        "-autoport", "5960", "-passwd", "secret", "-forever", "-shared"), "PORT=", p));
    x11vnc = p[0];

    try {
      // A separate connection tries the wrong password first; the session used afterwards is a
      // fresh one.
      connect(port).login(new String[] {"user", "wrong"});
      fail("wrong password accepted");
    } catch (FailedSecurityException expected) {
    }

    VNC vnc = connect(port);
    vnc.login(new String[] {"user", "secret"});
    assertEquals(320, vnc.getCurrentPixelFormat().getScreenWidth());
    assertEquals(200, vnc.getCurrentPixelFormat().getScreenHeight());

    final BufferedImageTarget image = new BufferedImageTarget(320, 200);
    // A one-element array lets the anonymous listener count updates; the count is read and written
    // under the listener's monitor.
    final int[] updates = new int[1];
    ImageChangeListener listener = new ImageChangeListener() {
      public synchronized void imageChanged() {
        updates[0]++;
        notifyAll();
      }
    };
    vnc.setDataInterface(listener, image);
    vnc.sendFramebufferUpdateRequest(0, 0, 0, 320, 200);
    // The count is checked under the lock before waiting, so an update that already arrived is not
    // missed. The wait is capped at 10 s, after which the assertion reports zero updates.
    synchronized (listener) {
      if (updates[0] == 0) listener.wait(10000);
    }
    assertEquals(1, updates[0]);
    // The root window is white, so with alpha masked off both corners, (0,0) and (319,199), must
    // read 0xFFFFFF.
    assertEquals(0xFFFFFF, image.getBufferedImage().getRGB(0, 0) & 0xFFFFFF);
    assertEquals(0xFFFFFF, image.getBufferedImage().getRGB(319, 199) & 0xFFFFFF);
  }
}
