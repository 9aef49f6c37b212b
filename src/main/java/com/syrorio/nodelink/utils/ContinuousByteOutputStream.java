package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ContinuousByteOutputStream is a thread-safe OutputStream with the aim to
 * alleviate overflow issues, instead of only queueing up data regardless
 * of how much is consumed at the other stream.
 */

public class ContinuousByteOutputStream extends java.io.OutputStream 
{
  private static final boolean SPLIT_WRITES_OVER_MAXBUF = false;
  
  /**
   * Any negative max_buf disables the wait in write, because the wait loops require max_buf >= 0.
   */
  public static final int INFINITE_BUF = -1;
  public static final int DEFAULT_BUF = 4000*100;
  
  Object LOCK =new Object(); 
  ByteArrayOutputStream curData = new ByteArrayOutputStream();
  byte[] preCleared = null;
  
  boolean waitingForData = false;
  boolean waitingForSpace = false;
  
  /**
   * Set this to non-Null to throw an exception forever more
   * (this goes for both reading and writing).
   *
   */
  IOException  fatalerror = null;
  
  int max_buf = DEFAULT_BUF;
  
  public String toString() {
    return curData.size()+" / "+preCleared;
  }
  
  public ContinuousByteOutputStream() {}
  
  public ContinuousByteOutputStream(int max_buffer) {
    max_buf = max_buffer;
  }
  
  /** returns the size of the buffer */
  public int size() {
    return curData.size();
  }
  
  /**
   * Moves up to max bytes into debos, blocking until data arrives if nothing is pending. Bytes
   * beyond max stay in preCleared for the next call.
   */
  public void fetchBytes(DEBOS debos,int max)
    throws java.io.IOException, InterruptedException
  {
    synchronized (LOCK) {
      if (preCleared==null) {
        preCleared = drainBytes();
      }
      
      if (max>= preCleared.length) {
        byte[] tmp = preCleared;
        preCleared=null;
        notifyListeners(tmp.length);
        debos.write(tmp);
        return;
      }
      
      byte[] ncache = new byte[preCleared.length-max];
      debos.write(preCleared,0,max);
      System.arraycopy(preCleared,max,ncache,0,preCleared.length-max);
      preCleared = ncache;
      
      notifyListeners(max);
    }
  }  
  
  /**
   * Attempts to fetch as many bytes as possible, up to the max passed in.
   * Returned data is removed from the buffer
   * @return byte[] about enough information to fulfill the max
   */
  public byte[] fetchBytes(int max)
    throws java.io.IOException, InterruptedException
  {
    synchronized (LOCK) {
      if (preCleared==null) {
        preCleared = drainBytes();
      }
      
      if (max>= preCleared.length) {
        byte[] tmp = preCleared;
        preCleared=null;
        notifyListeners(tmp.length);
        return tmp;
      }
      
      // For a partial take with 10 bytes pending and max 4, four bytes are returned and six are
      // kept in preCleared.
      byte[] tmp = new byte[max];
      byte[] ncache = new byte[preCleared.length-max];
      System.arraycopy(preCleared,0,tmp,0,tmp.length);
      System.arraycopy(preCleared,max,ncache,0,preCleared.length-max);
      preCleared = ncache;
      
      notifyListeners(tmp.length);
      return tmp;
    }
  }
  
  /**
   * Attempts to fetch an arbitrary number of bytes, returned data
   * if not already having been fetched through fetchBytes(int)
   * is always as big as it can be.
   * Returned data is removed from the buffer
   * @return byte[] as much data as possible 
   */
  public byte[] fetchBytes()
    throws java.io.IOException, InterruptedException
  {
    synchronized (LOCK) {
      byte[] tmp = drainBytes();
      notifyListeners(tmp.length);
      return tmp;
    }
  }
  
