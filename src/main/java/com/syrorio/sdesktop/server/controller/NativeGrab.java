package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.NativeLibraryLoader;

/**
 * Java side of the native OpenGL screen grab. There is an instance only once NativeLibraryLoader
 * has loaded the library; otherwise getInstance() is null.
 */
public class NativeGrab
{
  private static NativeGrab instance = null;

  public static synchronized NativeGrab getInstance()
  {
    // Checked again on every call while still null, so a library loaded later still yields the one
    // instance. The method is synchronized so two threads can't both make it.
    if(instance==null && NativeLibraryLoader.isNativeLibraryLoadedOK())
    {
      instance = new NativeGrab();
    }
    return instance;
  }

  private NativeGrab()
  {
  }

  /** Reads w x h pixels of graphics device deviceIndex into dest, which holds capacity ints. */
  public native void scrapeScreensAsInts(int[] dest,int w,int h,int capacity,int deviceIndex);
}
