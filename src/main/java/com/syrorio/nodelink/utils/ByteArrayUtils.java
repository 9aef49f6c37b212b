/*
 * Encodes long, int and short values big-endian into a byte array starting at offset o, and
 * decodes them back. The writers take each byte most significant first using unsigned shifts, and
 * the readers shift each byte in masked with 0xFF. The caller must make sure o through o+7, o+3 or
 * o+1 lie inside the array, or an ArrayIndexOutOfBoundsException results.
 */
package com.syrorio.nodelink.utils;

//=====================================================================
/**
 * Various actual, simple utilities to manipulate
 * bytes in arrays.
 */
public class ByteArrayUtils {
  //=====================================================================
  public static void writeLong(byte[] dat, int o, long n) {
    dat[o] = (byte)(n >>> 56);
    dat[o+1] = (byte)(n >>> 48);
    dat[o+2] = (byte)(n >>> 40);
    dat[o+3] = (byte)(n >>> 32);
    dat[o+4] = (byte)(n >>> 24);
    dat[o+5] = (byte)(n >>> 16);
    dat[o+6] = (byte)(n >>> 8);
    dat[o+7] = (byte)(n >>> 0);
  }
  
  //=====================================================================
  public static long readLong(byte[] dat, int o) {
    long n = 0;
    for (int i = 0; i < 8; i++) {
      // The mask stops sign extension. Without it, the byte 0xFF would widen to all one bits and
      // wipe out the bytes already shifted in.
      n = (n << 8) | (dat[o+i] & 0xFF);
    }
    return n;
  }

  //=====================================================================
  public static void writeInt(byte[] dat, int o, int n) {
    // For example, 0x01020304 is written as 01 02 03 04.
    dat[o] = (byte)(n >>> 24);
    dat[o+1] = (byte)(n >>> 16);
    dat[o+2] = (byte)(n >>> 8);
    dat[o+3] = (byte)(n >>> 0);
  }
  
  //=====================================================================
  public static int readInt(byte[] dat, int o) {
    int n = 0;
    for (int i = 0; i < 4; i++) {
      n = (n << 8) | (dat[o+i] & 0xFF);
    }
    return n;
  }

  //=====================================================================
  public static void writeShort(byte[] dat, int o, short n) {
    dat[o] = (byte)(n >>> 8);
    dat[o+1] = (byte)(n >>> 0);
  }
  
  //=====================================================================
  public static short readShort(byte[] dat, int o) {
    short n = 0;
    for (int i = 0; i < 2; i++) {
      // The cast back to short on each step keeps the sign; the bytes FF FE decode to 0xFFFE,
      // which is -2.
      n = (short)((n << 8) | (dat[o+i] & 0xFF));
    }
    return n;
  }
  
  public static void main(String args[]) throws Exception {
    byte b[] = new byte[8];
    // A negative value checks that the sign bits survive the round trip.
    writeLong(b,0,-261456134204876L);
    if(-261456134204876L == readLong(b,0)) {
      System.out.println("SUCCEEDED!");
    }
    else {
      System.out.println("FAILED");
    }
  }
}
