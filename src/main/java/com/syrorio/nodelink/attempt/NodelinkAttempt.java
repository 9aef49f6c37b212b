/*
 * Attempt that succeeds when a NodeLink between the me and them nodes can be constructed without
 * throwing, and tags that link's stats with statsType.
 */
package com.syrorio.nodelink.attempt;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;

/**
 * An Attempt that tries to connect one node to another
 */
public class NodelinkAttempt implements Attempt {

	String name;
	Node me, them;
	boolean abort, success = false, finished = false;
	long delay;
	NodeLink nl;
	
	int statsType = -1;

	public NodelinkAttempt(String name, Node me, Node them, int statsType) {
		this(name, me, them, statsType, 0);
	}

	public NodelinkAttempt(String name, Node me, Node them, int statsType, long delay) {
		this.name = name;
		this.me = me;
		this.them = them;
		this.statsType = statsType;
		this.delay = delay;
	}
	
	/**
	 * Copy with the same settings and fresh abort, success and finished flags, since a used
	 * instance keeps reporting its old outcome.
	 */
	public NodelinkAttempt cloneNew() {
		NodelinkAttempt nl = new NodelinkAttempt(name, me, them, statsType, delay);
		return nl;
	}
	
	public long getDelay() {
		return delay;
	}

	public String getName() {
		return name; 
	}
	
	public String toString() {
		return name;
	}

	public Node getMeNode() {
		return me;
	}

	public Node getThemNode() {
		return them;
	}

	public NodeLink getNodeLink() {
		return nl;
	}

	public void abortAttempt() {
		abort = true;
		try {
			// The catch also absorbs the case where no link has been built yet.
			nl.stop();
		} catch (Throwable t) {
		}
	}

	public void attemptNow() {
		try {
			if (abort) {
				return;
			}
			nl = new NodeLink(me, them);
			nl.getStats().type = statsType;
			// An abort that arrived while the link was being built stops the new link and leaves
			// success false.
			if (abort) {
				nl.stop();
			} else {
				success = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean wasSuccessful() {
		return success;
	}

}
