package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.*;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screen as a viewer decodes it, and the viewer's input, through the session SimpleDesktopServer runs. */
public class ScreenInputTest implements MSG, GC {

  /**
   * One controller shared by all tests in the class.
   */
  static SDesktopServerController con;
  static JFrame window;
  static JTextField field;
  /**
   * Static so the panel's paint reads the colour a test has just set.
   */
  static Color spot = Color.RED;
  static Robot robot;

  @BeforeClass
  public static void start() throws Exception {
    con = ViewerProbe.newController();
    robot = new Robot();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        window = new JFrame();
        window.setUndecorated(true);
        JPanel noise = new JPanel() {
          protected void paintComponent(Graphics g) {
            // The same seed on every paint repeats the same noise, so between grabs only the
            // square can change.
            Random r = new Random(3);
            for (int y = 0; y < getHeight(); y += 4)
              for (int x = 0; x < getWidth(); x += 4) {
                g.setColor(new Color(r.nextInt(0x1000000)));
                g.fillRect(x, y, 4, 4);
              }
            g.setColor(spot);
            g.fillRect(100, 30, 40, 40); // on the screen 140,70 to 180,110: in the chunk at 128,64
          }
        };
        noise.setLayout(new java.awt.BorderLayout());
        field = new JTextField();
        field.getCaret().setBlinkRate(0); // a blinking caret would change the screen under the test
        noise.add(field, java.awt.BorderLayout.SOUTH);
        // dragging the window moves it, as a title bar would
        java.awt.event.MouseAdapter drag = new java.awt.event.MouseAdapter() {
          Point from;
          public void mousePressed(java.awt.event.MouseEvent e) { from = e.getLocationOnScreen(); }
          public void mouseDragged(java.awt.event.MouseEvent e) {
            Point to = e.getLocationOnScreen();
            window.setLocation(window.getX() + to.x - from.x, window.getY() + to.y - from.y);
            from = to;
          }
        };
        noise.addMouseListener(drag);
        noise.addMouseMotionListener(drag);
        window.setContentPane(noise);
        // At 40,40 the square lies on the screen at 140,70 to 180,110; tests that move the window
        // put it back here.
        window.setBounds(40, 40, 320, 200);
        window.setVisible(true);
      }
    });
  }

  @AfterClass
  public static void stop() {
    window.dispose();
  }

  static void settle() throws Exception {
    // waitForIdle clears pending events; the pause gives painting time to reach the screen before
    // a grab.
    robot.waitForIdle();
    Thread.sleep(300);
  }

  /** pixels of the viewer's screen that differ from this display */
  static int differences(ViewerProbe v) throws Exception {
    Rectangle r = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    // The viewer's screen copy must be the display's full size for the pixel-by-pixel compare.
    assertEquals(r.width, v.screen.width);
    assertEquals(r.height, v.screen.height);
    int[] shown = robot.createScreenCapture(r).getRGB(0, 0, r.width, r.height, null, 0, r.width);
    int n = 0;
    // Alpha is masked off; the viewer's pixels hold RGB only.
    for (int i = 0; i < shown.length; i++) if ((shown[i] & 0xffffff) != v.screen.pixels[i]) n++;
    return n;
  }

  @Test(timeout = 60000)
  public void screenUpdatesFollowTheDisplay() throws Exception {
    settle();
    ViewerProbe v = ViewerProbe.join(con, "screen");
    v.next(SCREEN_SIZE);
    assertTrue(v.screen.request(v));
    assertEquals(0, differences(v));
    // the black around the window is sent once and then named from the chunk cache
    assertTrue(v.screen.cachedChunks > 0);

    // a change inside one chunk sends that chunk alone (the square lies in one 64x64 chunk)
    spot = Color.GREEN;
    window.repaint();
    settle();
    assertTrue(v.screen.request(v));
    assertEquals(1, v.screen.chunks);
    assertEquals(0, differences(v));

    v.command("move 500 360");
    // With the pointer at 500,360 and the window at 400,300, the pointer rests 100,60 inside the
    // window, on the noise, not the field.
    window.setLocation(400, 300);
    settle();
    assertTrue(v.screen.request(v));
    assertEquals(0, differences(v));

    // a window the viewer drags goes as a translation of its rows, then the chunks still unlike
    v.send(SDesktopServerInstance.CHANNEL_INPUT, button(INPUT_MOUSE_PRESS));
    // Moving while the button is held drags the window by 30,20, to 430,320.
    v.command("move 530 380");
    settle();
    assertTrue(v.screen.request(v));
    v.send(SDesktopServerInstance.CHANNEL_INPUT, button(INPUT_MOUSE_RELEASE));
    assertEquals(new Point(430, 320), window.getLocation());
    assertTrue(v.screen.movedRows > 0);
    assertEquals(0, differences(v));
    v.stop();
    // Back to 40,40, where the other tests expect the square.
    window.setLocation(40, 40);
  }

  static Message button(int type) {
    Message m = new Message(type);
    m.append(1);
    return m;
  }

  @Test(timeout = 60000)
  public void clickAndTypedTextReachAField() throws Exception {
    settle();
    ViewerProbe v = ViewerProbe.join(con, "input");
    Point p = field.getLocationOnScreen();
    // The click lands 20,5 inside the field to focus it before typing; the last move gives a point
    // to wait for.
    v.command("click " + (p.x + 20) + " " + (p.y + 5), "type Typed: a-Z 1!@#", "move 7 9");
    // Commands run in order, so the pointer at 7,9 means the click and typing are done too.
    for (int i = 0; i < 100 && !MouseInfo.getPointerInfo().getLocation().equals(new Point(7, 9)); i++) Thread.sleep(50);
    assertEquals(new Point(7, 9), MouseInfo.getPointerInfo().getLocation());
    settle();
    assertEquals("Typed: a-Z 1!@#", field.getText());
    v.stop();
  }

  @Test(timeout = 60000)
  public void aRequestedAreaComesAsPngs() throws Exception {
    settle();
    ViewerProbe v = ViewerProbe.join(con, "area");
    v.next(SCREEN_SIZE);
    Thread.sleep(1000); // the size goes out at most once a second
    Rectangle area = new Rectangle(30, 30, 200, 100);
    Message m = new Message(0x30016); // the area to send
    m.append(area.x); m.append(area.y); m.append(area.width); m.append(area.height);
    v.send(SDesktopServerInstance.CHANNEL_SCREEN, m);
    // The server answers with a size message whose width, at index 2, is the area's.
    m = v.next(SCREEN_SIZE);
    assertEquals(area.width, m.getAsInt(2));

    // the grab covers the area only, with every pixel as it is (no enc bits)
    m = new Message(SCREEN_GRAB);
    // x and y share one int, 16 bits each: 30 << 16 | 30 = 1966110; width and height below give
    // 200 << 16 | 100 = 13107300.
    m.append(area.x << 16 | area.y);
    m.append(area.width << 16 | area.height);
    m.append((FIL_CHUNKS_64 - 50) << 27);
    v.send(SDesktopServerInstance.CHANNEL_SCREEN, m);
    BufferedImage got = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
    // PNG pieces, then the pointer's place
    while ((m = v.next(0x30017, 0x30019)).getType() == 0x30017) {
      // Each piece holds a Base64 PNG at index 2, drawn at its x and y (indexes 0 and 1) within
      // the area.
      byte[] png = Base64.getDecoder().decode((byte[]) m.get(2));
      got.getGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(png)), m.getAsInt(0), m.getAsInt(1), null);
    }
    BufferedImage shown = robot.createScreenCapture(area);
    // PNG is lossless, so every pixel must match the screen exactly.
    for (int y = 0; y < area.height; y++)
      for (int x = 0; x < area.width; x++)
        assertEquals(x + "," + y, shown.getRGB(x, y), got.getRGB(x, y));
    v.stop();
  }
}
