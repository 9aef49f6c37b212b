package com.syrorio.nodelink.tcp;

import java.net.Socket;

/** Plugin for the TcpEndpoint that gets a look at incoming sockets.
  * 
  * A return value of true means "the socket is being handled" and nothing else about NodeLink should be bound to it.
  */
public interface TcpSocketHandler {

	/** if you got this, then you got incoming data! 
	  * @return true to indicate it has been handled, or false to let NodeLink try to handle it.
	  **/
	public boolean incomingSocket(byte[] alreadyRead, Socket sock);
	
}
