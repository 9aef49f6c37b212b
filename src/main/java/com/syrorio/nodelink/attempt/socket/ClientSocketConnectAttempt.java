/*
 * Connects out to a host and port, retrying after failures, and can require the peer's first int
 * to match an expected value before reporting success. attemptNow runs on a runner thread while
 * abortAttempt may be called from another. The two meet through the aborted flag and through
 * closing the current socket.
 */
package com.syrorio.nodelink.attempt.socket;

import com.syrorio.nodelink.attempt.Attempt;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ClientSocketConnectAttempt implements SocketConnectAttempt {

	String host;
	int port, retries;
	long retryDelay, delay, connectTimeout;

	boolean expectData = false;
	int expected;
	Socket sock;
	boolean aborted = false, finished = false, success = false;

	public ClientSocketConnectAttempt(String host, int port, int retries, long retryDelay, long delay) {
		// Uses an 8000 ms connect timeout.
		this(host, port, retries, 8000, retryDelay, delay);
	}
	
	public ClientSocketConnectAttempt(String host, int port, int retries, long connectTimeout, long retryDelay, long delay) {
		this.host = host;
		this.port = port;
		this.retries = retries;
		this.retryDelay = retryDelay;
		this.delay = delay;
		this.connectTimeout = connectTimeout;
	}

	public Socket getSocket() {
		return sock;
	}

	public void abortAttempt() {
		aborted = true;
		try {
			System.out.println("[ClientConnect] Aborted - closing socket as precatution " + sock);
			// Closing the socket makes a connect or read blocked in attemptNow fail, so its loop
			// can see aborted and stop.
			sock.close();
		} catch (Throwable t) {
		} 
		success = false;
		// Reported finished at once, even if attemptNow is still unwinding.
		finished = true;
	}

	public void attemptNow() {
		// retries counts extra tries: retries 10 allows up to 11 connects.
		attempts : for (int i = 0; i < retries + 1; i++) {
			try {
				sock = new Socket();
				sock.connect(new InetSocketAddress(host, port), (int) connectTimeout);
				if (!aborted) {
					try {
						if (expectData) {
							InputStream in = sock.getInputStream();
							// The handshake read gets an 8000 ms timeout, then 0 restores reads
							// without a time limit for the caller.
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
						// A wrong or missing first int ends the attempt without retrying, unlike a
						// failed connect.
						success=false;
						break attempts;
					}
					System.out.println("[ClientConnect] Success - got socket " + sock);
					success = true;
					break attempts;
				} else {
					try {
						System.out.println("[ClientConnect] Aborted - closing socket after creation " + sock);
						sock.close();
					} catch (Throwable t) {
					}
					break attempts;
				}
			} catch (IOException x) {
				if (aborted) {
					break attempts;
				}
				try {
					// Each failed connect waits retryDelay ms before the next; after the last try,
					// success stays false.
					Thread.sleep(retryDelay);
				} catch (Exception x2) {
				}
			}
		}
		finished = true;
	}

	public void setExpectedFirstData(int expected) {
		expectData = true;
		this.expected = expected;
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
		return "Client connection to " + host + ":" + port;
	}

	/**
	 * Demo that races four outbound connects against an inbound one on port 9999 in a single
	 * layer, then sends urgent data on the winning socket once a second.
	 */
	public static void main(String[] args) throws Exception {
		ConcurrentAttempt ca = new ConcurrentAttempt();
		
		ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 1000, 10, 1000, 100));
		ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 2000, 10, 1000, 500));
		ca.appendAttemptToCurrentLayer(new ServerSocketConnectAttempt(new ServerSocket(9999), true, 0));
		ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 8888, 10, 1000, 3000));
		ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt("localhost", 8080, 10, 1000, 3000));
		
		
		Attempt success = ca.attemptNow();
		Socket sock = ((SocketConnectAttempt) success).getSocket();

		System.out.println(sock);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(1000);
			sock.sendUrgentData(2);
			System.out.println("OK");
		}
	}

}
