/*
 * Checks each CRC class against the check string 123456789, and CRC32 also against the JDK's own.
 * It then checks that BlowfishCRC gives the same digest however its input is split across add
 * calls.
 */
package com.syrorio.utils.crc;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class CRCTest {

  private static final byte[] CHECK = "123456789".getBytes();

  /**
   * Resets before adding, so one CRC object can be reused across calls without carry-over.
   */
  private static String hex(CRC crc, byte[] data) {
    crc.reset();
    crc.add(data);
    return hex(crc.getDigest());
  }

  private static String hex(byte[] d) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < d.length; i++) {
      // OR-ing in 0x100 and dropping the first digit pads each byte to two hex digits: 0x0a gives
      // "10a" and then "0a".
      sb.append(Integer.toHexString(0x100 | (d[i] & 0xff)).substring(1));
    }
    return sb.toString();
  }

  @Test
  public void checkValues() {
    assertEquals("31", hex(new XOR(), CHECK));
    assertEquals("bb3d", hex(new CRC16(), CHECK));
    java.util.zip.CRC32 jdk = new java.util.zip.CRC32();
    jdk.update(CHECK);
    assertEquals(Long.toHexString(jdk.getValue()), hex(new CRC32(), CHECK));
    assertEquals("cbf43926", hex(new CRC32(), CHECK));
    assertEquals("995dc9bbdf1939fa", hex(new CRC64(), CHECK));
    // CompoundCRC's digest is the CRC16, CRC32 and CRC64 digests joined in that order.
    assertEquals("bb3d" + "cbf43926" + "995dc9bbdf1939fa", hex(new CompoundCRC(), CHECK));
    assertEquals("00000000091e01de", hex(new Adler32CRC(), CHECK));
  }

  /** BlowfishCRC hashes in 76 byte windows; getDigest between adds must not change the result. */
  @Test
  public void blowfishCrcWindows() {
    byte[] data = new byte[200];
    new Random(1).nextBytes(data);
    BlowfishCRC crc = new BlowfishCRC(4);
    String whole = hex(crc, data);
    // BlowfishCRC(4) yields four bytes, which is eight hex digits.
    assertEquals(8, whole.length());

    crc.reset();
    crc.add(data, 0, 100);
    // The case under test is a getDigest call between the two adds.
    crc.getDigest();
    crc.add(data, 100, 100);
    assertEquals(whole, hex(crc.getDigest()));

    data[199] ^= 1;
    assertFalse(whole.equals(hex(crc, data)));
  }
}