  private byte[] drainBytes()
    throws java.io.IOException, InterruptedException
  {
    synchronized (LOCK) {
      // wait until data arrives.
      
      InfiniteLoop il = new InfiniteLoop();
      
      // This loops rather than waiting once, and checks fatalerror before and after each wait, so
      // setClosed wakes blocked readers with an exception.
      while (curData.size() == 0) {
        il.LOOP();
        
        throwIoException();
        waitingForData = true;
        LOCK.wait();
        waitingForData = false;
        
        throwIoException();
      }
      
      if (InfiniteLoop.BROKEN) System.out.println("CBOS - data is ready");
      
      // The whole buffer is drained in one call, and any writer waiting for space is woken.
      byte[] tmp = curData.toByteArray();
      curData.reset();
      if (waitingForSpace)
        LOCK.notifyAll();
      return tmp;
    }
  }
  
  /**
   * Counts down the bytes consumed since waitUntilCleared set notifyAfter, and wakes that waiter
   * once the count reaches zero or below.
   */
  private void notifyListeners(int read) {
    if (notifyAfter>0) {
      notifyAfter -= read;
      if (notifyAfter<=0) {
        synchronized (notifyMe) {
          notifyMe.notifyAll();
        }
      }
    }
  }
  
  /**
   * Sets closed with exception.
   */
  public void setClosed(IOException err) {
    fatalerror = err;
    synchronized(LOCK) {
      LOCK.notifyAll();
    }
  }
  
  /**
   * Each throw creates a new exception with the stored one as its cause, so every caller gets its
   * own stack trace.
   */
  private void throwIoException() throws IOException {
    if (fatalerror!=null) {
      IOException e = new IOException(fatalerror.getMessage());
      e.initCause(fatalerror);
      throw e;
    }
  }
  
  public void close() {
    setClosed(new IOException("stream closed"));
  }
  
  public void flush() {}
  
  public void write(byte[] b) throws java.io.IOException {
    write(b,0,b.length);
  }
  
  /**
   *
   * Basically we queue up the data.
   * If the queue size is exceeded during writing, we wait
   * until it's cleared down.
   */
  public void write(byte[] b, int off, int len) throws java.io.IOException {
    if (len==0) return;
    synchronized (LOCK) {
      throwIoException();
      
      InfiniteLoop il = new InfiniteLoop();
      
      // A write larger than max_buf still goes through once the buffer is empty, so no write is
      // ever refused for size alone. For example, with max_buf 400000 and an empty buffer, a
      // 500000-byte write is accepted at once.
      while (len+size()>max_buf && !(size()==0) && (max_buf>=0)) {
        il.LOOP();
        waitingForSpace = true;
        try {
          LOCK.wait();
        } catch (InterruptedException e) {
          
        }
        waitingForSpace = false;
        
        throwIoException();
      }
      
      curData.write(b,off,len);

      // Readers are only woken when one is actually waiting.
      if (waitingForData)
        LOCK.notifyAll();
    }
    
  }
  
  public void write(int b) throws java.io.IOException {
    synchronized (LOCK) {
      throwIoException();
      
      InfiniteLoop il = new InfiniteLoop();
      
      
      while (1+size()>max_buf && !(size()==0) && (max_buf>=0)) {
        il.LOOP();
        waitingForSpace = true;
        
        try {
          LOCK.wait();
        } catch (InterruptedException e) {
          
        }
        waitingForSpace = false;
        
        throwIoException();
      }
      
      curData.write(b);
      if (waitingForData)
        LOCK.notifyAll();
    }
  }
  
  EventThreadChecker check  = new EventThreadChecker();
  
  long notifyAfter = 0;
  Object notifyMe = new Object();
  
  /**
   * Waits until the bytes pending at the time of the call have been fetched, or until timeout; per
   * Object.wait, a timeout of 0 waits without limit. Leftovers in preCleared take precedence over
   * curData in the count. The call returns at once if nothing is buffered.
   */
  public void waitUntilCleared(int timeout)
    throws InterruptedException
  {
    synchronized (LOCK) {
      int bufferedData = curData.size();
      if (preCleared!=null) bufferedData = preCleared.length;
      notifyAfter = bufferedData;
    }
    
    synchronized (notifyMe) {
      if (notifyAfter>0)
        notifyMe.wait(timeout);
    }
  }
  
}
