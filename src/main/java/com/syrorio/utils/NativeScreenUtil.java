package com.syrorio.utils;

import java.awt.Dimension;

/**
 * Java side of the native screen grabber and cursor capture. The one instance always exists;
 * without the native library it reports not working and no cursor change, so the grabber uses
 * its Java path and cursor monitoring stays idle.
 */
public class NativeScreenUtil
implements ScreenUtil
{
  private static final NativeScreenUtil instance = new NativeScreenUtil();

  public static NativeScreenUtil getInstance()
  {
    return instance;
  }

  private NativeScreenUtil()
  {
  }

  int[] pixels = new int[0];
  int grabWidth;

  public boolean workingOK()
  {
    try
    {
      // The library check comes first. Link errors from the native call are caught too.
      return NativeLibraryLoader.isNativeLibraryLoadedOK() && nativeWorkingOK();
    }
    catch(Throwable t)
    {
      System.out.println("[NativeScreenUtil] native grabbing not available ("+t+")");
      return false;
    }
  }

  /** Grabs the area into the pixel buffer. */
  public boolean updateGrabArea(int x,int y,int w,int h)
  {
    // The buffer only grows. For example, after a 1920x1080 grab (2073600 ints), smaller grabs
    // reuse it with rows packed at stride w.
    if(pixels.length<w*h)
    {
      pixels = new int[w*h];
    }
    // Kept for fetchArray. Arrays fetched earlier share the buffer and see later grabs.
    grabWidth = w;
    return nativeGrab(pixels,x,y,w,h);
  }

  public NonNativeLogicalArray fetchArray(int x,int y,int w,int h)
  {
    // A view onto the buffer, with x,y relative to the grabbed area.
    return new NonNativeLogicalArray(w,h,pixels,grabWidth,x,y);
  }

  public boolean cursorHasChanged()
  {
    // Without the library this never reports a change.
    return NativeLibraryLoader.isNativeLibraryLoadedOK() && nativeCursorHasChanged();
  }

  /** Fills the public fields of the given CursorInfo with the current cursor. */
  public boolean getCursor(CursorInfo cursor)
  {
    return NativeLibraryLoader.isNativeLibraryLoadedOK() && nativeGetCursor(cursor);
  }

  private native boolean nativeWorkingOK();
  private native boolean nativeGrab(int[] dest,int x,int y,int w,int h);
  private native boolean nativeCursorHasChanged();
  private native boolean nativeGetCursor(CursorInfo cursor);

  public native Dimension getScreenSize();
  /** Windows: grab with CAPTUREBLT (layered windows included) instead of the plain BitBlt. */
  public native void useCaptureBLTGrabs(boolean captureBlt);
  /** macOS: shows the program in the Dock. Throws without the library. */
  public static native void showMacOSXDockApplication();
}
