/*
 * Captures recent console output in memory as a rolling window while the output still reaches the
 * real console. injectIntoStdout routes System.out and System.err through a DualPrinter that
 * writes both to the original stdout and to a new FixedByteBuffer held in INSTANCE. Every write
 * goes into cur under LOCK. switchIfNecessary moves cur into stored once cur passes minSizeBytes,
 * so the previous chunk is kept and older text is dropped. getContents and writeContentsTo give
 * stored and then cur, oldest text first.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.DualPrinter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import com.syrorio.nodelink.utils.OpenByteArrayOutputStream;

public class FixedByteBuffer extends OutputStream {

    public static PrintStream origOut, origErr;
    public static FixedByteBuffer INSTANCE = null;

    /**
     * The real streams are saved only on the first call, so a repeat call does not wrap the
     * already redirected stream. Every call still replaces INSTANCE with an empty buffer,
     * discarding what was captured before. Out and err feed the same buffer, interleaved in write
     * order.
     */
    public static void injectIntoStdout() {
        if (INSTANCE == null) {
            origOut = System.out;
            origErr = System.err;
            origOut.println("[LogTracking] Tracking log text");
        } else {
            origOut.println("[LogTracking] Log tracking already set up");
        }

        origOut.println("[LogTracking] replacing tracking");

        PrintStream originalOut = origOut;
        INSTANCE = new FixedByteBuffer();
        PrintStream bufferedOut = new PrintStream(INSTANCE);

        DualPrinter dualPrinter = new DualPrinter(originalOut, bufferedOut);
        System.setOut(new PrintStream(dualPrinter.createNewOutputStream()));
        System.setErr(new PrintStream(dualPrinter.createNewOutputStream()));
        origOut.println("[LogTracking] log tracking set up OK");
    }
    
    Object LOCK = new Object();
    /**
     * Swap threshold. Once more than this many bytes have been written, the two buffers together
     * always hold at least the most recent minSizeBytes bytes.
     */
    int minSizeBytes = 60000; // 60KB
    
    public FixedByteBuffer() {
        this.minSizeBytes = 60000;
    }
    public FixedByteBuffer(int minSizeBytes) {
        this.minSizeBytes = minSizeBytes;
    }
    
    OpenByteArrayOutputStream stored = new OpenByteArrayOutputStream();
    OpenByteArrayOutputStream cur = new OpenByteArrayOutputStream();
    
    public String getContents() {
        // Decodes both buffers with the platform default charset, stored first and then cur.
        return new StringBuffer().append(new String(stored.getByteArray(),0,stored.size())).append(new String(cur.getByteArray(),0,cur.size())).toString();
    }
    public void writeContentsTo(OutputStream out) throws IOException {
        synchronized (LOCK) {
            out.write(stored.getByteArray(),0,stored.size());
            out.write(cur.getByteArray(),0,cur.size());            
        }
    }

    public void write(int b) throws IOException {
        synchronized (LOCK) {
            cur.write(b);
            switchIfNecessary();
        }
    }

    public void write(byte[] b) throws IOException {
        synchronized (LOCK) {
            cur.write(b);
            switchIfNecessary();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        synchronized (LOCK) {
            cur.write(b, off, len);
            switchIfNecessary();
        }
    }
    
    /**
     * Example with the default 60000: a write that takes cur to 60010 bytes makes cur the new
     * stored. The old stored is emptied and reused as cur, unless it held more than 75000 bytes
     * (1.25 times the limit); in that case a fresh buffer is used instead, so an oversized array
     * is not kept.
     */
    private void switchIfNecessary() {
        // beware re-entrant code...
        if(cur.size()>minSizeBytes) {
            // important that if this code is hit re-entrantly that it
            // always stores to the same 'old' variable...
            OpenByteArrayOutputStream tmp = stored;
            if(tmp.size()>minSizeBytes*1.25) {
                // old buffer grew too large - replace it rather than reuse it
                tmp = new OpenByteArrayOutputStream();
            } else {
                tmp.reset();
            }
            stored = cur;
            cur = tmp;
        }
    }

    /**
     * Demo: each injectIntoStdout call starts a new empty INSTANCE, so each dump shows only the
     * lines printed since the previous call.
     */
    public static void main(String[] args) throws Exception {
        FixedByteBuffer fbb = new FixedByteBuffer(30000);
        CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG = "dog";
        injectIntoStdout();
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.err.println("weet");
        System.err.println("weet");
        FixedByteBuffer.INSTANCE.writeContentsTo(System.out);
        // reset
        injectIntoStdout();
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.err.println("weet");
        System.err.println("weet");
        FixedByteBuffer.INSTANCE.writeContentsTo(System.out);
        
        // reset
        injectIntoStdout();
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.out.println("woot");
        System.err.println("weet");
        System.err.println("weet");
        FixedByteBuffer.INSTANCE.writeContentsTo(System.out);
        
        // testing trace for & trace against
        CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG="*dog";
        Thread.sleep(200L);
        System.out.println("dogdog");
        System.out.println("DOG");
        System.out.println("bdog");
        System.out.println("bdogg");
        System.out.println("bdogb");
    }
}
