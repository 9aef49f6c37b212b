/*
 * Carries a byte array and a Socket, both stored as given, to the catcher.
 */
package com.syrorio.nodelink.utils;

import java.net.Socket;

public class NotNodelinkSslConnectionException extends Exception {
  public byte[] initialData;
  public Socket sslSock;
  
  public NotNodelinkSslConnectionException(byte[] dat, Socket sock) {
    initialData = dat;
    sslSock = sock;
  }
}
