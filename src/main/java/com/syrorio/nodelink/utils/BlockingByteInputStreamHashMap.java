/*
 * A keyed mailbox. put hands a value to the oldest thread waiting in get for that key, or queues
 * it when no thread is waiting. get takes the oldest queued value, or else blocks until a put
 * arrives or the timeout ends. Each key's ObjLock in map holds its queued messages and waiting
 * recipients and is removed once both lists are empty. All map access passes through a binary
 * semaphore on sem_LOCK, and a blocked get waits on its own ObjRecipient monitor after releasing
 * that semaphore.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

//=====================================================================
public class BlockingByteInputStreamHashMap {
	//=====================================================================
	/** Monitor object guarding the semaphore counter. */
	private Object sem_LOCK = new Object();

	/**
	 * 1 means free, 0 means held, and a negative value counts the threads waiting.
	 */
	private int sem_val = 1;

	//=====================================================================
	/**
	 * This function is used to acquire a lock on the semaphore.
	 * This can be interrupted by a thread interrupt. If that
	 * happens, it will still drop the lock, and let the same
	 * InterruptedException out though this function for the program
	 * to handle in the call stack.
	 */
	private void general_LOCK() throws InterruptedException {
		synchronized(sem_LOCK) {
			sem_val--;
			if(sem_val<0) {
				try {
					sem_LOCK.wait();
				} catch(InterruptedException x) {
					// Gives back the decrement made above, so an interrupted thread is not left
					// counted as a waiter.
					sem_val++;
					throw x;
				}
			}
		}
	}

	//=====================================================================
	/**
	 * This function is used to drop the semaphore lock.
	 */
	private void general_RELEASE() {
		synchronized(sem_LOCK) {
			sem_val++;
			// The cap stops surplus releases from letting two holders in at once.
			if(sem_val>1)
				sem_val=1;
			// A value of zero or less after the increment means a thread was waiting. The woken
			// thread returns from general_LOCK as the new holder without decrementing again.
			if(sem_val<=0)
				sem_LOCK.notify();
		}
	}

	//=====================================================================
	public HashMap map;

	//=====================================================================
	public BlockingByteInputStreamHashMap() {
		map = new HashMap();
	}
	
	//=====================================================================
	public ArrayList getDataAsList() throws Exception {
		general_LOCK();
		ArrayList stuff = new ArrayList();
		Iterator it = map.values().iterator();
		InfiniteLoop il = new InfiniteLoop();
		while(it.hasNext()) {
			il.LOOP();
			ObjLock lock = (ObjLock)it.next();
			// Collects the undelivered values of every key in map iteration order; waiting
			// recipients contribute nothing.
			stuff.addAll(lock.messages);
		}
		general_RELEASE();
		return stuff;
	}

	//=====================================================================
	private void deleteLock(Object key) {
		map.remove(key);
	}

	//=====================================================================
	private ObjLock fetchLockFor(Object key) {
		ObjLock notifier = (ObjLock)map.get(key);
		if(notifier==null) {
			notifier = new ObjLock();
			map.put(key,notifier);
		}
		return notifier;
	}

	//=====================================================================
	private void deleteRecipient(ObjRecipient recipient) {
		Object key = recipient.key;
		// fetchLockFor recreates the entry if it is absent, and the isEmpty check then removes it
		// again.
		ObjLock tmp = fetchLockFor(key);
		tmp.recipients.remove(recipient);
		if(tmp.isEmpty()) deleteLock(key);
	}

	//=====================================================================
	public void put(String key, Object value) throws InterruptedException {
		general_LOCK();
		ObjLock notifier = fetchLockFor(key);
    
		if(notifier.recipients.size()>0) {
			ObjRecipient recipient = (ObjRecipient)notifier.recipients.getFirst();
			// The value is set and the recipient deregistered under the recipient's monitor, so
			// the waiting get cannot observe the wake-up before the value is in place.
			synchronized(recipient) {
				recipient.value = value;
				deleteRecipient(recipient);
				general_RELEASE();
				recipient.notify();
			}
		} else {
			// Values queue FIFO per key until a get takes them.
			notifier.messages.addLast(value);
			general_RELEASE();
		}
	}

	//=====================================================================
	public Object get(String keys) throws InterruptedException {
		return get(keys,0);
	}

	//=====================================================================
	public Object get(String keys, long timeout) throws InterruptedException {
		ObjRecipient recipient = new ObjRecipient();
		recipient.key = keys;
		recipient.value = null;
		boolean timed_out = false;
		general_LOCK();
		ObjLock lock = fetchLockFor(keys);
		// A null that was queued is removed but leaves value null, so the caller then waits as
		// though nothing were queued.
		if(lock.messages.size() > 0) {
			recipient.value = lock.messages.removeFirst();
			if(lock.isEmpty()) {
				deleteLock(keys);
			}
		}
		if(recipient.value==null) {
			try {
				// The recipient is registered and the semaphore released while its monitor is
				// held. A put that finds it blocks on synchronized(recipient) until wait()
				// releases that monitor, so its notify cannot come before the wait.
				synchronized(recipient) {
					lock = fetchLockFor(keys);
					lock.recipients.add(recipient);
					general_RELEASE();
					// A timeout of 0 waits with no limit, as Object.wait does.
					recipient.wait(timeout);
				}
			} catch(InterruptedException x) {
				general_LOCK();
				synchronized(recipient) {
					deleteRecipient(recipient);
					general_RELEASE();
					throw x;
				}
			}
			general_LOCK();
			synchronized(recipient) {
				// A null value after waking means no put delivered anything, so the recipient is
				// removed and get throws InterruptedException with a message such as "Timed out
				// (500ms)".
				if(recipient.value==null) {
					timed_out = true;
					deleteRecipient(recipient);
				}
			}
			general_RELEASE();
		} else {
			general_RELEASE();
		}
		if(timed_out)	throw new InterruptedException("Timed out ("+timeout+"ms)");
		return recipient.value;
	}

	//=====================================================================
	class ObjLock {
		LinkedList messages = new LinkedList();
		LinkedList recipients = new LinkedList();

		public boolean isEmpty() {
			if((messages.size()==0) && (recipients.size()==0))
				return true;
			return false;
		}
	}

	//=====================================================================
	class ObjRecipient {
		Object key;
		Object value;
	}
}
