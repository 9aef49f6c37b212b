/*
 * Runs one connection's audio channel as its own thread. run reads messages from the input stream,
 * and handleMessage passes each sound-bytes payload to every registered ProxiedSoundListener.
 * sendSoundBytes wraps outgoing audio in the same message type and writes it to the output stream.
 * The reader thread and addSoundListener share the listener list through listeners_LOCK. When
 * audio is disabled in CentralDebugging, received audio is dropped and nothing is sent.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ProxiedSoundInterface;
import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.sound.DefaultSoundPlayerListener;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Handles sound data for the server
 */

public class SoundServer extends Thread implements MSG, ProxiedSoundInterface {

    MessageReader min;
    MessageWriter mout;

    SDesktopServerInstance instance;
    SDesktopServerController controller;
    ServerUserInterface sui;

    /**
     * Checked only between reads, so setting it stops the loop only after the current blocking
     * read returns.
     */
    boolean die = false;

	public void die(){
		die = true;
	}
    
    public void cleanup(boolean lastConnectionAlive){
        die = true;
    }

	/**
	 * logs a string to the console
	 */
	public void log(String s){
		System.out.println(s);
	}

    /**
     * Guards listeners; handleMessage holds it while calling each listener, so a slow listener
     * also delays addSoundListener.
     */
    Object listeners_LOCK = new Object();
    ArrayList listeners = new ArrayList();

    public SoundServer(SDesktopServerInstance instance, ServerUserInterface sui, SDesktopServerController controller, InputStream input, OutputStream output) {
        super("SoundServer");
		
		System.out.println("[SoundServer] Initialising sound server...");
        this.controller = controller;
        this.instance = instance;
        this.sui = sui;
        min = new MessageReader(input);
        mout = new MessageWriter(output);

		// The default player is attached only with audio enabled, so otherwise the list starts
		// empty.
		if(CentralDebugging.ENABLE_AUDIO){
			addSoundListener(new DefaultSoundPlayerListener());
		}

    }

    public void run() {
        Message m = null;
		
		System.out.println("[SoundServer] Starting...");
        try {
            // Each read blocks until a whole message arrives; a closed or broken stream ends the
            // loop through the IOException catch.
            while (!die) {
                m = min.read();
                handleMessage(m);
            }
        } catch (IOException e) {
			if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL){
				System.out.println("(Async Server) LAST MESSAGE:" + m);
				e.printStackTrace();
			} else {
				System.out.println(e);
			}
			log("Connection terminated");
        } catch (Throwable e) {
			log("An unclassified error occurred in AsyncServer: " + Debugger.getStackTrace(e));

			System.out.println("(Async Server) LAST MESSAGE:" + m);
			e.printStackTrace();
        }
		// Reached on every exit path, whether die was set or the stream failed.
		instance.died(); // in the event that this thread died first, try to notify the other threads
    }

    public void handleMessage(Message m) {

        synchronized (listeners_LOCK) {

            int type = m.getType();

            // sound bytes message
            if (type == 655361) {
                // Element 0 is the raw audio buffer, handed unchanged to each listener in the
                // order they were added.
                byte[] dat = (byte[]) m.get(0);
				
				if(CentralDebugging.ENABLE_AUDIO){
					if(CentralDebugging.PRINT_AUDIO_DEBUG){
						System.out.println("[SoundServer] Received " + dat.length + " bytes...");
					}
					for(int i=0; i < listeners.size(); i++){
						ProxiedSoundListener listener = (ProxiedSoundListener)listeners.get(i);
						listener.soundBytes(dat);
					}
				}
                
            } else {
                System.out.println("unrecognised sound server message " + m);

            }
        }
    }

    public void addSoundListener(ProxiedSoundListener listener) {
        synchronized (listeners_LOCK) {
            listeners.add(listener);
        }
    }

    public void sendSoundBytes(byte[] dat) {
		sendSoundBytes(dat, 0, dat.length);
	}

    public void sendSoundBytes(byte[] dat, int offset, int length) {
		if(!CentralDebugging.ENABLE_AUDIO){
			return;
		}
		
		if(CentralDebugging.PRINT_AUDIO_DEBUG){
			System.out.println("[SoundServer] Sending " + length + " bytes...");
		}
		
        // The same type number handleMessage accepts; only dat[offset, offset+length) is appended,
        // so offset 100 and length 400 send bytes 100 to 499.
        Message m = new Message(655361);
        m.append(dat, offset, length);
        
        try{
            mout.write(m);
        }catch(Exception x){
            System.out.println("Unable to send sound data: " + x);
        }
    }
}
