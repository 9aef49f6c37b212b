/*
 * Builds one byte sequence from writes aimed at either end. Writes to the end go in order into
 * end; writes after writeToBeginning go in order into condenser, and each call to writeToBeginning
 * or toByteArray reverses that block and appends it to start, which so holds the whole prefix
 * backwards. toByteArray reads start from last byte to first, then end in order, so each newer
 * beginning block lands ahead of older ones.
 */
package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * An OutputStream that allows writes to the beginning
 * as well as to the end, as needed.
 * <br><br>
 * This is useful for building messages.<br><br>
 *
 * This class is not Thread-safe.
 *
 */

public class DEBOS extends OutputStream {
  OpenByteArrayOutputStream condenser = new OpenByteArrayOutputStream();
  OpenByteArrayOutputStream start = new OpenByteArrayOutputStream();
  OpenByteArrayOutputStream end = new OpenByteArrayOutputStream();
  boolean toend = true;
  
  public DEBOS() {
  }
  
  public void reset() {
    toend = true;
    condenser.reset();
    start.reset();
    end.reset();
  }
  
  public int size() {
    return condenser.size() + start.size() + end.size();
  }
  
  public void chopBytesFromEnd(int n) {
    // Only end is trimmed, wherever writes currently go.
    end.setSize(end.size()-n);
  }
  
  public void chopBytesFromStart(int n) {
    // Pending condenser bytes lose the n written last; otherwise start loses its last n, which are
    // the first n bytes of the output.
    if (condenser.size()>0) {
      condenser.setSize(condenser.size()-n);
    } else {
      start.setSize(start.size()-n);
    }
  }
  
  public void writeToEnd() { toend = true; }
  public void writeToBeginning() {
    // The current block is moved onto start first, so the writes that follow form a new block
    // placed ahead of it.
    condenseOntoStart();
    toend = false;
  }
  
  public void write(int b)
    throws java.io.IOException
  {
    if (toend) {
      end.write(b);
    } else {
      condenser.write(b);
    }
  }
  
  public void write(byte[] b)
    throws java.io.IOException
  {
    write(b,0,b.length);
  }
  
  public void write(byte[] b, int off, int len)
    throws java.io.IOException
  {
    if (toend) {
      end.write(b,off,len);
    } else {
      condenser.write(b,off,len);
    }
  }
  
  /**
   * E.g. writing block CD, then block AB, leaves start as DCBA, which toByteArray reads back as
   * ABCD.
   */
  private void condenseOntoStart() {
    if (condenser.size()>0) {
      byte[] data = condenser.getByteArray();
      int len = condenser.size();
      condenser.reset();
      
      // reverse it, since start is kept in reverse order
      int lenm1 = len-1;
      int len2 = len/2;
      for (int i=0;i<len2;i++) {
        byte swap = data[i];
        data[i] = data[lenm1-i];
        data[lenm1-i] = swap;
      }
      
      start.write(data,0,len);
    }
  }
  
  public byte[] toByteArray() {
    condenseOntoStart();
    
    byte[] fin = new byte[start.size()+end.size()];
    int N = 0;
    
    byte[] data = start.getByteArray();
    int len = start.size();
    for (int i=len-1;i>=0;i--) {
      fin[N++]=data[i];
    }
    
    byte[] data1 = end.getByteArray();
    int len1 = end.size();
    System.arraycopy(data1,0,fin,N,len1);
    return fin;
  }
  
  /**
   * Self-test: writes two halves to the beginning in reverse order
   * and checks the result.
   */
  public static void main(String args[])
    throws Exception
  {
    // Writing the second half to the beginning and then the first half must give back the original
    // 1000 bytes.
    byte[] rand = new byte[1000];
    Random r = new Random();
    r.nextBytes(rand);
    
    DEBOS exp = new DEBOS();
    
    exp.writeToBeginning();
    exp.write(rand,500,500);
    
    exp.writeToBeginning();
    exp.write(rand,0,500);
    
    exp.writeToEnd();
    
    byte[] result = exp.toByteArray();
    
    if (!Arrays.equals(rand,result)) {
      System.out.println("FAIL!");
    } else
      System.out.println("All OK :)");
  }
  
}
