/*
 * Round-trips long, int and short values through byte arrays at various offsets, and checks that
 * DEBOS can place later writes in front of earlier ones.
 */
package com.syrorio.nodelink.utils;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class ByteUtilsTest {

  @Test
  public void longIntShortRoundTrip() {
    byte[] b = new byte[12];
    ByteArrayUtils.writeLong(b, 2, -261456134204876L);
    assertEquals(-261456134204876L, ByteArrayUtils.readLong(b, 2));
    // Writing the int at offset 0 overwrites the start of the long, which was already checked.
    // 0x80FF0102 has its top bit set, so the sign is tested too.
    ByteArrayUtils.writeInt(b, 0, 0x80FF0102);
    assertEquals(0x80FF0102, ByteArrayUtils.readInt(b, 0));
    // Offset 10 uses the last two of the 12 bytes.
    ByteArrayUtils.writeShort(b, 10, (short) -2);
    assertEquals(-2, ByteArrayUtils.readShort(b, 10));
  }

  @Test
  public void debosWritesSecondHalfFirst() throws Exception {
    byte[] rand = new byte[1000];
    new Random(7).nextBytes(rand);
    DEBOS exp = new DEBOS();
    // Each writeToBeginning puts the following write in front of what is there. Writing bytes
    // 500..999 and then 0..499 therefore restores the original order.
    exp.writeToBeginning();
    exp.write(rand, 500, 500);
    exp.writeToBeginning();
    exp.write(rand, 0, 500);
    exp.writeToEnd();
    assertArrayEquals(rand, exp.toByteArray());
    assertEquals(1000, exp.size());
  }
}
