/*
 * Waits for one inbound connection on a given server socket, optionally checks its first int
 * against an expected value, and can close the server socket once done or aborted.
 */
package com.syrorio.nodelink.attempt.socket;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerSocketConnectAttempt implements SocketConnectAttempt {

	ServerSocket ssock;
	/**
	 * When true, ssock is closed after attemptNow ends and on abort.
	 */
	boolean shutdown;
	long delay;

	boolean expectData = false;
	int expected;
	Socket sock;
	boolean aborted = false, finished = false, success = false;

	public ServerSocketConnectAttempt(ServerSocket ssock, boolean andShutdown) {
		this(ssock, andShutdown, 0);
	}

	public ServerSocketConnectAttempt(ServerSocket ssock, boolean andShutdown, long delay) {
		this.ssock = ssock;
		this.delay = delay;
		this.shutdown = andShutdown;
	}

	public void setExpectedFirstData(int expected) {
		expectData = true;
		this.expected = expected;
	}

	public Socket getSocket() {
		return sock;
	}

	public void abortAttempt() {
		aborted = true;
		try {
			System.out.println("[ServerConnect] Aborted - closing socket as precaution " + sock);
			sock.close();
		} catch (Throwable t) {
		}
		success = false;
		finished = true;
		if (shutdown) {
			try {
				System.out.println("[ServerConnect] Closing server socket as instructed " + ssock);
				// Closing the server socket makes a pending accept throw, which ends attemptNow.
				ssock.close();
			} catch (Throwable t) {
			}
		}
	}

	public void attemptNow() {
		try {
			// Blocks until a peer connects or ssock is closed.
			sock = ssock.accept();
			if (aborted) {
				try {
					System.out.println("[ServerConnect] Aborted - closing socket after creation " + sock);
					sock.close();
				} catch (Throwable t) {
				}
			} else {
				try {
					if (expectData) {
						InputStream in = sock.getInputStream();
						sock.setSoTimeout(8000);
						int first = DataUtils.readInt(in);
						if (first != expected) {
							try {
								sock.close();
							} catch (Exception x) {
							}
							throw new IOException("Expected data not received data");
						}
						sock.setSoTimeout(0);
					}
				} catch (Exception x) {
					success = false;
					// Any failure in the check, including a mismatch, becomes this IOException,
					// which is caught below, so success stays false.
					throw new IOException("Connection cancelled or invalid");
				}
				success = true;
				System.out.println("[ServerConnect] Success - got socket " + sock);
			}
		} catch (IOException x) {
		}
		// Reached on success, failure and abort alike.
		finished = true;
		// The server socket is closed here even after a success, so it yields only one connection.
		if (shutdown) {
			try {
				System.out.println("[ServerConnect] Closing server socket as instructed " + ssock);
				ssock.close();
			} catch (Throwable t) {
			}
		}
	}

	public long getDelay() {
		return delay;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean wasSuccessful() {
		return success;
	}

	public String toString() {
		return "Server connection on " + ssock;
	}

}
