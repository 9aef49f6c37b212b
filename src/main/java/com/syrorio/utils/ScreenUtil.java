package com.syrorio.utils;

import java.io.IOException;

/**
 * A source of grabbed screen pixels for one grab area.
 */
public interface ScreenUtil
{
  /** Grabs the area; false when the grab failed. */
  public boolean updateGrabArea(int x,int y,int w,int h);
  /** The grabbed pixels of a block, in coordinates relative to the grab area. */
  public NonNativeLogicalArray fetchArray(int x,int y,int w,int h) throws IOException;
}
