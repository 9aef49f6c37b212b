/*
 * Presents a width-by-height rectangular view onto a one-dimensional int buffer held by native
 * code, addressed by an instance number passed to every native call. Cell (x,y) maps to index
 * totalOffset + y*sourceWidth + x, so a sub-array is a new view with a larger offset that keeps
 * the parent's instance and row stride. Reads go through a 256-int Java-side prefetch window
 * filled by nativeGetScanline, and writes through nativeSet empty that window. getSpeed and
 * workingOk time the native calls to decide whether this implementation is fast enough to use.
 */
package com.syrorio.utils;

import java.io.File;

/**
 * Wrapper for native code that acts on integer arrays
 * with offsets and the wrapped arrays can be absolutely enormous.
 * <p/>
 */
public class NativeLogicalArray
implements LogicalArray
{
  int logicalWidth, logicalHeight;
  int sourceWidth;
  int totalOffset;
  
  /**
   * Resizes the instance to 100000 and blanks it, then counts nativeSetScanline calls and getXY
   * calls, each for about 100 ms; multiplying by 10 scales the counts to per second.
   */
  long[] getSpeed()
  {
    int[] source = new int[100000];
    nativeSetSize(myInstance,100000);
    nativeBlank(myInstance);
    
    long chunkScanlinesPerSecond = 0;
    long t = System.currentTimeMillis()+100;
    // The clock is only checked between batches of 1000 calls, so a loop can run slightly past 100
    // ms.
    while(System.currentTimeMillis()<t)
    {
      for(int i=0;i<1000;i++)
      {
        this.nativeSetScanline(myInstance,source,0,0,32);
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
        this.getXY(i,0);
        pixelOpsPerSecond++;
      }
    }
    pixelOpsPerSecond*=10;
    System.out.println("[NativeLogicalArray] Approximately    "+chunkScanlinesPerSecond+" chunk scanlines per second");
    System.out.println("[NativeLogicalArray] Approximately    "+pixelOpsPerSecond+" pixel ops per second");
    return new long[]{chunkScanlinesPerSecond,pixelOpsPerSecond};
  }

  public boolean workingOk()
  {
    try
    {
      long [] myspeed = getSpeed();
      // A rate of 125000 per second means at least 12500 scanline calls in the 100 ms sample;
      // anything slower, or any throwable from the native calls, reports not working.
      if(myspeed[0]>125000)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch(Throwable t)
    {
      System.out.println("[NativeLogicalArray] speed test failed to run, assuming library not available");
      return false;
    }
  }

  
  public native void nativeSetSize(int instance,int length);
  public native void nativeBlank(int instance);
  public native void nativeRelease(int instance);

  public native void nativeSetup();


  public native int nativeGet(int instance,int pos);
  public native void nativeGetScanline(int instance,int[] targetScanline,int targetOffset, int sourceOffset, int length);
  public native void nativeSet(int instance,int pos,int c);
  public native void nativeSetScanline(int instance,int[] targetScanline,int targetOffset, int sourceOffset, int length);
  public native void nativeSetScanlineSlow(int instance,int[] targetScanline,int targetOffset, int sourceOffset, int length);

  public void setSourceSize(int sourceSize)
  {
    this.nativeSetSize(myInstance,sourceSize);
  }

  public void blank()
  {
    nativeBlank(myInstance);
  }
  
  public void releaseMemory()
  {
    nativeRelease(myInstance);
  }


  /**
   * Instance number handed to every native call; sub-arrays copy it, so they name the same native
   * instance as their parent.
   */
  int myInstance = 0;





  public NativeLogicalArray(int INSTANCE,int w,int h,int source_length,final int source_width,int source_off_x,int source_off_y)
  {
    // Converts an (x,y) origin to a flat offset, e.g. origin (2,3) with source width 10 gives
    // 2+3*10 = 32.
    this(INSTANCE,w,h,source_length,source_width,source_off_x+source_off_y*source_width);
  }
  public NativeLogicalArray(int INSTANCE,int w,int h,int source_length,final int source_width,int offset)
  {

    // Each constructor calls nativeSetup before any other native call.
    nativeSetup();

    logicalWidth = w;
    logicalHeight = h;
    sourceWidth = source_width;
    totalOffset = offset;
    myInstance = INSTANCE;

    nativeSetSize(INSTANCE,source_length);

  }
  /**
   * Builds a view inside la whose offset is la's source index of (off_x,off_y); unlike the public
   * constructors it does not resize the native buffer.
   */
  private NativeLogicalArray(int INSTANCE,int w,int h,NativeLogicalArray la,int off_x,int off_y)
  {


    nativeSetup();

    logicalWidth = w;
    logicalHeight = h;
    sourceWidth = la.sourceWidth;
    totalOffset = la.getSourceOffset(off_x,off_y);

    myInstance = INSTANCE;

  }
  public NativeLogicalArray getSubArray(int off_x,int off_y,int w,int h)
  {

    return new NativeLogicalArray(myInstance,w,h,this,off_x,off_y);
  }
  public NativeLogicalArray getSubArray(int off_x,int off_y,int w,int h,NativeLogicalArray into)
  {
    // Reuses the given object instead of allocating one, overwriting its geometry and instance so
    // it becomes a view of this array's region.
    into.logicalWidth = w;
    into.logicalHeight = h;
    into.sourceWidth = sourceWidth;
    into.totalOffset = getSourceOffset(off_x,off_y);
    into.myInstance = myInstance;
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



  /**
   * preFetch holds native indices from preFetchStart up to but not including preFetchEnd; -999 for
   * both means empty, since no offset is both at least -999 and below -999.
   */
  int[] preFetch = new int[256];
  int preFetchStart = -999;
  int preFetchEnd = -999;
  public int getXY(int x,int y)
  {
    final int offset = getSourceOffset(x,y);

    if(offset<preFetchStart||offset>=preFetchEnd)
    {
      // On a miss, fetches 256 ints starting 128 before the wanted index, clamped at 0; e.g.
      // offset 500 loads indices 372 to 627, so nearby reads on either side hit the window.
      int fetchOffset = Math.max(0,offset-128);
      nativeGetScanline(myInstance,preFetch,0,fetchOffset,256);
      preFetchStart = fetchOffset;
      preFetchEnd = fetchOffset+256;
    }
    return preFetch[offset-preFetchStart];
  }
  public void setXY(int x,int y,int val)
  {
    int index = getSourceOffset(x,y);
    nativeSet(myInstance,index,val);
    // Empties the window so a later getXY re-reads the changed value from the native side.
    preFetchStart = -999;
    preFetchEnd = -999;
  }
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

  public static void main(String[] args)   throws Exception
  {
    com.syrorio.utils.NativeLibraryLoader.loadLibrary(new File("."));

    System.out.println("--Non-Native...");
    NonNativeLogicalArray.main(args);
    System.out.println("--Native...");

    int INST = 0;

    NativeLogicalArray ar = new NativeLogicalArray(INST,10,10,300,10,0);
    ar.workingOk();

    for(int x=0;x<10;x++)
    {
      for(int y=0;y<10;y++)
      {
        ar.setXY(x,y,y*10+x);
      }
    }
    ar.preFetchStart=-999;
    ar.preFetchEnd=-999;

    System.out.println("Trying to break...");




    // Calls the native scanline routines, getXY and setXY with offsets and lengths outside the
    // buffer and the arrays; exceptions from getXY and setXY are caught and discarded.
    ar.nativeGetScanline(INST,new int[10],1000,-55,12);
    ar.nativeGetScanline(INST,new int[10],1000000,5,12);

    for(int i=-99;i<1000;i++)try{ar.getXY(i,0);}catch(Exception e){}
    for(int i=-99;i<1000;i++)try{ar.setXY(i,0,99);}catch(Exception e){}

    ar.nativeSetScanline(INST,new int[10],1000,-55,12);
    ar.nativeSetScanline(INST,new int[10],1000000,5,12);
    ar.nativeSetScanline(INST,new int[1000],0,-55,12);
    ar.nativeSetScanline(INST,new int[1000],100,299,12);
    ar.nativeSetScanline(INST,new int[1000],100,299,100000);
    ar.nativeSetScanline(INST,new int[1000],1000,299,1);

    System.out.println(new NativeLogicalArray(10,10,0,10,0,0));
    System.out.println(new NativeLogicalArray(5,5,0,10,5,5));
    System.out.println(new NativeLogicalArray(5,5,0,10,0,0));
    System.out.println(new NativeLogicalArray(3,3,0,10,1,1));
    System.out.println(new NativeLogicalArray(10,10,0,10,0,0).getSubArray(1,1,8,8));

  }


}
