package com.syrorio.sdesktop.server;

import static org.junit.Assert.*;

import com.syrorio.sdesktop.client.StandInViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.ServerSocket;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.Test;

/** The program as main starts it: its window shows this machine, the viewers, their users and chat. */
public class SimpleDesktopServerTest {

  /**
   * Gathers the text of labels, text areas and list items, one per line, recursing into every
   * container.
   */
  static void text(Component c, StringBuffer sb) {
    if (c instanceof JLabel) sb.append(((JLabel) c).getText()).append('\n');
    if (c instanceof JTextArea) sb.append(((JTextArea) c).getText()).append('\n');
    if (c instanceof JList) {
      JList l = (JList) c;
      for (int i = 0; i < l.getModel().getSize(); i++) sb.append(l.getModel().getElementAt(i)).append('\n');
    }
    if (c instanceof Container) {
      Component[] cs = ((Container) c).getComponents();
      for (int i = 0; i < cs.length; i++) text(cs[i], sb);
    }
  }

  /** the text in the server's window, once it holds want (or after 10 s) */
  static String windowText(String want) throws Exception {
    String s = "";
    // Up to 200 tries 50 ms apart, about 10 s; the last text read is returned even when want never
    // appears.
    for (int i = 0; i < 200 && s.indexOf(want) == -1; i++) {
      Thread.sleep(50);
      StringBuffer sb = new StringBuffer();
      Frame[] f = Frame.getFrames();
      // Only a showing frame with this title counts, so other frames' text is left out.
      for (int k = 0; k < f.length; k++) if ("Desktop Server".equals(f[k].getTitle()) && f[k].isShowing()) text(f[k], sb);
      s = sb.toString();
    }
    return s;
  }

  @Test(timeout = 60000)
  public void windowShowsTheSession() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed so the server can bind it.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    // Set before the server is made, so it waits on this port.
    System.setProperty("sdesktop.port", "" + port);
    SimpleDesktopServer server = new SimpleDesktopServer(null);
    assertTrue(windowText("waiting for viewers on port " + port).indexOf("This machine: " + server.con.myname) != -1);

    StandInViewer v = new StandInViewer("dora");
    v.connect("127.0.0.1", port);
    v.command("chat hi there");
    String shown = windowText("dora: hi there");
    assertTrue(shown, shown.indexOf("1 viewer connected") != -1);
    // A user-list entry is the name followed by " (".
    assertTrue(shown, windowText("dora (").indexOf("dora (") != -1);
    v.stop();
    // Once the viewer stops, the window goes back to showing no viewer.
    assertTrue(windowText("No viewer connected").indexOf("No viewer connected") != -1);
  }
}
