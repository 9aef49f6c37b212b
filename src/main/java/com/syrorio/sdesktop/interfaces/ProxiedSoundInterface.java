package com.syrorio.sdesktop.interfaces;

/**
 * A sound channel: sends sound bytes to the other side and hands received ones to its listeners.
 */
public interface ProxiedSoundInterface
{
	public void addSoundListener(ProxiedSoundListener listener);

	public void sendSoundBytes(byte[] dat);

	/**
	 * Sends only dat[offset] to dat[offset+length-1] of the array.
	 */
	public void sendSoundBytes(byte[] dat, int offset, int length);
}
