package com.syrorio.sdesktop.interfaces;

/**
 * One part of a desktop session on the server (screen, chat, clipboard, ...).
 */
public interface ServerPart
{
	/** asks the part to stop */
	public void die();

	/**
	 * The parts shown here print s to standard output.
	 */
	public void log(String s);
}
