package com.syrorio.utils;

/**
 * A ScreenUtil over pixels already grabbed into an int array: either the grab itself (row-major,
 * stride w) or a window onto a larger image such as a VNC frame buffer.
 */
public class IntArrayScreenUtil
implements ScreenUtil
{
  int width, height;
  int[] source;
  int sourceWidth;
  int offset;

  public IntArrayScreenUtil(int w,int h,int[] pixels)
  {
    this(0,0,w,h,w,pixels);
  }

  public IntArrayScreenUtil(int x,int y,int w,int h,int source_width,int[] source)
  {
    this.width = w;
    this.height = h;
    this.source = source;
    this.sourceWidth = source_width;
    // Source index of the area's corner. For example, x=10, y=2 and source width 800 give 1610.
    this.offset = x+y*source_width;
  }

  /** The pixels are already there, so there is nothing to grab. */
  public boolean updateGrabArea(int x,int y,int w,int h)
  {
    return true;
  }

  public NonNativeLogicalArray fetchArray(int x,int y,int w,int h)
  {
    // A view onto the same source, not a copy. x,y is relative to this area's corner.
    return new NonNativeLogicalArray(w,h,source,sourceWidth,offset+x+y*sourceWidth);
  }

  /**
   * True when every pixel of the area equals the first. An empty area counts as blank.
   */
  public boolean isBlank()
  {
    if(width<=0||height<=0)
    {
      return true;
    }
    // Every pixel is compared with the area's first.
    int same = source[offset];
    for(int y=0;y<height;y++)
    {
      int off = offset+y*sourceWidth;
      for(int x=0;x<width;x++)
      {
        if(source[off+x]!=same)
        {
          return false;
        }
      }
    }
    return true;
  }
}
