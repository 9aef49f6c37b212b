package com.syrorio.sdesktop.interfaces;

/**
 * Receives the sound bytes that arrive on a ProxiedSoundInterface.
 */
public interface ProxiedSoundListener
{
	/**
	 * Called each time sound bytes arrive on the channel.
	 */
	public void soundBytes(byte[] dat);
}
