/*
 * Runs a daemon thread that reads raw Speex packets from an input stream, decodes each read
 * through one SpeexDecoder, and writes the resulting PCM to an output line that SoundConfiguration
 * supplies for the given format. The constructor only stores its arguments. run opens and starts
 * the line, then loops until the stream ends or die() has set the stop flag, and finally drains,
 * stops and closes the line.
 */
package utils.sound.encoders;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

import org.xiph.speex.SpeexDecoder;

import utils.sound.SoundConfiguration;

/**
 *  Plays from a compressed audio stream,
 *  using the Speex decompression algorithm.
 *
 */
public class SpeexPlayer extends Thread {

	private InputStream inputStream;
	private int bufferSize;
	private AudioFormat format;
	private boolean die = false;



	public SpeexPlayer(InputStream inputStream, int bufferSize, AudioFormat format) {
		super("SpeexPlayer");
		this.inputStream = inputStream;
		this.bufferSize = bufferSize;
		this.format = format;
		setDaemon(true);
	}



	public void run() {
		SourceDataLine sline = null;
		try {
			System.out.println("[SpeexPlayer] Starting decoder...");

			SpeexDecoder decoder = new SpeexDecoder();
            // Sample rate and channel count come from the playback format, so the decoded PCM
            // matches what the line was opened with.
            decoder.init(0, (int)format.getSampleRate(), format.getChannels(), false);

			sline = SoundConfiguration.getLineOut(format);
			sline.open(format);
			sline.start();

			byte[] buffer = new byte[bufferSize];
			byte[] pcm = new byte[0];
			int read=0;
			// The stop flag is checked only after read returns, so a read that blocks delays
			// stopping until more data or end of stream arrives.
			while ((read = inputStream.read(buffer))!=-1 && !die) {
				if (read>0){
					// A packet that fails to decode is printed and skipped, so one bad read does
					// not end playback.
					try {
						decoder.processData(buffer,0,read);
						// A decoded frame is larger than the packet it came from, so it gets its
						// own buffer.
						if (pcm.length < decoder.getProcessedDataByteSize()) pcm = new byte[decoder.getProcessedDataByteSize()];
						int decodedDataLength = decoder.getProcessedData(pcm,0);
						sline.write(pcm, 0, decodedDataLength);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			// Drain lets queued audio finish playing before the finally block stops and closes the
			// line.
			sline.drain();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (sline != null) {
				sline.stop();
				sline.close();
			}
		}

		System.out.println("[SpeexPlayer] Finished");
	}

	public void die() {
		die = true;
	}

}
