package com.syrorio.utils;

/**
 * Block operations on logical arrays.
 */
public class LogicalArrayUtil
{
  /**
   * Moves the w x h block at x,y to toX,toY within the same array. The block is clipped so that
   * both it and its destination lie inside the array. Rows are copied in the order that leaves
   * overlapping rows unread until they have been copied.
   */
  public static void translate(NonNativeLogicalArray a,int x,int y,int w,int h,int toX,int toY)
  {
    int dx = toX-x;
    int dy = toY-y;
    // Clips the columns so both the block and its destination lie inside. For example, x=2, w=10,
    // toX=-3 on width 100 gives dx=-5, left=5, right=12, len=7.
    int left = Math.max(Math.max(x,0),-dx);
    int right = Math.min(Math.min(x+w,a.getWidth()),a.getWidth()-dx);
    int top = Math.max(Math.max(y,0),-dy);
    int bottom = Math.min(Math.min(y+h,a.getHeight()),a.getHeight()-dy);
    int len = right-left;
    if(len<=0)
    {
      return;
    }
    // When moving down, the bottom row is copied first so that rows still to be read are not
    // overwritten. Otherwise the top row goes first.
    if(dy>0)
    {
      for(int row=bottom-1;row>=top;row--)
      {
        a.arraycopyPartialScanline(left,row,a,left+dx,row+dy,len);
      }
    }
    else
    {
      for(int row=top;row<bottom;row++)
      {
        a.arraycopyPartialScanline(left,row,a,left+dx,row+dy,len);
      }
    }
  }
}
