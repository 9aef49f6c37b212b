package com.syrorio.nodelink.utils;

/**
 * Headless byte visualiser
 * 
 *
 */

public interface HeadlessByteVisualiserInterface {
  /**
   * Takes one byte per call, not an array.
   */
  public void write(byte b);
}
