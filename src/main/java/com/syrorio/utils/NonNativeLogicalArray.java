/*
 * Gives a width-by-height view onto a plain Java int array, where cell (x,y) is source[totalOffset
 * + y*sourceWidth + x], so sub-arrays share the same array and row stride with a larger offset.
 * Rows are copied between views with System.arraycopy. A view can be written to a stream and read
 * back with a run-length encoding whose header carries the geometry and source length. getSpeed
 * and main time copies and pixel writes and print sample views.
 */
package com.syrorio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.stream.StreamUtils;

/**
 * Pure Java wrapper that acts on integer arrays
 * with offsets.
 * <p/>
 */
public class NonNativeLogicalArray
implements LogicalArray
{
  int logicalWidth, logicalHeight;
  /**
   * Sub-arrays copy this reference when they are built, so a later setSource call does not change
   * views already made from this one.
   */
  public int[] source;
  int sourceWidth;
  int totalOffset;

  public void setSource(int[] source)
  {
    this.source = source;
  }

  static long[] getSpeed()
  {
    int[] source = new int[100000];
    // A 0-by-0 view with row width 100 at offset 0: getSourceOffset(0,0) is 0, so the copy loop
    // copies source[0..31] onto itself and setXY(0,0,0) writes index 0.
    NonNativeLogicalArray ar = new NonNativeLogicalArray(0,0,source,100,0,0);

    long chunkScanlinesPerSecond = 0;
    long t = System.currentTimeMillis()+100;
    while(System.currentTimeMillis()<t)
    {
      for(int i=0;i<1000;i++)
      {
        ar.arraycopy(0,0,source,0,32);
        chunkScanlinesPerSecond++;
      }
    }
    chunkScanlinesPerSecond*=10;


    long pixelOpsPerSecond = 0;
    t = System.currentTimeMillis()+100;
    while(System.currentTimeMillis()<t)
    {
      for(int i=0;i<1000;i++)
      {
        ar.setXY(0,0,0);
        pixelOpsPerSecond++;
      }
    }
    pixelOpsPerSecond*=10;
    System.out.println("[NonNativeLogicalArray] Approximately "+chunkScanlinesPerSecond+" chunk scanlines per second");
    System.out.println("[NonNativeLogicalArray] Approximately "+pixelOpsPerSecond+" pixel ops per second");
    return new long[]{chunkScanlinesPerSecond,pixelOpsPerSecond};
  }


  /**
   * Leaves all fields at their defaults: null source and zero sizes.
   */
  protected NonNativeLogicalArray()
  {

  }


  public NonNativeLogicalArray(int w,int h,int[] source,int source_width,int source_off_x,int source_off_y)
  {
    this(w,h,source,source_width,source_off_x+source_off_y*source_width);
  }
  public NonNativeLogicalArray(int w,int h,int[] source,int source_width,int offset)
  {
    this.logicalWidth = w;
    this.logicalHeight = h;
    this.source = source;
    sourceWidth = source_width;
    totalOffset = offset;
  }
  private NonNativeLogicalArray(int w,int h,NonNativeLogicalArray la,int off_x,int off_y)
  {
    this.logicalWidth = w;
    this.logicalHeight = h;
    this.source = la.source;
    this.sourceWidth = la.sourceWidth;
    // Offsets add up through nesting: a (1,1) sub-array of a view at offset 11 with width 10
    // starts at 11+10+1 = 22.
    totalOffset = la.getSourceOffset(off_x,off_y);
  }


  public NonNativeLogicalArray getSubArray(int off_x,int off_y,int w,int h)
  {
    return new NonNativeLogicalArray(w,h,this,off_x,off_y);
  }
  /**
   * Overwrites the given object's fields so a caller can move one view around without allocating,
   * as chunk lookup in NonNativeFilteringUtil does on each call.
   */
  public NonNativeLogicalArray getSubArray(int off_x,int off_y,int w,int h,NonNativeLogicalArray into)
  {
    into.logicalWidth = w;
    into.logicalHeight = h;
    into.source = source;
    into.sourceWidth = sourceWidth;
    into.totalOffset = getSourceOffset(off_x,off_y);
    return into;
  }
  public int getWidth()
  {
    return logicalWidth;
  }
  public int getHeight()
  {
    return logicalHeight;
  }
  public int getYOffset(final int y)
  {
    int off;
    off = totalOffset;
    off+=(y*sourceWidth);
    return off;
  }
  public int getSourceOffset(int x,int y)
  {
    return getYOffset(y)+x;
  }
  public int getXY(int x,int y)
  {
    return source[getSourceOffset(x,y)];
  }
  public void setXY(int x,int y,int val)
  {
    int index = getSourceOffset(x,y);
    // Indices at or past the end of source are skipped; a negative index still throws
    // ArrayIndexOutOfBoundsException.
    if(index<source.length)
    {
      source[index]=val;
    }
  }
  public void arraycopyScanline(int myY,NonNativeLogicalArray logicalArray,int logicalY)
  {
    // Copies logicalWidth ints from row myY of this view to row logicalY of the other view; the
    // width comes from this view, not the target.
    int myOffset = getSourceOffset(0,myY);
    int logicalOffset = logicalArray.getSourceOffset(0,logicalY);
    System.arraycopy(source,myOffset,logicalArray.source,logicalOffset,logicalWidth);
  }




    public void arraycopyPartialScanline(int myX,int myY,NonNativeLogicalArray logicalArray,int logicalX,int logicalY,int width)
    {
    // Like arraycopyScanline but with explicit start columns and width; System.arraycopy throws if
    // either range runs outside its array.
    int myOffset = getSourceOffset(myX,myY);
    int logicalOffset = logicalArray.getSourceOffset(logicalX,logicalY);
    System.arraycopy(source,myOffset,logicalArray.source,logicalOffset,width);
    }


    public void arraycopy(int x,int y,int[] dest,int off,int w)
    {
      System.arraycopy(source,getSourceOffset(x,y),dest,off,w);
    }


  // Run-length encoded: a run is written as ENCODE_KEY, count, value;
  // values equal to ENCODE_KEY are stored as REPLACE_KEY.
  public void toStream(OutputStream out) throws IOException
  {

    // Header of five ints: logical width and height, source width, offset and source length, read
    // back in this order by fromStream.
    StreamUtils.writeInt(out,logicalWidth);
    StreamUtils.writeInt(out,logicalHeight);
    StreamUtils.writeInt(out,sourceWidth);
    StreamUtils.writeInt(out,totalOffset);
    StreamUtils.writeInt(out,source.length);

    if(source.length>0)
    {
      // Example: source {5,5,5,1,7} is written as 1,3,5 for the three 5s, then 2 for the 1, then
      // 7. Because the key value never appears as a literal, the reader can store any other value
      // directly.
      int currentInt = source[0];
      if(currentInt==ENCODE_KEY)
      {
        currentInt=REPLACE_KEY;
      }
      int currentCount = 1;
      for(int i=1;i<source.length;i++)
      {
        int newInt = source[i];
        if(newInt==ENCODE_KEY)
        {
          newInt=REPLACE_KEY;
        }
        if(newInt!=currentInt)
        {
          // Single values are written bare; runs of two or more take three ints, so a pair costs
          // one int more than writing it twice.
          if(currentCount==1)
          {
            // non-repeating part
            StreamUtils.writeInt(out,currentInt);
          }
          else
          {
            StreamUtils.writeInt(out,ENCODE_KEY);
            StreamUtils.writeInt(out,currentCount);
            StreamUtils.writeInt(out,currentInt);
          }
          currentCount = 1;
          currentInt = newInt;
        }
        else
        {
          currentCount++;
        }
      }
      // write out the last one anyway
      if(currentCount==1)
      {
        // non-repeating part
        StreamUtils.writeInt(out,currentInt);
      }
      else
      {
        StreamUtils.writeInt(out,ENCODE_KEY);
        StreamUtils.writeInt(out,currentCount);
        StreamUtils.writeInt(out,currentInt);
      }

    }

  }
  /**
   * Reused by every fromStream call and passed as the returned array's source, so a later call
   * overwrites data in arrays returned earlier. It is only reallocated when too short, so the
   * returned source can be longer than the decoded length.
   */
  static int[] bufferArray = null;
  public static NonNativeLogicalArray fromStream(InputStream in) throws IOException
  {


    int logicalWidth = StreamUtils.readInt(in);
    int logicalHeight = StreamUtils.readInt(in);
    int sourceWidth = StreamUtils.readInt(in);
    int totalOffset = StreamUtils.readInt(in);

    int length = StreamUtils.readInt(in);
    // A negative length is rejected; zero skips the decode loop.
    if(length<0)
    {
      throw new IOException("Invalid array length "+length);
    }

    if(bufferArray==null||bufferArray.length<length)
    {

      bufferArray = new int[length];
    }


    int i=0;
    while(i<length)
    {
      int newInt = StreamUtils.readInt(in);
      if(newInt!=ENCODE_KEY)
      {
        bufferArray[i++]=newInt;
      }
      else
      {
        int count = StreamUtils.readInt(in);
        // Rejects a run that would write past the decoded length; a count of 0 is accepted, reads
        // its value and writes nothing.
        if(count<0||count>length-i)
        {
          throw new IOException("Invalid run length "+count);
        }
        newInt = StreamUtils.readInt(in);
        for(int change=0;change<count;change++)
        {
          bufferArray[i++]=newInt;
        }
      }
    }

    // A value stored from ENCODE_KEY comes back as REPLACE_KEY.
    return new NonNativeLogicalArray(logicalWidth,logicalHeight,bufferArray,sourceWidth,totalOffset);



  }




  private final static int ENCODE_KEY = 0x0001;
  private final static int REPLACE_KEY = 0x0002;
  public String toString()
  {
    StringBuffer sb =new StringBuffer();
    for(int y=0;y<getHeight();y++)
    {
      for(int x=0;x<getWidth();x++)
      {
        sb.append(getXY(x,y));
        if(x<getWidth()-1)sb.append(',');
      }
      sb.append('\n');
    }
    return sb.toString();
  }


  public static void main(String[] args)
  {
        System.out.println(getSpeed());

    int[] src = new int[100];

    for(int i=0;i<src.length;i++)
    {
      src[i]=i;
    }

    //--------------------------------------------
    // benchmarks for array copying and filling

    int[] array = new int[10*1000*1000];
    // Times a manual element copy against System.arraycopy, then three manual zeroing loops
    // against Arrays.fill, on arrays of ten million ints.
    int[] array2 = new int[10*1000*1000];
    {
      long start = System.currentTimeMillis();
      for(int i=0;i<array.length;i++)
      {
        array2[i]=array[i];
      }
      long end = System.currentTimeMillis();
      System.out.println("Old copy = "+(end-start));
    }
    {
      long start = System.currentTimeMillis();
      System.arraycopy(array,0,array2,0,array.length);
      long end = System.currentTimeMillis();
      System.out.println("Old copy = "+(end-start));
    }
    {
      long start = System.currentTimeMillis();
      for(int i=0;i<array.length;i++)
    array[i]=0;
      long end = System.currentTimeMillis();
      System.out.println("Total = "+(end-start));

      start = System.currentTimeMillis();
      for(int i=0;i<array.length;i++)
    array[i]=0;
      end = System.currentTimeMillis();
      System.out.println("Total = "+(end-start));

      start = System.currentTimeMillis();
      for(int i=0;i<array.length;i++)
    array[i]=0;
      end = System.currentTimeMillis();
      System.out.println("Total = "+(end-start));

    }


    {
      long start = System.currentTimeMillis();
      Arrays.fill(array,0);
      long end = System.currentTimeMillis();
      System.out.println("Total = "+(end-start));
    }

    {
      long start = System.currentTimeMillis();
      Arrays.fill(array,10);
      long end = System.currentTimeMillis();
      System.out.println("Total = "+(end-start));
    }

    {
      long start = System.currentTimeMillis();
      Arrays.fill(array,10);
      long end = System.currentTimeMillis();
      System.out.println("Total = "+(end-start));
    }

    //--------------------------------------------



    System.out.println(new NonNativeLogicalArray(10,10,src,10,0,0));
    // src holds 0 to 99 with width 10, so a 5-by-5 view at (5,5) starts at index 55 and prints
    // rows 55..59, 65..69 through 95..99.
    System.out.println(new NonNativeLogicalArray(5,5,src,10,5,5));
    System.out.println(new NonNativeLogicalArray(5,5,src,10,0,0));
    System.out.println(new NonNativeLogicalArray(3,3,src,10,1,1));
    // getSubArray(1,1,8,8) on a view at offset 0 starts at index 11 and prints rows 11..18 through
    // 81..88.
    System.out.println(new NonNativeLogicalArray(10,10,src,10,0,0).getSubArray(1,1,8,8));

  }


}
