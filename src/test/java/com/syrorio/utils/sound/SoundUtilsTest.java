package com.syrorio.utils.sound;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.ostools.ChildJvm;

public class SoundUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A WAV file of the given format holding frames frames of a tone. */
	static byte[] wav(AudioFormat f, int frames) throws Exception {
		// frames times frame size bytes; 16-bit mono has 2-byte frames, so 300 frames give 600
		// bytes.
		byte[] pcm = new byte[frames * f.getFrameSize()];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i % 37 * 3);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, frames), AudioFileFormat.Type.WAVE, bout);
		return bout.toByteArray();
	}

	/**
	 * Plays 4000 frames to the mixer SoundUtils picks and returns the frame count the line reached
	 * when it stopped, then whether a mixer is found for a format no line takes.
	 */
	public static String play() throws Exception {
		// 8000 Hz, 16-bit, mono, signed, little-endian; 4000 frames last half a second.
		SampledSound s = new SampledSound("tone", new ByteArrayInputStream(wav(new AudioFormat(8000, 16, 1, true, false), 4000)));
		Mixer m = SoundUtils.getMixer(s);
		SoundUtils.Player p = new SoundUtils.Player(s, m, 1f, 0.5f, 0f);
		// An array, so the anonymous listener can write it; -1 is left if no STOP event arrives.
		final long[] stopped = { -1 };
		p.line.addLineListener(new LineListener() {
			public void update(LineEvent e) {
				if (e.getType() == LineEvent.Type.STOP) stopped[0] = e.getFramePosition();
			}
		});
		p.start();
		// The STOP position is read only after the player thread has ended.
		p.join();
		// The test expects getMixer to return null for this float format.
		SampledSound f = new SampledSound("float", new ByteArrayInputStream(wav(
				new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, 8000, 32, 1, 4, 8000, false), 100)));
		return stopped[0] + " frames; float mixer " + SoundUtils.getMixer(f);
	}

	/**
	 * The child JVM's ALSA default device is the null device, so a line exists without sound
	 * hardware.
	 */
	@Test
	public void sampleFromFileAndStreamPlaysToALine() throws Exception {
		File wavFile = tmp.newFile("beep.wav");
		java.nio.file.Files.write(wavFile.toPath(), wav(new AudioFormat(8000, 16, 1, true, false), 300));
		SampledSound s = new SampledSound(wavFile);
		assertEquals("beep.wav", s.getName());
		// data holds only the PCM bytes, 300 frames × 2 bytes, without the WAV header.
		assertEquals(600, s.data.length);
		assertEquals(8000f, s.format.getSampleRate(), 0);

		File conf = tmp.newFile("asound.conf");
		FileWriter w = new FileWriter(conf);
		// Makes ALSA's null device the default output, so a line opens without sound hardware.
		w.write("pcm.!default { type null }\n");
		w.close();
		// Runs in a child JVM because ALSA_CONFIG_PATH must be set in the environment before the
		// process starts.
		String out = ChildJvm.run(SoundUtilsTest.class.getName() + "#play",
				new String[] { "ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:" + conf });
		// endsWith, because the child may print other lines before the RESULT line.
		assertTrue(out, out.endsWith("RESULT 4000 frames; float mixer null\n"));
	}
}
