package com.syrorio.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScreenFilteringTest {

  static final int W = 100, H = 80, CHUNK = 32;

  /** One pass as the grabber runs it: the chunks that differ from the filter's previous screen. */
  static List changedChunks(FilteringUtil filter, int[] frame, int gx, int gy, int gw, int gh) throws Exception {
    // Serves the grab area out of frame, a W-pixel-wide screen.
    ScreenUtil grab = new IntArrayScreenUtil(gx, gy, gw, gh, W, frame);
    // Every pass is bracketed by chunksBegin and chunksFinished.
    filter.chunksBegin(W, H, gx, gy, gw, gh);
    // When the filter asks for all chunks, each chunk counts as changed without comparing.
    boolean all = filter.mustSendAllChunks();
    List changed = new ArrayList();
    for (int cy = 0; cy < gh; cy += CHUNK) {
      for (int cx = 0; cx < gw; cx += CHUNK) {
        // Edge chunks are cut to what is left: 70 wide gives 32, 32 and 6.
        NonNativeLogicalArray dev = grab.fetchArray(cx, cy, Math.min(CHUNK, gw - cx), Math.min(CHUNK, gh - cy));
        LogicalArray prev = filter.getLogicalArrayForChunk(cx, cy, dev.getWidth(), dev.getHeight());
        boolean diff = all;
        for (int y = 0; y < dev.getHeight(); y++)
          for (int x = 0; x < dev.getWidth(); x++)
            diff |= dev.getXY(x, y) != prev.getXY(x, y);
        if (diff) {
          changed.add(cx + "," + cy);
          // Only changed chunks are stored back, so the next pass compares against them.
          filter.setLogicalArrayForPreviousChunk(dev);
        }
      }
    }
    filter.chunksFinished();
    return changed;
  }

  @Test
  public void changeDetectionOnSyntheticFrames() throws Exception {
    int[] frame = new int[W * H];
    // 7919 is odd, so all 8000 pixels differ in their low 24 bits.
    for (int i = 0; i < frame.length; i++) frame[i] = 0xff000000 | (i * 7919);
    FilteringUtil filter = new NonNativeFilteringUtil();
    // grab area 10,5 70x60: chunks at 0/32/64 across and 0/32 down
    assertEquals(6, changedChunks(filter, frame, 10, 5, 70, 60).size());
    // The same frame again: nothing has changed.
    assertEquals(0, changedChunks(filter, frame, 10, 5, 70, 60).size());

    int[] next = (int[]) frame.clone();
    next[(5 + 40) * W + 10 + 69] = 0xffffffff; // grab-relative 69,40: edge chunk 64,32
    next[0] = 0xffffffff; // outside the grab area
    assertEquals(Arrays.asList(new Object[] { "64,32" }), changedChunks(filter, next, 10, 5, 70, 60));
    assertEquals(0, changedChunks(filter, next, 10, 5, 70, 60).size());

    // the stored previous screen is in screen coordinates
    assertEquals(0xffffffff, ((NonNativeFilteringUtil) filter).getEntireScreen().getXY(79, 45));

    // After clearScreen, the next pass reports all six chunks again.
    filter.clearScreen();
    assertEquals(6, changedChunks(filter, next, 10, 5, 70, 60).size());
  }

  @Test
  public void blankGrabs() {
    int[] px = new int[12];
    Arrays.fill(px, 0xff123456);
    // A 4x3 grab of one colour is blank, and so is an empty grab.
    assertTrue(new IntArrayScreenUtil(4, 3, px).isBlank());
    assertTrue(new IntArrayScreenUtil(0, 0, new int[0]).isBlank());
    // Only the last pixel differs. A 3x2 window on the 4-wide array never reaches index 11.
    px[11] = 0;
    assertFalse(new IntArrayScreenUtil(4, 3, px).isBlank());
    // a window onto a larger image looks only at its own pixels
    assertTrue(new IntArrayScreenUtil(0, 0, 3, 2, 4, px).isBlank());
  }

  @Test
  public void translateWithOverlapAndClip() {
    int w = 10, h = 6;
    int[] src = new int[w * h + 5];
    for (int i = 0; i < src.length; i++) src[i] = i;
    // Five extra ints past w*h show any write beyond the logical array.
    NonNativeLogicalArray a = new NonNativeLogicalArray(w, h, src, w, 0);
    // down and right over itself
    LogicalArrayUtil.translate(a, 1, 1, 4, 3, 3, 2);
    // The 4x3 block at 1,1 moves to 3,2 and the two overlap. Each target must still hold its
    // original source index.
    for (int y = 0; y < 3; y++)
      for (int x = 0; x < 4; x++)
        assertEquals((1 + y) * w + 1 + x, a.getXY(3 + x, 2 + y));
    assertEquals(w + 1, a.getXY(1, 1)); // uncovered source stays

    // up and left, in a view with a stride and offset
    for (int i = 0; i < src.length; i++) src[i] = i;
    // The view starts at column 2, row 1 of src, so view x,y is src[(1+y)*10+2+x].
    NonNativeLogicalArray v = new NonNativeLogicalArray(6, 4, src, w, 2, 1);
    LogicalArrayUtil.translate(v, 1, 1, 5, 3, 0, 0);
    for (int y = 0; y < 3; y++)
      for (int x = 0; x < 5; x++)
        assertEquals((2 + y) * w + 3 + x, v.getXY(x, y));
    assertEquals(w + 2 + 5, v.getXY(5, 0)); // column outside the block untouched

    // one scanline along itself, and a move partly off the array is clipped
    for (int i = 0; i < src.length; i++) src[i] = i;
    // Row 0 shifted right by 2 over itself gives 0,1,0..7. This only works if the copy runs from
    // the right end. src[10] stays.
    LogicalArrayUtil.translate(a, 0, 0, 8, 1, 2, 0);
    assertArrayEquals(new int[] { 0, 1, 0, 1, 2, 3, 4, 5, 6, 7, 10 }, Arrays.copyOf(src, 11));
    // Of the 4x2 block moved to 8,5, only 2 columns and 1 row fit in the 10x6 array. The rest is
    // clipped.
    LogicalArrayUtil.translate(a, 6, 4, 4, 2, 8, 5);
    assertEquals(4 * w + 6, a.getXY(8, 5));
    assertEquals(4 * w + 7, a.getXY(9, 5));
    assertEquals(w * h, src[w * h]); // nothing written past the array
  }

  @Test
  public void streamRoundTrip() throws Exception {
    int[] src = new int[] { 5, 5, 5, 5, 5, 5, 1, 1, 9, -3, 1, 2, 8 };
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // The whole source array is written, including cells outside the 3x2 view, as the loop below
    // checks.
    new NonNativeLogicalArray(3, 2, src, 4, 4).toStream(out);
    NonNativeLogicalArray back = NonNativeLogicalArray.fromStream(new java.io.ByteArrayInputStream(out.toByteArray()));
    assertEquals(3, back.getWidth());
    assertEquals(2, back.getHeight());
    for (int i = 0; i < src.length; i++) {
      // the run marker value 1 comes back as 2
      assertEquals(src[i] == 1 ? 2 : src[i], back.source[i]);
    }
    assertEquals(9, back.getXY(0, 1)); // the view's stride and offset survive
    // 72 bytes is four bytes for each value plus 20. Packing the run of fives must come in under
    // it.
    assertTrue(out.size() < 4 * (5 + src.length)); // runs are packed

    byte[] bad = out.toByteArray();
    bad[19] = -1; // length -1
    try {
      NonNativeLogicalArray.fromStream(new java.io.ByteArrayInputStream(bad));
      fail();
    } catch (java.io.IOException expected) {
    }
  }
}
