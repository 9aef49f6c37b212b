/*
 * Daemon thread that reads and discards a stream until its end, so a child process cannot stall on
 * a full output pipe.
 */
package utils.swing.browser;

import java.io.InputStream;

public class ReadThread extends Thread {
    
    InputStream in;
    
    public ReadThread(InputStream in) {
        this.in = in;
        this.setDaemon(true);
    }
    
    public void run() {
        try {
            while (true) {
                int i = in.read();
                if ( i == -1 ) break;
            }
        } catch ( Exception e ) {
        }
    }
}
