package com.syrorio.nodelink.utils;

import java.lang.reflect.Method;

/**
 * Event dispatch thread check; detection is currently disabled.
 */
public class EventThreadChecker {
  /**
   * checkDispatchThread reads none of these fields.
   */
  boolean ignoreDispatchThread = false;
  
  Method isDispatchThread = null;
  Object[] dispatchArgs = null;
  
  /** always returns false. */
  public boolean checkDispatchThread() {
    return false;
  }
}
