/*
 * Writes a string, a long, a boolean, an ASCII string and raw bytes with DataUtils, followed by
 * bytes for a char and two lines. It reads them back in the same order and expects an EOFException
 * once the data runs out, including for an int that is cut short.
 */
package com.syrorio.nodelink.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class DataUtilsTest {

  @Test
  public void roundTripThenEofAtTheEnd() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataUtils.writeString(out, "n\u00e4me");
    DataUtils.writeLong(out, -5000000000L);
    DataUtils.writeBoolean(out, true);
    DataUtils.writeStringASCII(out, "oob");
    DataUtils.writeBytes(out, new byte[] {1, 2, 3});
    // The bytes 0 and 0x41 read back as the char 'A'. Then comes "line" ended by \r\n, and a last
    // "x" with no line ending.
    out.write(new byte[] {0, 0x41, 'l', 'i', 'n', 'e', '\r', '\n', 'x'});
    ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
    // 100 is the largest length the read accepts.
    assertEquals("n\u00e4me", DataUtils.readNString(in, 100));
    assertEquals(-5000000000L, DataUtils.readLong(in));
    assertTrue(DataUtils.readBoolean(in));
    assertEquals("oob", DataUtils.readNStringASCII(in, 100));
    assertArrayEquals(new byte[] {1, 2, 3}, DataUtils.readNBytes(in, 3));
    assertEquals('A', DataUtils.readChar(in));
    // trim removes any \r that readLine leaves on the line.
    assertEquals("line", new String(DataUtils.readLine(in)).trim());
    // A last line with no terminator is still returned when the stream ends.
    assertEquals("x", new String(DataUtils.readLine(in)));
    try {
      DataUtils.readInt(in);
      fail("read past the end");
    } catch (EOFException expected) {
    }
    try {
      // Two of the four bytes must give EOFException rather than a partial value.
      DataUtils.readInt(new ByteArrayInputStream(new byte[] {0, 0}));
      fail("read a cut int");
    } catch (EOFException expected) {
    }
  }
}
