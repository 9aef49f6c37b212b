/*
 * Prefixes each println(Object) or println(String) line with a seven-digit millisecond stamp, then
 * five spaces when indent is set, one otherwise.
 */
package com.syrorio.nodelink.utils;

import java.io.OutputStream;
import java.io.PrintStream;

public class IndentingPrintStream extends PrintStream {
  public IndentingPrintStream(OutputStream out) {
    super(out);
  }
  
  /**
   * The clock modulo 1000000 plus 8000000, e.g. a time ending 123456 gives 8123456.
   */
  public long getMillis() {
    return (8000000+(System.currentTimeMillis()%1000000L));
  }
  
  boolean indent = false;
  public void setIndent(boolean b) {
    indent = b;
  }
  
  public void println(Object o) {
    if (indent)
      super.println(getMillis()+"     "+o);
    else
      super.println(getMillis()+" "+o);
  }
  
  public void println(String s) {
    println((Object)s);
  }
}
