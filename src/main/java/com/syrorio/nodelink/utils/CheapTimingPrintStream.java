/*
 * A PrintStream whose println(Object) and println(String) prefix each line with a millisecond
 * stamp and the time elapsed since the previous such line.
 */
package com.syrorio.nodelink.utils;

import java.io.OutputStream;
import java.io.PrintStream;

public class CheapTimingPrintStream
  extends PrintStream {
  
  //=====================================================================
  public static boolean usedForStdout = false;
  long previous;

  //=====================================================================
  public CheapTimingPrintStream(OutputStream x) {
    super(x);
    previous = getMillis();
  }
  
  //=====================================================================
  public long getMillis() {
    // Keeps the last six digits of epoch milliseconds and adds 8000000, so stamps run from 8000000
    // to 8999999 and wrap every 1000 seconds, which can make one difference negative.
    return (System.currentTimeMillis() % 1000000)+8000000;
  }
  
  //=====================================================================
  public void println(Object x) {
    long now = getMillis();
    // Produces lines such as "8123456 (+15) message".
    super.println(new StringBuffer()
      .append(now).append(" (+").append(now-previous)
      .append(") ").append(x).toString());
    previous = now;
  }
  
  //=====================================================================
  public void println(String x) {
    // Routed to the Object overload so String lines get the same prefix.
    println((Object)x);
  }
}
