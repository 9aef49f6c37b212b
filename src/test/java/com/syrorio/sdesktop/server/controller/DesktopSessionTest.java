package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.*;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.utils.message.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sessions of stand-in viewers through the controller and the instance, as SimpleDesktopServer joins them. */
public class DesktopSessionTest implements MSG {

  /**
   * One controller for every test in the class, started once; tests tell their sessions apart by
   * user name.
   */
  static SDesktopServerController con;

  @BeforeClass
  public static void startServer() throws Exception {
    con = ViewerProbe.newController();
  }

  /**
   * Polls up to 10 s for the session of user.
   */
  static SDesktopServerInstance instanceOf(String user) throws Exception {
    for (int i = 0; i < 200; i++) {
      // The list is read holding con.LOCK; the sleep stays outside the lock so the server can add
      // the session meanwhile.
      synchronized (con.LOCK) {
        for (int k = 0; k < con.instances.size(); k++) {
          SDesktopServerInstance s = (SDesktopServerInstance) con.instances.get(k);
          if (s.username.equals(user)) return s;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no session of " + user);
  }

  @Test(timeout = 60000)
  public void chatUsersWhiteboardAndLeaving() throws Exception {
    ViewerProbe alice = ViewerProbe.join(con, "alice");
    ViewerProbe bob = ViewerProbe.join(con, "bob");

    alice.command("chat hello bob");
    // Both the sender and the other viewer get the chat: the text at index 0, the sender's name at
    // 1.
    for (ViewerProbe v : new ViewerProbe[] { alice, bob }) {
      Message m = v.next(MESSAGE_SEND);
      assertEquals("hello bob", m.getAsString(0));
      assertEquals("alice", m.getAsString(1));
    }
    Message users = bob.next(MESSAGE_USERLIST);
    while (users.getAsInt(0) != 2) users = bob.next(MESSAGE_USERLIST);
    assertTrue(users.getAsString(1).startsWith("alice (") && users.getAsString(2).startsWith("bob ("));

    // a whiteboard message goes to every session
    Message wb = new Message(0x80001);
    wb.append("line 1,2 3,4");
    alice.send(SDesktopServerInstance.CHANNEL_WHITEBOARD, wb);
    // The whiteboard message reaches bob with its text unchanged.
    assertEquals("line 1,2 3,4", bob.next(0x80001).getAsString(0));

    // a viewer that leaves ends its session and its user
    SDesktopServerInstance aliceSession = instanceOf("alice");
    alice.stop();
    // Waits up to 5 s for the session to notice the closed connection.
    for (int i = 0; i < 100 && !aliceSession.dead; i++) Thread.sleep(50);
    assertTrue(aliceSession.dead);
    assertEquals(Arrays.asList(new Object[] { "bob" }), Arrays.asList(con.getRegisteredUsers()));
    // Skips user lists until one counts a single user.
    do users = bob.next(MESSAGE_USERLIST); while (users.getAsInt(0) != 1);
    bob.stop();
  }

  @Test(timeout = 60000)
  public void clipboardTextBothWays() throws Exception {
    ViewerProbe v = ViewerProbe.join(con, "clip");
    // The check mark makes the text non-ASCII, so the clipboard path must keep the encoding.
    v.command("clip from the viewer ✓");
    awaitClipboard("from the viewer ✓");

    ClipboardUtil.setClipboardAsText("from the server");
    v.command("getclip");
    Message m = v.next(CLIP_PUTSTRING);
    // The server sends clipboard text as compressed UTF-8 bytes.
    assertEquals("from the server", com.syrorio.utils.CompressionUtil.decompressString((byte[]) m.get(0), "UTF-8"));

    // a paste of the same text sets it again once the clipboard has changed in between
    Message paste = new Message(CLIP_PUTSTRING_AND_PASTE);
    paste.append(com.syrorio.utils.CompressionUtil.compressString("pasted", "UTF-8"));
    v.send(SDesktopServerInstance.CHANNEL_CLIPBOARD, paste);
    awaitClipboard("pasted");
    v.command("clip other");
    awaitClipboard("other");
    // The clipboard now holds "other", so the same paste message must set "pasted" again.
    v.send(SDesktopServerInstance.CHANNEL_CLIPBOARD, paste);
    awaitClipboard("pasted");
    v.stop();
  }

  static void awaitClipboard(String text) throws Exception {
    // Up to 5 s for the clipboard to change.
    for (int i = 0; i < 100 && !text.equals(ClipboardUtil.getClipboardAsText()); i++) Thread.sleep(50);
    assertEquals(text, ClipboardUtil.getClipboardAsText());
  }

  @Test(timeout = 60000)
  public void toolMessagesChangeTheToolState() throws Exception {
    ViewerProbe v = ViewerProbe.join(con, "tools");
    SDesktopServerInstance s = instanceOf("tools");
    v.command("tool 0xF00008 on Wait Working");
    for (int i = 0; i < 100 && (AsyncServer.blankWindow == null || !AsyncServer.blankWindow.isShowing()); i++) Thread.sleep(50);
    assertTrue(AsyncServer.blankWindow.isShowing());
    v.command("tool 0xF00008 off");
    // Turning the tool off sets blankWindow back to null, not just hidden.
    for (int i = 0; i < 100 && AsyncServer.blankWindow != null; i++) Thread.sleep(50);
    assertNull(AsyncServer.blankWindow);

    // Hardware grabs are on for a new session until the viewer turns them off.
    assertTrue(s.screen.useHardwareAcceleratedScreenGrabs);
    v.command("tool 0xF00002 off");
    for (int i = 0; i < 100 && s.screen.useHardwareAcceleratedScreenGrabs; i++) Thread.sleep(50);
    assertFalse(s.screen.useHardwareAcceleratedScreenGrabs);
    v.stop();
  }

  @Test(timeout = 60000)
  public void filesArriveWholeAndBadNamesAreRefused() throws Exception {
    File dir = Files.createTempDirectory("recv").toFile();
    File src = Files.createTempDirectory("send").toFile();
    byte[] dat = new byte[200000];
    new Random(1).nextBytes(dat);
    Arrays.fill(dat, 100000, 200000, (byte) 7); // compressible half: sent gzipped
    File f = new File(src, "data.bin");
    FileOutputStream out = new FileOutputStream(f);
    out.write(dat);
    out.close();

    ViewerProbe v = ViewerProbe.join(con, "files");
    // Three commands: sendas with no name, sendas with a name leading out of dir, then send under
    // the file's own name.
    v.command("sendas " + f + " " + dir, "sendas " + f + " " + dir + " ../escaped.bin", "send " + f + " " + dir);
    File got = new File(dir, "data.bin");
    // Waits up to 10 s for the whole file; the extra 200 ms gives the transfer time to finish
    // before the file is checked.
    for (int i = 0; i < 200 && got.length() < dat.length; i++) Thread.sleep(50);
    Thread.sleep(200);
    assertArrayEquals(dat, Files.readAllBytes(got.toPath()));
    // Times are compared in whole seconds, as file systems may keep them coarser than
    // milliseconds.
    assertEquals(f.lastModified() / 1000, got.lastModified() / 1000);
    // the empty name and the name leading out of the folder wrote nothing
    assertEquals(Arrays.asList(new String[] { "data.bin" }), Arrays.asList(dir.list()));
    assertFalse(new File(dir.getParentFile(), "escaped.bin").exists());
    v.stop();
  }

  @Test(timeout = 60000)
  public void soundBytesBothWays() throws Exception {
    boolean was = CentralDebugging.ENABLE_AUDIO;
    // The flag is static and shared; it is put back in finally even when an assertion fails.
    CentralDebugging.ENABLE_AUDIO = true;
    try {
      ViewerProbe v = ViewerProbe.join(con, "sound");
      SDesktopServerInstance s = instanceOf("sound");
      // A Vector, since the listener is called on a server thread while the test reads the list.
      final java.util.List heard = new java.util.Vector();
      s.sound.addSoundListener(new ProxiedSoundListener() {
        public void soundBytes(byte[] dat) { heard.add(dat); }
      });
      Message m = new Message(0xA0001); // sound bytes
      m.append(new byte[] { 1, 2, 3 });
      v.send(SDesktopServerInstance.CHANNEL_SOUND, m);
      for (int i = 0; i < 100 && heard.isEmpty(); i++) Thread.sleep(50);
      assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) heard.get(0));

      // Offset 1, length 2 of {9, 8, 7, 6} sends {8, 7}.
      s.sound.sendSoundBytes(new byte[] { 9, 8, 7, 6 }, 1, 2);
      assertArrayEquals(new byte[] { 8, 7 }, (byte[]) v.next(0xA0001).get(0));
      v.stop();
    } finally {
      CentralDebugging.ENABLE_AUDIO = was;
    }
  }

  @Test(timeout = 60000)
  public void callbackConnectsToAListeningViewer() throws Exception {
    final ViewerProbe v = new ViewerProbe("called");
    final int port = ViewerProbe.freePort();
    Thread t = new Thread() {
      public void run() {
        try { v.listen(port); } catch (Exception x) { x.printStackTrace(); }
      }
    };
    t.start();
    // Gives the viewer time to start listening before the server connects out.
    Thread.sleep(500);
    con.connectOut("127.0.0.1", port);
    // Waits up to 20 s for listen to return with the connection made.
    t.join(20000);
    v.command("chat called back");
    // A viewer's own chat comes back to it, so the called-back session carries messages.
    assertEquals("called back", v.next(MESSAGE_SEND).getAsString(0));
    v.stop();
  }
}
