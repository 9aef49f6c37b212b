/*
 * Checked exception that carries just a message string.
 */
package com.syrorio.nodelink;

public class ConnectionTrace extends Exception
{
 public ConnectionTrace(String msg)
 {
  super(msg);
 }
}
