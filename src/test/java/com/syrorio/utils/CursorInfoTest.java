/*
 * Builds CursorInfo objects by hand in three byte orders and checks that getImage turns each into
 * the same ARGB pixels. A second case checks that a tall image is cut down to its first frame.
 */
package com.syrorio.utils;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class CursorInfoTest {

  static CursorInfo cursor(int w, int h, byte format, int[] argb) {
    CursorInfo c = new CursorInfo();
    c.width = w;
    c.height = h;
    c.pixelFormat = format;
    c.data = new byte[w * h * 4];
    c.dataLength = c.data.length;
    // For byte k of a pixel, the shift picks which ARGB byte it holds: RGBA stores R, G, B, A
    // (shifts 16, 8, 0, 24), BGRA stores B, G, R, A, and the fallback ARGB stores A, R, G, B.
    int[] shift = format == CursorInfo.FORMAT_RGBA ? new int[] { 16, 8, 0, 24 }
        : format == CursorInfo.FORMAT_BGRA ? new int[] { 0, 8, 16, 24 } : new int[] { 24, 16, 8, 0 };
    for (int i = 0; i < argb.length; i++)
      for (int k = 0; k < 4; k++)
        c.data[i * 4 + k] = (byte) (argb[i] >>> shift[k]);
    return c;
  }

  @Test
  public void imageFromEachPixelOrder() {
    int[] px = new int[8 * 8];
    // Alpha varies as well (i*37 in the top byte), so a misplaced alpha byte would fail the
    // comparison.
    for (int i = 0; i < px.length; i++) px[i] = ((i * 37) << 24) | (i * 0x030507);
    byte[] formats = { CursorInfo.FORMAT_ARGB, CursorInfo.FORMAT_BGRA, CursorInfo.FORMAT_RGBA };
    for (int f = 0; f < formats.length; f++) {
      BufferedImage img = cursor(8, 8, formats[f], px).getImage();
      assertEquals(8, img.getWidth());
      for (int i = 0; i < px.length; i++) {
        assertEquals("format " + f + " pixel " + i, px[i], img.getRGB(i % 8, i / 8));
      }
    }
  }

  @Test
  public void tallCursorKeepsItsFirstFrame() {
    // 8x40: rows 0-15 drawn, 16-19 empty, then a second frame
    int[] px = new int[8 * 40];
    for (int i = 0; i < px.length; i++) px[i] = (i / 8 < 16 || i / 8 >= 20) ? 0xff00ff00 : 0;
    CursorInfo c = cursor(8, 40, CursorInfo.FORMAT_ARGB, px);
    BufferedImage img = c.getImage();
    // The split is expected at row 17, and both the image and the height field shrink to 18 rows,
    // so row 17, inside the empty gap, reads as transparent.
    assertEquals(17, c.firstPossibleFrameSplit);
    assertEquals(18, img.getHeight());
    assertEquals(18.0, c.height, 0);
    assertEquals(0xff00ff00, img.getRGB(3, 15));
    assertEquals(0, img.getRGB(3, 17));
  }
}
