/*
 * An Attempt that, once successful, exposes the socket it connected.
 */
package com.syrorio.nodelink.attempt.socket;

import com.syrorio.nodelink.attempt.Attempt;

import java.net.Socket;

public interface SocketConnectAttempt extends Attempt {

	public Socket getSocket();
	
}
