/*
 * Plays SampledSound objects on their own threads. getMixer picks the first mixer whose
 * SourceDataLine accepts the sample's format. Player opens that line and applies volume, balance
 * and pitch in its constructor, so failures to open reach the caller of playSound. run then plays
 * the data through and closes the line. playSound returns as soon as the thread starts.
 */
package com.syrorio.utils.sound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class SoundUtils {
	public static void playSound(SampledSound sample,Mixer mixer,float volume,float balance,float pitch_adjust) throws Exception {
		Player p = new Player(sample,mixer,volume,balance,pitch_adjust);
		p.start();

		return;
	}

	public static void playSound(SampledSound sample,Mixer mixer) throws Exception {
		Player p = new Player(sample,mixer);
		p.start();

		return;
	}

	/**
	 * Returns null when no mixer supports a source line in the sample's format.
	 */
	public static Mixer getMixer(SampledSound sample) {
		Mixer mixer=null;		
		Mixer.Info[] mixers=AudioSystem.getMixerInfo();

		if(mixers==null||mixers.length==0)
			System.out.println("[SoundUtils] No audio mixers found.");

		for(int i=0;i<mixers.length;i++) {
			System.out.println("[SoundUtils] Mixer "+i+": "+mixers[i]);
			Mixer m=AudioSystem.getMixer(mixers[i]);
			// sourceDataLineClass is looked up once and then shared with Player.init.
			Class c=sourceDataLineClass;

			if(c==null) {
				try {c=Class.forName("javax.sound.sampled.SourceDataLine");} catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
				sourceDataLineClass=c;
			}

			DataLine.Info info=new DataLine.Info(c,sample.format);

			if(m.isLineSupported(info))
				return m;
		}

		System.out.println("[SoundUtils] Unable to find suitable mixer");

		return mixer;
	}

	static Class sourceDataLineClass;

	static class Player extends Thread {
		SampledSound sample;
		Mixer mixer;
		SourceDataLine line;
		/**
		 * These defaults give full volume, a centred balance and the recorded sample rate.
		 */
		float volume=1.0f;
		float pitch_adjust=0.0f;
		float balance=0.5f;

		public Player(SampledSound sample,Mixer mixer) throws Exception {
			super("[SoundUtils]");
			this.sample=sample;
			this.mixer=mixer;
			init();
			return;
		}

		public Player(SampledSound sample,Mixer mixer,float volume,float balance,float pitch_adjust) throws Exception {
			super("[SoundUtils]");
			this.sample=sample;
			this.mixer=mixer;
			this.volume=volume;
			this.balance=balance;
			this.pitch_adjust=pitch_adjust;
			init();
			return;
		}		

		public void init() throws Exception {
			Class c=sourceDataLineClass;

			if(c==null) {
				try {c=Class.forName("javax.sound.sampled.SourceDataLine");} catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
				sourceDataLineClass=c;
			}

			DataLine.Info info=new DataLine.Info(c,sample.format);

			if(!mixer.isLineSupported(info))
				throw new Exception("[SoundUtils] Line ("+info.toString()+") not supported by mixer");

			line=(SourceDataLine)mixer.getLine(info);
			// Opens with a 16384-byte buffer; write in run blocks whenever the buffer is full.
			line.open(sample.format,16384);

			FloatControl pitch=null;
			FloatControl gain=null;
			FloatControl pan=null;
			Control[] controls=line.getControls();

			// If a line offers several controls of one kind, the last one listed is used.
			for(int i=0;i<controls.length;i++) {
				Control.Type type=controls[i].getType();

				if(type==FloatControl.Type.MASTER_GAIN||type==FloatControl.Type.VOLUME)
					gain=(FloatControl)controls[i];
				else if(type==FloatControl.Type.BALANCE||type==FloatControl.Type.PAN)
					pan=(FloatControl)controls[i];	
				else if(type==FloatControl.Type.SAMPLE_RATE)
					pitch=(FloatControl)controls[i];
				System.out.println("[SoundUtils] Control "+i+": "+controls[i]);
			}

			// Maps balance from 0 to 1 linearly onto the control's range: for a range from -1 to
			// 1, a balance of 0.5 gives 0.
			if(pan!=null) {
				float base=pan.getMinimum();
				float delta=pan.getMaximum()-base;
				pan.setValue(base+(balance*delta));
			}

			if(gain!=null) {
				// MASTER_GAIN is in decibels, so volume 1.0 gives 0 dB and 0.5 about -6.02 dB.
				// Volume 0 gives negative infinity, which the clamp raises to the minimum.
				if(gain.getType()==FloatControl.Type.MASTER_GAIN)
					gain.setValue(Math.max(gain.getMinimum(),Math.min(gain.getMaximum(),(float)(20.0*Math.log10(volume)))));
				else
					gain.setValue(gain.getMinimum()+(volume*(gain.getMaximum()-gain.getMinimum())));
			}

			// Adds pitch_adjust in Hz to the format's rate, for example 44100 + 500 = 44600, which
			// speeds up playback and raises its pitch.
			if(pitch!=null)
				pitch.setValue(sample.format.getSampleRate()+pitch_adjust);

			return;
		}

		public void run() {
			line.start();
			line.write(sample.data,0,sample.data.length);
			// drain waits until the queued data has played, so stopping and closing afterwards
			// does not cut the sound short.
			line.drain();

			if(line!=null) line.stop();
			if(line!=null) line.flush();
			if(line!=null) line.close();

			return;
		}
	}
}
