package com.syrorio.nodelink.utils;

import java.util.LinkedList;

/**
 * Object pooling tool.
 * <br>
 *
 * Note, this is NOT thread-safe.
 *
 */

public class ObjectPool {
  LinkedList<Object> list = new LinkedList<Object>();
  
  /**
   * Returns null when empty. Objects come back in the order they were returned.
   */
  public Object getFromPool() {
    if (list.isEmpty()) return null;
    Object o = list.removeFirst();
    return o;
  }
  
  public void returnToPool(Object o) {
    list.addLast(o);
  }
}
