/*
 * Wraps an AWT robot peer so that pixels are written straight into a caller-supplied int array, by
 * calling the peer's non-public pixel method through reflection. The constructor picks one inner
 * adapter by the peer's exact runtime class name, one each for the X11, Windows and macOS peers,
 * and each adapter looks up its methods and fields once. getRGBPixels then forwards every grab to
 * that adapter. Lookup failures are thrown from the constructor, and getOsRobotPeer turns them
 * into a null wrapper; for any other class name no adapter is set, so getRGBPixels throws a
 * NullPointerException, which getNativePixels turns into a fallback.
 */
package com.syrorio.sdesktop.server.controller;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.peer.RobotPeer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OSRobotPeer {
    private AbstractPeer peer;

    public OSRobotPeer(RobotPeer rp, int peerIndex, Rectangle bounds)
            throws Throwable {
        Class rpClass = rp.getClass();

        String rpClassName = rpClass.getName();
        if (rpClassName.equals("sun.awt.X11.XRobotPeer")) {
            peer = this.new LinuxRobotPeer(rp, rpClass);
        } else if (rpClassName.equals("sun.awt.windows.WRobotPeer")) {
            peer = this.new WindowsRobotPeer(rp, rpClass);
        } else if (rpClassName.equals("apple.awt.CRobot")) {
            peer = this.new MacRobotPeer(peerIndex, rp, rpClass, bounds);
        }
    }

    public int[] getRGBPixels(Rectangle grabby, int[] dest) throws Throwable {
        return peer.getRGBPixels(grabby, dest);
    }

    /**
     * Each adapter writes into dest and returns it rather than allocating.
     */
    interface AbstractPeer {
        public int[] getRGBPixels(Rectangle grabby, int[] dest) throws Throwable;
    }

    class LinuxRobotPeer implements AbstractPeer {
        Method getRGBPixelsImpl;
        Field xgc;

        RobotPeer rp;

        Object xgcValue;

        /**
         * Needs the six-argument getRGBPixelsImpl taking the X11 graphics config class; if that
         * class or method is missing, the constructor throws.
         */
        public LinuxRobotPeer(RobotPeer rp, Class rpClass)
                throws SecurityException, NoSuchMethodException,
                NoSuchFieldException, IllegalArgumentException,
                IllegalAccessException, ClassNotFoundException {
            this.rp = rp;
            Class[] cs = new Class[6];
            cs[0] = Class.forName("sun.awt.X11GraphicsConfig");
            cs[1] = Integer.TYPE;
            cs[2] = Integer.TYPE;
            cs[3] = Integer.TYPE;
            cs[4] = Integer.TYPE;
            cs[5] = int[].class;

            getRGBPixelsImpl = rpClass.getDeclaredMethod("getRGBPixelsImpl",
                    cs);
            getRGBPixelsImpl.setAccessible(true);
            xgc = rpClass.getDeclaredField("xgc");
            xgc.setAccessible(true);
        }

        public int[] getRGBPixels(Rectangle grabby, int dat[])
                throws InvocationTargetException, IllegalArgumentException,
                IllegalAccessException {
            // xgc is read again on every grab, so the peer's current value is passed.
            xgcValue = xgc.get(rp);
            // Coordinates go through unchanged, boxed for Method.invoke.
            getRGBPixelsImpl.invoke(rp, xgcValue, new Integer(grabby.x),
                    new Integer(grabby.y), new Integer(grabby.width),
                    new Integer(grabby.height), dat);
            return dat;
        }

    }

    class WindowsRobotPeer implements AbstractPeer {
        Method getRGBPixelsImpl;
        RobotPeer rp;

        Field offsetField;

        public WindowsRobotPeer(RobotPeer rp, Class rpClass)
                throws SecurityException, NoSuchMethodException,
                NoSuchFieldException, IllegalArgumentException,
                IllegalAccessException {
            this.rp = rp;
            Class[] cs = new Class[5];
            cs[0] = Integer.TYPE;
            cs[1] = Integer.TYPE;
            cs[2] = Integer.TYPE;
            cs[3] = Integer.TYPE;
            cs[4] = int[].class;
            getRGBPixelsImpl = rpClass.getDeclaredMethod("getRGBPixels", cs);
            getRGBPixelsImpl.setAccessible(true);
            // The offset field is optional; without it the grab area is passed untranslated.
            try {
                offsetField = rpClass.getDeclaredField("offset");
                offsetField.setAccessible(true);
            } catch (Throwable t) {
                offsetField = null;
            }
        }

        public int[] getRGBPixels(Rectangle grabby, int dat[])
                throws InvocationTargetException, IllegalArgumentException,
                IllegalAccessException {
            // Works on a clone so the caller's rectangle, which getRGBPixels uses afterwards for
            // the row copy, is not moved.
            Rectangle grabby2 = (Rectangle) grabby.clone();
            if (offsetField != null) {
                Object offsetValue = offsetField.get(rp);
                // A Point or a Rectangle offset both add their x and y, e.g. offset (1920, 0)
                // moves a grab at (-1910, 5) to (10, 5).
                if (offsetValue instanceof Point) {
                    Point offset = (Point) offsetValue;
                    grabby2.translate(offset.x, offset.y);
                } else if (offsetValue instanceof Rectangle) {
                    Rectangle offset = (Rectangle) offsetValue;
                    grabby2.translate(offset.x, offset.y);
                }
            }
            getRGBPixelsImpl.invoke(rp, new Integer(grabby2.x), new Integer(
                    grabby2.y), new Integer(grabby2.width), new Integer(
                    grabby2.height), dat);
            return dat;
        }
    }

    /**
     * Rectangle is translated from global space to local space when passed in
     * this fashion to the mac getScreenImpl.
     */
    class MacRobotPeer implements AbstractPeer {
        Method getScreenPixelsImpl;
        Method getScreenPixelsImpl2;
        RobotPeer rp;
        int peerIndex;
        Rectangle bounds;

        public MacRobotPeer(int peerIndex, RobotPeer rp, Class rpClass,
                Rectangle bounds) throws SecurityException,
                NoSuchMethodException, NoSuchFieldException,
                IllegalArgumentException, IllegalAccessException {
            this.rp = rp;
            this.peerIndex = peerIndex;
            this.bounds = bounds;
            // Prefers the three-argument getScreenPixels that takes a device index; if that lookup
            // fails, the two-argument form must exist or the constructor throws.
            try {
                Class[] cs = new Class[3];
                cs[0] = Integer.TYPE;
                cs[1] = Rectangle.class;
                cs[2] = int[].class;
                getScreenPixelsImpl = rpClass.getDeclaredMethod(
                        "getScreenPixels", cs);
                getScreenPixelsImpl.setAccessible(true);
            } catch (Throwable t) {
                // fall back to the variant without a device index
                Class[] cs = new Class[2];
                cs[0] = Rectangle.class;
                cs[1] = int[].class;
                getScreenPixelsImpl2 = rpClass.getDeclaredMethod(
                        "getScreenPixels", cs);
                getScreenPixelsImpl2.setAccessible(true);
            }
        }

        public int[] getRGBPixels(Rectangle grabby, int dat[])
                throws InvocationTargetException, IllegalArgumentException,
                IllegalAccessException {
            // The indexed form gets the area relative to the device bounds, e.g. (1930, 10) with
            // bounds at (1920, 0) gives (10, 10); the other form gets the desktop rectangle
            // unchanged.
            if (getScreenPixelsImpl != null) {
                Rectangle r2 = new Rectangle(grabby.x - bounds.x, grabby.y
                        - bounds.y, grabby.width, grabby.height);
                getScreenPixelsImpl.invoke(rp, new Integer(peerIndex), r2, dat);
            } else {
                getScreenPixelsImpl2.invoke(rp, grabby, dat);
            }
            return dat;
        }

    }
}
