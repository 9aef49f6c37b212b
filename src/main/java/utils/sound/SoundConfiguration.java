package utils.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Where sound is played on this machine.
 */
public class SoundConfiguration
{
	/** a line of the system's default output for the format, not yet opened */
	public static SourceDataLine getLineOut(AudioFormat format) throws LineUnavailableException
	{
		// Also throws IllegalArgumentException when no installed mixer supports the format.
		return AudioSystem.getSourceDataLine(format);
	}
}
