package com.syrorio.sgateway.common;

import build.BuildConstants;

import com.syrorio.sgateway.SimpleGatewayServiceStop;

import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Clears the way for an installer that replaces the gateway's files: a thread ends the
 * gateway's remote access sessions and, if asked, its running services, again and again until it
 * is stopped or its time is up, since a service may start new sessions meanwhile. Services are
 * asked to shut down through their port files first; processes running the service's main class
 * or the session app are then ended.
 */
public class SgSessionKiller {

	private static final String SERVICE_MAIN_CLASS = "com.syrorio.sgateway.SimpleGatewayService";

	private static final Object LOCK = new Object();
	private static KillThread killer;

	/**
	 * Starts killing for at most timeoutMs; withServices also ends the gateway services. A killer
	 * already running is stopped first.
	 */
	public static void startKillingAllSessionsMMoveAndSgServices(long timeoutMs, boolean withServices) {
		synchronized (LOCK) {
			// Only one killer runs at a time. The old one is told to stop before it is replaced,
			// so two threads never work over the same processes.
			stopKillingSessions();
			killer = new KillThread(System.currentTimeMillis() + timeoutMs, withServices);
			killer.start();
		}
	}

	/** Waits until a round found nothing left to end, or the time is up. */
	public static void waitUntilHasKilled() throws InterruptedException {
		KillThread k;
		synchronized (LOCK) {
			k = killer;
		}
		if (k == null) {
			return;
		}
		synchronized (k) {
			// clear is written under this monitor, so it is read under it too. The 500 ms wait
			// means a thread that ends without notifying is still noticed.
			while (!k.clear && k.isAlive()) {
				k.wait(500);
			}
		}
	}

	public static void stopKillingSessions() {
		synchronized (LOCK) {
			if (killer != null) {
				killer.stop = true;
				killer.interrupt();
				killer = null;
			}
		}
	}

	/** True for a process (not this one) running the service's main class or the session app. */
	static boolean isTarget(ProcessHandle p, boolean withServices) {
		// Never end the process doing the killing, even when it runs the service's main class.
		if (p.pid() == ProcessHandle.current().pid()) {
			return false;
		}
		Optional args = p.info().arguments();
		if (!args.isPresent()) {
			return false;
		}
		String[] a = (String[]) args.get();
		for (int i = 0; i < a.length; i++) {
			if (withServices && a[i].equals(SERVICE_MAIN_CLASS)) {
				return true;
			}
			// An argument ending in "=" followed by the session bundle name marks the session app.
			if (a[i].endsWith("=" + BuildConstants.BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SESSION)) {
				return true;
			}
		}
		return false;
	}

	static class KillThread extends Thread {
		final long until;
		final boolean withServices;
		volatile boolean stop = false;
		boolean clear = false;

		KillThread(long until, boolean withServices) {
			super("SgSessionKiller");
			// A daemon, so a killer still running does not keep the JVM alive.
			setDaemon(true);
			this.until = until;
			this.withServices = withServices;
		}

		public void run() {
			while (!stop && System.currentTimeMillis() < until) {
				if (withServices) {
					// Asked again every round, because a service may have come back meanwhile.
					SimpleGatewayServiceStop.stopService(true, true);
				}
				int found = 0;
				Stream all = ProcessHandle.allProcesses();
				for (Iterator i = all.iterator(); i.hasNext();) {
					ProcessHandle p = (ProcessHandle) i.next();
					if (isTarget(p, withServices)) {
						System.out.println("[SgSessionKiller] Ending process " + p.pid());
						p.destroyForcibly();
						found++;
					}
				}
				synchronized (this) {
					// clear is set only by a round that ended nothing. A later round that finds a
					// process resets it.
					clear = found == 0;
					notifyAll();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException x) {
					return;
				}
			}
		}
	}
}
