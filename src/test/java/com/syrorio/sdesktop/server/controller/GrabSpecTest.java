package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.*;

import org.junit.Test;

/** How a grab request's enc, comp and colour depth set what each channel byte is sent as. */
public class GrabSpecTest {

  /** what the unsigned byte v is sent as, looked up as ScreenServer does */
  static int sent(GrabSpec g, int v) {
    // The table is indexed by the signed byte plus 128: 200 is -56 as a byte, so entry 72; & 0xff
    // makes the result unsigned again.
    return g.byteModder.ref[128 + (byte) v] & 0xff;
  }

  @Test
  public void encodingRules() {
    GrabSpec full = new GrabSpec(0, 0, 10, 10, 2, 51, 101, 256, 0, null, true, false);
    assertTrue(full.colour && !full.blackIsEmpty && !full.minimiseBandwidth);
    // Full colour with no enc bits sends every value as it is.
    for (int v = 0; v < 256; v++) assertEquals(v, sent(full, v));

    // black is sent as 1 when 0 means unchanged
    GrabSpec bie = new GrabSpec(0, 0, 10, 10, 3, 51, 102, 0, 0, null, true, false);
    assertTrue(bie.colour && bie.blackIsEmpty && bie.minimiseBandwidth);
    assertEquals(1, sent(bie, 0));
    assertEquals(200, sent(bie, 200));

    // a colour depth of 2 levels sends 0 or 255
    GrabSpec two = new GrabSpec(0, 0, 10, 10, 0, 51, 100, 2, 0, null, true, false);
    assertFalse(two.colour);
    // Two levels split at 128: 127 goes to 0, 128 to 255.
    assertEquals(0, sent(two, 127));
    assertEquals(255, sent(two, 128));

    // while dragging, full colour drops to 16 levels
    GrabSpec low = new GrabSpec(0, 0, 10, 10, 2, 51, 100, 256, 0, null, true, true);
    // 20 goes to 17 and 250 to 255, both multiples of 17 (255 / 15).
    assertEquals(17, sent(low, 20));
    assertEquals(255, sent(low, 250));
  }
}
