package com.syrorio.utils;

/**
 * Runs over a subset of a java image, comparing to the
 * previous screen to see what's changed.
 */
public class NonNativeFilteringUtil 
implements FilteringUtil
{

  public NonNativeFilteringUtil()
  {
  }

  boolean new_image = false;
  int[] prev_image;
  NonNativeLogicalArray prevScreenArray;
  NonNativeLogicalArray screenGrabArray;
  NonNativeLogicalArray screenChunkArray;

  public void chunksBegin(final int scr_w,final int scr_h,final int grab_x,final int grab_y,final int grab_w,final int grab_h)
  {
    int scr_siz = scr_w*scr_h;
    //------------------------------------------------------
    // initialise and re-init the screen data array and the
    // filtering system if the obtained data is new or different
    // in size/shape.
    if(prev_image==null)
    {
      prev_image = new int[scr_siz];
      new_image = true;
    }
    if(prev_image.length!=scr_siz)
    {
      prev_image = new int[scr_siz];
      new_image = true;
    }
    // Built with a null source; setSource below gives it the data.
    prevScreenArray = new NonNativeLogicalArray(scr_w,scr_h,null,scr_w,0);
    screenGrabArray = prevScreenArray.getSubArray(grab_x,grab_y,grab_w,grab_h);
    // these have to be here because they are abstractions onto the prev_image array
    // about to be grabbed.
    screenGrabArray.setSource(prev_image);
    // A sub-array copies its parent's source reference when it is created, so screenGrabArray
    // needs its own setSource call.
    prevScreenArray.setSource(prev_image);
    // A 0x0 holder that getLogicalArrayForChunk reshapes in place for each chunk.
    screenChunkArray = screenGrabArray.getSubArray(0,0,0,0);


  }
  public NonNativeLogicalArray getEntireScreen()
  {
    return prevScreenArray;
  }
  public boolean mustSendAllChunks()
  {
    return new_image;
  }
  public void chunksFinished()
  {
    new_image = false;


  }

  public boolean workingOK()
  {
    // always working for non-native
    return true;
  }
  public void clearScreen()
  {
    // With prev_image null, the next chunksBegin reallocates it and sets new_image, so every chunk
    // is sent again.
    prev_image = null;
  }
  public void releaseMemory()
  {
    prev_image = null;
  }
  /**
   * x and y are relative to the grab area. The same object is returned on every call, so the
   * previous chunk's view is overwritten.
   */
  public LogicalArray getLogicalArrayForChunk(final int x,final int y,final int w,final int h)
  {
    screenChunkArray = screenGrabArray.getSubArray(x,y,w,h,screenChunkArray);
    return screenChunkArray;
  }

  /**
   * Copies rows as long as array's width into the current chunk. The row count comes from the
   * current chunk.
   */
  public void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array)
  {
    // copies the given chunk into the current chunk area, scanline by scanline
    final int h = screenChunkArray.getHeight();
    for(int dy=0;dy<h;dy++)
    {
      array.arraycopyScanline(dy,screenChunkArray,dy);
    }
  }

}
