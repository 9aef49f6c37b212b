/*
 * An unbounded FIFO queue between producer threads calling add and consumer threads calling next.
 * next blocks until an object arrives or setClosed stores an IOException. objBuf is guarded by
 * objs_LOCK and wake-ups go through objs_Notifier. Readers hold read_LOCK while waiting, so only
 * one waits at a time. Once closed, every next call throws the stored exception, even if objects
 * remain in the buffer.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.IOException;
import java.util.LinkedList;

public class BlockingObjectInputStream {
	LinkedList objBuf = new LinkedList();
	Object add_LOCK = new Object();
	Object read_LOCK = new Object();
	Object objs_LOCK = new Object();
	Object objs_Notifier = new Object();
	IOException fatalerror = null;

	private void waitUntilData() throws InterruptedException {
		synchronized(objs_Notifier) {
			InfiniteLoop il = new InfiniteLoop();
			// The condition is rechecked after each wake-up, so the loop exits only when data or a
			// fatal error is present.
			while(objBuf.size()==0 && fatalerror==null) {
				il.LOOP();
				objs_Notifier.wait();
			}
		}
	}

	/**
	 * o must be non-null because its equals method is called.
	 */
	public boolean contains(Object o) {
		synchronized(objs_LOCK) {
			for(int i=0;i<objBuf.size();i++) {
				if(o.equals(objBuf.get(i)))
					return true;
			}
			return false;
		}
	}

	public int size() {
		synchronized(objs_LOCK) {
			return objBuf.size();
		}
	}

	public void clear() {
		synchronized(objs_LOCK) {
			objBuf = new LinkedList();
		}
	}

	public boolean hasNext() {
		if(objBuf.size()>0) return true;
		return false;
	}

	public Object next() throws IOException, InterruptedException {
		// Because only one reader waits on objs_Notifier at a time, the single notify from add or
		// setClosed reaches the reader that holds this lock.
		synchronized(read_LOCK) {
			waitUntilData();
			if(fatalerror!=null) {
				throw fatalerror;
			}
			synchronized(objs_LOCK) {
				return objBuf.remove(0);
			}
		}
	}

	public void add(Object o) {
		synchronized(add_LOCK) {
			synchronized(objs_LOCK) {
				objBuf.add(o);
			}
			synchronized(objs_Notifier) {
				objs_Notifier.notify();
			}
		}
	}

	public void setClosed(IOException x) {
		// Readers arriving later see fatalerror in the loop condition and never wait.
		fatalerror = x;
		synchronized(objs_Notifier) {
			objs_Notifier.notify();
		}
	}

	//=====================================================================
	// The ever forgotten main() method for
	// testing this stuff.
	static BlockingObjectInputStream test;

	//=====================================================================
	public static void main(String args[]) throws Exception {
		// Two readers compete for the 1000 Integers written by one writer; each reader blocks in
		// next after the buffer drains.
		test = new BlockingObjectInputStream();
		(new TestReader()).start();
		(new TestReader()).start();
		(new TestWriter()).start();
	}

	static class TestWriter extends Thread {
		public void run() {
			for(int i=0;i<1000;i++) {
				test.add(new Integer(i));
			}
			System.out.println("Done");
		}
	}

	static class TestReader extends Thread {
		public void run() {
			try {
				int i=0;
				while(true) {
					((Integer)test.next()).intValue();
				}
			} catch(Exception x) {
				x.printStackTrace();
			}
		}
	}
}
