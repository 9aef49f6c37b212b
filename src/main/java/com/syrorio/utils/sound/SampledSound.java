/*
 * Loads a whole sound into memory as its audio format plus its sample bytes, from either a file or
 * a stream. AudioSystem parses the header, and the rest is read into data, which SoundUtils reads
 * directly through the package-private fields.
 */
package com.syrorio.utils.sound;

import utils.stream.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SampledSound {
	AudioFormat format;
	/**
	 * Filled by StreamUtils.readAll from the decoded stream; Player writes all of it to its line
	 * in one call.
	 */
	byte data[];
	String name;

	public SampledSound(File file) throws IOException, UnsupportedAudioFileException {
		init(file);
		return;
	}

	private void init(File file) throws IOException, UnsupportedAudioFileException {
		AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(file);

		// Only the file constructor takes the name from the source; the stream constructor uses
		// the one the caller passes.
		name = file.getName();
		format = audioInputStream.getFormat();
		data =  StreamUtils.readAll(new BufferedInputStream(audioInputStream));
		return;
	}

	public SampledSound(String name,InputStream in) throws IOException, UnsupportedAudioFileException {
		this.name = name;
		init(in);
		return;
	}

	private void init(InputStream in) throws IOException, UnsupportedAudioFileException {
		// AudioSystem may need mark/reset on a plain stream to detect its type, and the
		// BufferedInputStream wrapper supplies that.
		AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(in));

		format = audioInputStream.getFormat();
		data =  StreamUtils.readAll(new BufferedInputStream(audioInputStream));
		return;
	}

	public String getName() {
		return name;
	}
}
