package com.syrorio.nodelink.utils;

/**
 * Clock that hides system clock jumps by returning system time minus an accumulated drift.
 */
public class SafeClock extends Thread {

	private static Object LOCK = new Object();

	private static SafeClock INSTANCE;

	private static long unchangingT = System.currentTimeMillis();
	private static long driftingT = System.currentTimeMillis();
	private static long drift = 0;

	/** frequency period of checks */
	private static long FREQ = 100;
	private static long FREQdiv2 = FREQ/2;

	private static void startup() {
		if(INSTANCE==null) {
			synchronized (LOCK) {
				INSTANCE = new SafeClock();
				INSTANCE.start();
			}
		}
	}

	private SafeClock() {
		super("SafeClock");
		// Daemon, so the ticker never keeps the JVM alive.
		setDaemon(true);
	}

	/** public method to return current time, not accurate to millis sec */
	public static long currentTimeMillis() {
		startup();
		// A jump detected on a caller's read counts as 50 ms elapsed.
		return checkAndUpdateTime(FREQdiv2);
	}

	/**
	 * Called with assumed delay for a clock setting. When the system clock
	 * jumps backwards or by more than 10 seconds, the drift is recomputed so
	 * that the returned time advances only by the assumed delay.
	 */
	private static long checkAndUpdateTime(long assumedWait) {
		synchronized(LOCK) {
			long T = System.currentTimeMillis();

			// A jump is more than 10 s forward or any step back. Example:
			// driftingT=unchangingT=1000, drift=0, ticker sees 61000; unchangingT becomes 1100,
			// drift 59900, and 1100 is returned.
			if(T-driftingT>10*1000 || T<driftingT) {
				System.out.println("*******************************************");
				System.out.println("* System Clock Changed - "+(T-driftingT));
				System.out.println("*******************************************");
				unchangingT += assumedWait;
				drift=T-unchangingT;
				driftingT=T;
			} else {
				driftingT = T;
				unchangingT = driftingT - drift;
			}
			return T - drift;
		}
	}

	public void run() {
		// Ticking every FREQ keeps ordinary gaps far below 10 s, so only real jumps are flagged.
		// An interrupted sleep just ticks early.
		while(true) {
			try {
				sleep(FREQ);
			} catch(Exception ex) {
				// do nothing
			}
			checkAndUpdateTime(FREQ);
		}
	}

	public static void main(String[] args) throws Exception {

		Object pLock = new Object();
		long tSafe = currentTimeMillis();
		long pSafe=tSafe;
		while(true) {
			tSafe = currentTimeMillis();
			System.out.println((tSafe % (1000000))+//display to max of 10^6 ms (1000 sec)
			" (+"+(tSafe-pSafe)+") vs "+
			(System.currentTimeMillis()% (1000000))+", uc="+unchangingT+", dr="+driftingT+", drift="+drift);

			System.out.println("Into sleep...");
			Thread.sleep(1000);
			System.out.println("...out of Sleep");
			pSafe=tSafe;
		}
	}
}
