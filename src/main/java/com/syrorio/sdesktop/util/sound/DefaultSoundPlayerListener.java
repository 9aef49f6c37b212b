package com.syrorio.sdesktop.util.sound;

import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.sound.sampled.AudioFormat;

import utils.sound.encoders.SpeexPlayer;

/**
 * Plays the sound that comes from the viewer: Speex packets (narrowband, 8 kHz mono), one packet
 * per call, all of one size, decoded and played by a SpeexPlayer fed through a pipe.
 */
public class DefaultSoundPlayerListener implements ProxiedSoundListener
{
	public static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

	PipedOutputStream pipe;
	SpeexPlayer player;

	/**
	 * Synchronized so the pipe and player are created once and packets go into the pipe whole and
	 * in order.
	 */
	public synchronized void soundBytes(byte[] dat)
	{
		try
		{
			if (pipe == null)
			{
				// A 64 KB pipe; once it is full, write blocks until the player reads.
				PipedInputStream in = new PipedInputStream(64*1024);
				pipe = new PipedOutputStream(in);
				// the player reads one packet at a time, so it takes the size of the first
				player = new SpeexPlayer(in, dat.length, FORMAT);
				player.start();
			}
			// a player that has stopped (no sound device, say) would never empty the pipe
			if (player.isAlive())
				pipe.write(dat);
		}
		catch (IOException x)
		{
			System.out.println("[DefaultSoundPlayerListener] Unable to play sound: "+x);
		}
	}
}
