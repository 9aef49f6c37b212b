package com.syrorio.nodelink.utils;

/**
 * A counting semaphore for a byte window. Waiters are not queued in order: all are woken on each
 * release and the first to find room goes.
 */
public class UnqueuedSemaphore
{
	private int current;

	public UnqueuedSemaphore(int permits)
	{
		current = permits;
	}

	/**
	 * Takes n permits. With all=false it goes ahead as soon as any permit is left (the balance may
	 * go below 0, so an n larger than the window cannot block for ever); with all=true it waits
	 * until n are free. Returns true if it had to wait.
	 */
	public synchronized boolean acquire(int n, boolean all) throws InterruptedException
	{
		boolean waited = false;
		// With all=false and 200 left, acquire(500) goes and leaves -300; later callers wait until
		// releases bring the balance above 0.
		while (current <= 0 || (all && current < n))
		{
			waited = true;
			wait();
		}
		current -= n;
		return waited;
	}

	public synchronized void release(int n)
	{
		current += n;
		// notifyAll, since waiters want different amounts and a single notify might wake one that
		// still cannot go.
		notifyAll();
	}

	/** Permits left; the window less what is in flight. */
	public synchronized int getCurrent()
	{
		return current;
	}
}
