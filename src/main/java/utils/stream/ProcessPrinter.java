/*
 * Copies a process's standard output and error to two given streams on two background threads,
 * started as soon as the constructor runs. join() waits until both copies reach end of stream.
 * Neither stream is closed here.
 */
package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProcessPrinter
{
    Printer pout = new Printer(this);
    Printer perr;
    
    public ProcessPrinter(Process p, OutputStream out, OutputStream err)
    {
        pout.in  = p.getInputStream();
        pout.out = out;
        pout.start();
        perr = new Printer(this);
        perr.in  = p.getErrorStream();
        perr.out = err;
        perr.start();
    }
    
    public void join()
        throws InterruptedException
    {
        // Waits for the output copier first and then the error copier; each ends when the process
        // closes that stream.
        pout.join();
        perr.join();
    }
    
    static class Printer
        extends Thread
    {
        InputStream in;
        OutputStream out;
        /**
         * Holds the IOException that stopped copying; run() ends quietly instead of throwing it.
         */
        IOException exception;
        final ProcessPrinter owner;
        
        Printer(ProcessPrinter output)
        {
            this.owner = output;
        }
        
        public void run()
        {
            try
            {
                // Copies in 1 KB chunks until read returns -1, writing only positive counts.
                byte buf[] = new byte[1024];
                int n = 0;

                while (n != -1)
                {
                    n = in.read(buf, 0, buf.length);
                    
                    if (n > 0)
                    {
                        out.write(buf, 0, n);
                    }
                }
            }
            catch (IOException e)
            {
                this.exception = e;
            }
        }
    }

}
