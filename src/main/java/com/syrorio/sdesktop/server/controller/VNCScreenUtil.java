package com.syrorio.sdesktop.server.controller;

import java.io.IOException;

import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.IntArrayTarget;
import utils.vnc.exceptions.FailedSecurityException;
import utils.vnc.exceptions.UnsupportedSecurityException;

/**
 * Mirrors a VNC framebuffer into an int buffer, with a background thread requesting updates.
 */
public class VNCScreenUtil {
    private VNC vnc;
    private IntArrayTarget image;

    private VNCRequestThread requestThread;

    public VNCScreenUtil(VNC vnc) throws IOException, FailedSecurityException, UnsupportedSecurityException {
        System.out.println("[VNCScreenUtil] Initialising...");
        // The buffer is sized once from the pixel format. getSourceWidth and getSourceHeight
        // report this size.
        image = new IntArrayTarget(vnc.getCurrentPixelFormat().getScreenWidth(), vnc.getCurrentPixelFormat().getScreenHeight());
        this.vnc = vnc;
        // Decoded framebuffer data lands in image, which getImageInts copies.
        vnc.setDataInterface(null, image);

        // start the request thread
        requestThread = new VNCRequestThread(this);
        // Starts inside the constructor. Until setGrabRectangle is called, the grab rectangle is
        // all zeros.
        requestThread.start();
    }

    public void setGrabRectangle(int grab_x, int grab_y, int grab_w, int grab_h){
        requestThread.setGrabRect(grab_x, grab_y, grab_w, grab_h);
    }

    /**
     * Ends the request thread within a second.
     */
    public void stop(){
        requestThread.die = true;
    }

    /**
     * A copy, so that a grab hashes, compares and sends the same pixels while the VNC reader
     * writes on.
     */
    public int[] getImageInts(){
        if(image != null){
            return image.getPixels().clone();
        } else {
            return new int[0];
        }
    }

    static class VNCRequestThread extends Thread {
        /**
         * Counts requests from 0. The first, full-screen request uses 0.
         */
        private int requestIndex;

        private int grab_h;
        private int grab_w;
        private int grab_y;
        private int grab_x;

        volatile boolean die = false;

        final VNCScreenUtil screenUtil;

        public VNCRequestThread(VNCScreenUtil screenUtil){
            super("VNCRequestThread");
            this.screenUtil = screenUtil;
            this.requestIndex = 0;
        }

        public void setGrabRect(int grab_x, int grab_y, int grab_w, int grab_h){
            this.grab_x = grab_x;
            this.grab_y = grab_y;
            this.grab_w = grab_w;
            this.grab_h = grab_h;
        }

        @Override
        public void run(){
            System.out.println("[VNCRequestThread] Starting request thread...");
            // update the entire canvas first
            try {
                // Asks for the whole screen first so the buffer is filled before partial updates.
                // A failure here is only logged and the loop still runs.
                screenUtil.vnc.sendFramebufferUpdateRequest(requestIndex++, 0, 0, screenUtil.getSourceWidth(), screenUtil.getSourceHeight());
            } catch (IOException e) {
                e.printStackTrace();
            }

            while(!die){
                try {
                    // One request per second. Interrupts are logged and do not end the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                // keep requesting the grab rectangle until stopped or an IO error occurs
                try {
                    // Reads the rectangle fields each cycle, so a new rectangle applies from the
                    // next request.
                    screenUtil.vnc.sendFramebufferUpdateRequest(
                        requestIndex++,
                        grab_x,
                        grab_y,
                        grab_w,
                        grab_h
                    );
                } catch (IOException e) {
                    System.out.println("[VNCRequestThread] IO problem detected.");
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public int getSourceWidth(){
        return image.getWidth();
    }

    public int getSourceHeight(){
        return image.getHeight();
    }
}
