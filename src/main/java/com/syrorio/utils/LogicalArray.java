package com.syrorio.utils;

/**
 * A width x height view of pixels kept in a larger source with a row stride and an offset.
 */
public interface LogicalArray
{
  public int getWidth();
  public int getHeight();
  /** Source index of the start of row y. */
  public int getYOffset(int y);
  /** Source index of pixel x,y. */
  public int getSourceOffset(int x,int y);
  /**
   * x,y is relative to the view. The source index is getSourceOffset(x,y).
   */
  public int getXY(int x,int y);
  public void setXY(int x,int y,int val);
}
