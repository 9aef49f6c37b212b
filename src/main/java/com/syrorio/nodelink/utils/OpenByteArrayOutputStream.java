package com.syrorio.nodelink.utils;

import java.io.ByteArrayOutputStream;

/** allows setting size of Byte array output stream */
public class OpenByteArrayOutputStream
  extends ByteArrayOutputStream
{
  /**
   * count is not bounds-checked, so it must stay between 0 and buf.length.
   */
  public void setSize(int count) {
    this.count = count;
  }
  
  /* returns the internal buffer, not a copy */
  public byte[] getByteArray() {
    return buf;
  }
  
}
