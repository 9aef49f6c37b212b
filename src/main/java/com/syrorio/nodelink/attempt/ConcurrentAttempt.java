/*
 * Tries layers of Attempts one after another, running each layer's attempts in parallel threads,
 * and returns the first to succeed. Layers are built before running. attemptNow then polls the
 * current layer every 100 ms. attemptNowNonBlocking runs the same search on a background thread,
 * whose result is read through attemptsFinished and getSuccessfulAttempt.
 */
package com.syrorio.nodelink.attempt;

import java.util.ArrayList;

/**
 * A Multi-layered Concurrent Try which runs each layer (Attempt[]) sequentially
 * until one of them succeeds.
 */
public class ConcurrentAttempt {

	/**
	 * Holds one Attempt[] per layer, in run order.
	 */
	ArrayList list = new ArrayList();

	ConcurrentAttemptListener listener;

	public ConcurrentAttempt() {
	}

	public ConcurrentAttempt(ConcurrentAttemptListener listener) {
		this.listener = listener;
	}

	public void addAttemptLayer(Attempt[] attempt) {
		list.add(attempt);
	}

	public void newAttemptLayer() {
		list.add(new Attempt[] {});
	}

	/**
	 * Arrays are fixed-size, so the last layer is replaced by a copy one element longer; with no
	 * layers yet, an empty one is made first.
	 */
	public void appendAttemptToCurrentLayer(Attempt attempt) {
		if (list.size() == 0)
			newAttemptLayer();
		Attempt[] layer = (Attempt[]) list.get(list.size() - 1);
		Attempt[] nlayer = new Attempt[layer.length + 1];
		System.arraycopy(layer, 0, nlayer, 0, layer.length);
		nlayer[layer.length] = attempt;
		list.set(list.size() - 1, nlayer);
	}

	static class AttemptsThread extends Thread {
		Attempt attempt;
		boolean finished;

		final ConcurrentAttempt owner;

		AttemptsThread(final ConcurrentAttempt owner) {
			this.owner = owner;
			finished = false;
		}

		public void run() {
			attempt = owner.attemptNow();
			finished = true;
		}

	}

	AttemptsThread attempts;

	public void attemptNowNonBlocking() {
		(attempts = new AttemptsThread(this)).start();
	}

	public boolean attemptsFinished() {
		return attempts.finished;
	}

	/**
	 * Null until the background search ends, and also when every layer fails.
	 */
	public Attempt getSuccessfulAttempt() {
		return attempts.attempt;
	}

	public Attempt attemptNow() {
		for (int i = 0; i < list.size(); i++) {
			Attempt[] attempts = (Attempt[]) list.get(i);

			for (int a = 0; a < attempts.length; a++) {
				new AttemptThread(this, attempts[a]).start();
			}
			// An empty layer counts as failed at once, since finishCount 0 meets length 0.
			attempts : while (true) {
				int finishCount = 0;
				for (int a = 0; a < attempts.length; a++) {
					Attempt attempt = attempts[a];
					if (attempt.isFinished()) {
						finishCount++;
						if (attempt.wasSuccessful()) {
							// Every other attempt in the layer is aborted, finished or not; the
							// winner itself is not aborted.
							for (int k = 0; k < attempts.length; k++)
								if (a != k)
									attempts[k].abortAttempt();
							return attempt;
						}
					}
				}
				if (finishCount >= attempts.length) {
					if (listener != null)
						listener.layerFailed(i);
					break attempts;
				}

				try {
					Thread.sleep(100);
				} catch (Exception x) {
				}
			}
		}
		return null;
	}

	static class AttemptThread extends Thread {
		Attempt attempt;
		
		final ConcurrentAttempt owner;

		public AttemptThread(final ConcurrentAttempt owner, final Attempt target) {
			this.owner = owner; 
			this.attempt = target;
		}

		public void run() {
			// Each attempt's own delay staggers its start relative to the rest of its layer.
			if (attempt.getDelay() != 0) {
				try {
					Thread.sleep(attempt.getDelay());
				} catch (Exception x) {
				}
			}
			attempt.attemptNow();
		}

	}

}
