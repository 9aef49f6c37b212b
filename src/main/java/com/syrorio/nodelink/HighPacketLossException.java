/*
 * Checked exception carrying only a message, with no extra state.
 */
package com.syrorio.nodelink;

public class HighPacketLossException extends Exception
{
 public HighPacketLossException(String s){super(s);}
}
