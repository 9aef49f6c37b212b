/*
 * A daemon thread, started by its constructor, polls every 250 ms and calls stop() on the given
 * NodeLink once a deadline armed by stopMeIn has passed; dontStopMe or shutdown disarm it.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.NodeLink;

/**
 * A daemon which stops the nodelink.
 * 
 *
 */

public class NodelinkStopper
  extends Thread
{
  NodeLink nl;
  public NodelinkStopper(NodeLink nl) {
    this.nl = nl;
    setName("NodelinkStopper");
    setDaemon(true);
    setPriority(MAX_PRIORITY); 
    start();
  }
  
  Object LOCK = new Object();
  
  boolean wakeMe = false;
  long wakeMeAt = 0;
  
  public void stopMeIn(long ms) {
    synchronized (LOCK) {
      wakeMe = true;
      wakeMeAt = System.currentTimeMillis()+ms;
    }
  }
  
  public void dontStopMe() {
    synchronized (LOCK) {
      wakeMe = false;
    }
  }
  
  boolean stop = false;
  public void run() {
    InfiniteLoop il = new InfiniteLoop();
    
    while (!stop) {
      il.LOOP();
      
      try {
        Thread.sleep(250);
        
        synchronized (LOCK) {
          // This fires on the first poll after the deadline, so it can be up to about 250 ms late.
          if (wakeMe && System.currentTimeMillis() > wakeMeAt) {
            System.out.println("STOPPING "+nl);
            nl.stop();
            break; 
          }
        }        
      } catch (Throwable t) {
        // If nl.stop() throws, break is skipped and wakeMe stays set, so the next poll tries
        // again.
        t.printStackTrace();
      }
      
    }
  }
  
  /** shutdown */
  public void shutdown() {
    dontStopMe();
    stop = true;
  }
}
