package com.syrorio.utils;

/**
 * Keeps the previously sent screen and hands out views of it, chunk by chunk, for change
 * detection against a new grab.
 */
public interface FilteringUtil
{
  /** Starts a pass over the grab area of a screen of scr_w x scr_h. */
  public void chunksBegin(int scr_w,int scr_h,int grab_x,int grab_y,int grab_w,int grab_h);
  /** True when the previous screen is new (first pass, cleared or resized): every chunk must go. */
  public boolean mustSendAllChunks();
  /**
   * Ends a pass. The next pass compares against what this one stored.
   */
  public void chunksFinished();
  public boolean workingOK();
  /**
   * The next pass then sends every chunk.
   */
  public void clearScreen();
  public void releaseMemory();
  /** The previous screen's pixels of a chunk, relative to the grab area. */
  public LogicalArray getLogicalArrayForChunk(int x,int y,int w,int h);
  /** Stores the given pixels as the previous screen of the last chunk asked for. */
  public void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array);
}
