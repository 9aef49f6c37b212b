/*
 * Checks that Speex packets given to the sound player's listener are decoded onto an audio line.
 * play() runs in a child JVM whose ALSA configuration the test replaces through ALSA_CONFIG_PATH.
 * One run uses a null output that accepts every frame, and one uses a device that fails to open.
 * The child reports either the line's frame count or "no line".
 */
package utils.sound.encoders;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xiph.speex.SpeexEncoder;

import com.syrorio.sdesktop.util.sound.DefaultSoundPlayerListener;

import utils.ostools.ChildJvm;

public class SpeexPlayerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * getSourceLines lists only lines already open on a mixer, so this finds the player's line
	 * once it has opened one; otherwise it returns null.
	 */
	static SourceDataLine openLine() {
		Mixer.Info[] infos = AudioSystem.getMixerInfo();
		for (int i = 0; i < infos.length; i++) {
			Line[] lines = AudioSystem.getMixer(infos[i]).getSourceLines();
			if (lines.length > 0) return (SourceDataLine) lines[0];
		}
		return null;
	}

	/**
	 * The player is seen as alive while a thread named "SpeexPlayer" exists.
	 */
	static boolean playerAlive() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SpeexPlayer"));
	}

	/**
	 * Sends 25 Speex packets (half a second of a tone) the way the desktop server hands on sound,
	 * and returns how many sample frames reached the player's line.
	 */
	public static String play() throws Exception {
		SpeexEncoder enc = new SpeexEncoder();
		// Encodes 8000 Hz mono at narrowband, where getFrameSize gives 160 samples, so 25 packets
		// make 25 × 160 = 4000 frames (half a second).
		enc.init(0, 8, 8000, 1);
		int n = enc.getFrameSize();
		// Each sample takes two bytes, low byte first.
		byte[] pcm = new byte[n * 2];
		DefaultSoundPlayerListener listener = new DefaultSoundPlayerListener();
		for (int i = 0; i < 25; i++) {
			for (int s = 0; s < n; s++) {
				// The index i*n+s keeps the 440 Hz sine continuous across packet boundaries.
				short v = (short) (8000 * Math.sin((i * n + s) * 2 * Math.PI * 440 / 8000));
				pcm[2 * s] = (byte) v;
				pcm[2 * s + 1] = (byte) (v >> 8);
			}
			enc.processData(pcm, 0, pcm.length);
			byte[] packet = new byte[enc.getProcessedDataByteSize()];
			enc.getProcessedData(packet, 0);
			listener.soundBytes(packet);
			Thread.sleep(5);
		}
		SourceDataLine line = null;
		// Polls every 50 ms for up to 100 rounds (about 5 s). It stops early once all 25*n frames
		// have played or the player thread has ended.
		for (int t = 0; t < 100 && (line == null || line.getLongFramePosition() < 25 * n) && playerAlive(); t++) {
			Thread.sleep(50);
			if (line == null) line = openLine();
		}
		return line == null ? "no line" : line.getLongFramePosition() + " frames";
	}

	/**
	 * The temp file comes after the system alsa.conf in ALSA_CONFIG_PATH, so its definition of
	 * pcm.!default overrides the default device.
	 */
	String playWith(String alsaConf) throws Exception {
		File conf = tmp.newFile();
		FileWriter w = new FileWriter(conf);
		w.write(alsaConf);
		w.close();
		return ChildJvm.run(SpeexPlayerTest.class.getName() + "#play",
				new String[] { "ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:" + conf });
	}

	/**
	 * With ALSA's null device as the default output every decoded frame reaches a line; with no
	 * output device the player prints why and ends.
	 */
	@Test
	public void packetsAreDecodedOntoTheLine() throws Exception {
		// With the null device, all 25 × 160 = 4000 frames must reach the line.
		String out = playWith("pcm.!default { type null }\n");
		assertTrue(out, out.endsWith("RESULT 4000 frames\n"));
		assertFalse(out, out.indexOf("Exception") != -1);

		out = playWith("pcm.!default { type hw card 99 }\n");
		assertTrue(out, out.indexOf("[SpeexPlayer] Finished") != -1);
		assertTrue(out, out.endsWith("RESULT no line\n"));
	}
}
