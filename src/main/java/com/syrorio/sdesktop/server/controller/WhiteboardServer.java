/*
 * Runs one connection's whiteboard channel as its own thread. run reads each message from the
 * input stream and hands it to the controller's broadcastWhiteboard. This class's own
 * broadcastWhiteboard writes a single message to this connection's output. The loop ends when die
 * is set or a read or relay fails, and in either case the server instance is notified through
 * died().
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles whiteboard requests for the server
 */
public class WhiteboardServer extends Thread implements MSG, GC, ServerPart {

    MessageReader min;
    MessageWriter mout;

    SDesktopServerController controller;
    SDesktopServerInstance instance;

    String username;

    /**
     * Checked only between messages, so a thread blocked in read stays there until data arrives or
     * the stream fails.
     */
    boolean die = false;

	public void die(){
		die = true;
	}

	/**
	 * logs a string to the console
	 */
	public void log(String s){
		System.out.println(s);
	}

    public WhiteboardServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream input, OutputStream output, String username) {
        super("WhiteboardServerThread");

        this.controller = controller;
        this.instance = instance;
        this.username = username;
        min = new MessageReader(input);
        mout = new MessageWriter(output);
    }

    public void broadcastWhiteboard(Message m) throws IOException {
        // An IOException from the write propagates to the caller instead of being handled here.
        mout.write(m);
    }

    public void run() {
        Message m = null;
        try {
            while (!die) {
                m = min.read();
				handleMessage(m);
			}
        } catch (IOException e) {
			if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL){
				System.out.println("(Whiteboard Server) LAST MESSAGE:" + m);
				e.printStackTrace();
			} else {
				System.out.println(e);
			}
			log("Connection terminated");
        } catch (Throwable e) {
			log("An unclassified error occurred in WhiteboardServer: " + Debugger.getStackTrace(e));

			System.out.println("(Whiteboard Server) LAST MESSAGE:" + m);
			e.printStackTrace();

		}
		instance.died(); // in the event that this thread died first, try to notify the other threads

    }

    public void handleMessage(Message m) throws IOException {
        // Messages are relayed without any check on their type; an IOException thrown from the
        // controller ends this thread's loop through the IOException catch in run.
        controller.broadcastWhiteboard(m);
    }
}
