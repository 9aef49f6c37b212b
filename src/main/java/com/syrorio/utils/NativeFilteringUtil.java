package com.syrorio.utils;

/**
 * Filtering with the previous screen kept by the native library, through NativeLogicalArray, under
 * an id per grabber. Without the library getInstance() is null and callers use
 * NonNativeFilteringUtil.
 */
public class NativeFilteringUtil
implements FilteringUtil
{
  private static int nextInstance = 0;

  /**
   * Allocates the id under which the native layer keeps one filter's previous screen. Works
   * without the library.
   */
  public static synchronized int WARNING_NEW_NATIVE_ARRAY()
  {
    // Ids start at 0 and are never reused.
    return nextInstance++;
  }

  public static FilteringUtil getInstance(int instance)
  {
    // Checked first so that the native class is not touched without the library.
    if(!NativeLibraryLoader.isNativeLibraryLoadedOK())
    {
      return null;
    }
    try
    {
      return new NativeFilteringUtil(instance);
    }
    catch(Throwable t)
    {
      // Any failure, link errors included, leaves callers on the Java filter.
      System.out.println("[NativeFilteringUtil] native filtering not available ("+t+")");
      return null;
    }
  }

  boolean new_image = true;
  NativeLogicalArray prevScreenArray;
  NativeLogicalArray screenGrabArray;
  NativeLogicalArray screenChunkArray;

  private NativeFilteringUtil(int instance)
  {
    prevScreenArray = new NativeLogicalArray(instance,0,0,0,0,0);
  }

  public void chunksBegin(final int scr_w,final int scr_h,final int grab_x,final int grab_y,final int grab_w,final int grab_h)
  {
    // After a reset or a change in screen size, the pass starts with a blank previous screen and
    // sends every chunk.
    if(new_image||prevScreenArray.getWidth()!=scr_w||prevScreenArray.getHeight()!=scr_h)
    {
      // Stride scr_w and offset 0 cover the whole screen, row by row.
      prevScreenArray = new NativeLogicalArray(prevScreenArray.myInstance,scr_w,scr_h,scr_w*scr_h,scr_w,0);
      prevScreenArray.blank();
      new_image = true;
    }
    // Chunk coordinates are relative to the grab area.
    screenGrabArray = prevScreenArray.getSubArray(grab_x,grab_y,grab_w,grab_h);
    // An empty view, so the first getLogicalArrayForChunk has one to reuse.
    screenChunkArray = screenGrabArray.getSubArray(0,0,0,0);
  }

  public boolean mustSendAllChunks()
  {
    return new_image;
  }

  public void chunksFinished()
  {
    // From now on, chunks are compared with what this pass stored.
    new_image = false;
  }

  public boolean workingOK()
  {
    // the speed test overwrites the native array, so the next pass starts afresh
    new_image = true;
    return prevScreenArray.workingOk();
  }

  public void clearScreen()
  {
    new_image = true;
  }

  public void releaseMemory()
  {
    prevScreenArray.releaseMemory();
    new_image = true;
  }

  public LogicalArray getLogicalArrayForChunk(final int x,final int y,final int w,final int h)
  {
    // The chunk view is reused. A view returned earlier changes with the next call.
    screenChunkArray = screenGrabArray.getSubArray(x,y,w,h,screenChunkArray);
    return screenChunkArray;
  }

  public void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array)
  {
    // Writes to the chunk last handed out. array must cover at least its size.
    final int w = screenChunkArray.getWidth();
    for(int dy=0;dy<screenChunkArray.getHeight();dy++)
    {
      // Row by row, because array and the native view have different strides.
      screenChunkArray.nativeSetScanline(screenChunkArray.myInstance,array.source,array.getYOffset(dy),screenChunkArray.getYOffset(dy),w);
    }
  }
}
