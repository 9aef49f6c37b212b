/*
 * Maps a desktop made of every local screen onto coordinates that start at zero, and builds screen
 * grabs of a requested rectangle from each device it overlaps. The constructor fills parallel
 * per-device arrays: bounds, configurations, Robots, the Robots' peers read by reflection, and
 * optional OSRobotPeer wrappers. It also builds the union rectangle, whose top-left corner becomes
 * the offset that translateX and translateY add. The translating and grabbing methods call
 * recalculateScreens first, which rebuilds those arrays when the device count changes and rereads
 * bounds once more than five seconds have passed. getRGBPixels fills a reused full-size int array,
 * trying the OpenGL or OS-peer path for each device before the robot peer, and uses only the robot
 * peer after an OutOfMemoryError.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.peer.RobotPeer;
import java.lang.reflect.Field;

/**
 * 
 * Multi-Screen Mapper. Maps coordinates and screen grabs across all of the
 * local graphics devices.
 * 
 */
public class MultiScreenMapper {

    /**
     * Union of every device's bounds; its x and y become xoff and yoff, and its width and height
     * are what getScreenSize reports.
     */
    Rectangle max;
    /**
     * Bounds of each device in desktop coordinates, indexed like devs, confs, robots, robotpeers
     * and osRobotPeers; recalculateScreens replaces all six arrays together when the device count
     * changes.
     */
    Rectangle[] mine;
    GraphicsDevice[] devs;
    GraphicsConfiguration[] confs;
    Robot[] robots;
    /**
     * Peers read from each Robot's private peer field; an entry stays null when the reflective
     * read fails.
     */
    RobotPeer[] robotpeers;
    /**
     * Faster grab wrappers; a null entry makes getNativePixels return null, which selects the
     * robot-peer path.
     */
    OSRobotPeer[] osRobotPeers;
    /**
     * Top-left of max; adding them maps a client coordinate to the desktop, e.g. max at (-1280, 0)
     * turns client x 10 into desktop x -1270.
     */
    int xoff, yoff;

    // If we ever get an out of memory creating an OSRobotPeer
    // we'll just disable them forever.
    boolean notEnoughMemoryForOsPeers = false;

    /**
     * Used only by getOpenGLPixels.
     */
    NativeGrab grabUtilGrab = NativeGrab.getInstance();

    /**
     * Nulls the per-device arrays but keeps max, cached and subcached; translateX, translateY,
     * isCoordValid and getRGBPixels all read devs through recalculateScreens, so this must be the
     * last call on the mapper.
     */
    public void cleanUpForShutdown() {
        mine = null;
        devs = null;
        confs = null;
        robots = null;
        robotpeers = null;
        osRobotPeers = null;
    }

    protected MultiScreenMapper() throws AWTException {
        this(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getScreenDevices());
    }

    /**
     * Bounds are filled before the Robots are built because each OSRobotPeer wrapper receives its
     * device's bounds; a failing Robot constructor throws AWTException out of here, while a
     * failing peer lookup only leaves that device's peer entries null.
     */
    protected MultiScreenMapper(GraphicsDevice[] devs) throws AWTException {
        this.devs = devs;
        this.confs = new GraphicsConfiguration[devs.length];
        mine = new Rectangle[devs.length];
        for (int i = 0; i < devs.length; i++) {
            confs[i] = devs[i].getDefaultConfiguration();
            mine[i] = confs[i].getBounds();
            // Seeding the union with the first device keeps max limited to real screens; starting
            // from an empty Rectangle would also pull in the origin.
            if (i == 0) {
                max = confs[i].getBounds();
            } else {
                max = max.union(confs[i].getBounds());
            }
        }
        robots = new Robot[devs.length];
        robotpeers = new RobotPeer[devs.length];
        osRobotPeers = new OSRobotPeer[devs.length];
        for (int i = 0; i < devs.length; i++) {
            robots[i] = new Robot(devs[i]);
            // Get the robot peer. Attempt to get it from the robot class
            // directly. If we can't then nothing we can do.
            try {
                // Robot has no public accessor for its peer, so the private field is read by
                // reflection; any exception here is printed and the loop goes on to the next
                // device.
                Field peerField = Robot.class.getDeclaredField("peer");
                peerField.setAccessible(true);
                robotpeers[i] = (RobotPeer) peerField.get(robots[i]);
                osRobotPeers[i] = getOsRobotPeer(robotpeers[i], i, mine[i]);
            } catch (Exception ecom) {
                ecom.printStackTrace();
            }
        }
        xoff = max.x;
        yoff = max.y;

    }

    /**
     * Returns null instead of throwing, catching even errors, so callers can store the result
     * directly and let a null entry select the robot-peer fallback; once notEnoughMemoryForOsPeers
     * is set, no wrapper is built.
     */
    private OSRobotPeer getOsRobotPeer(RobotPeer peer, int gdevIndex,
            Rectangle bounds) {
        if (peer == null)
            return null;
        if (notEnoughMemoryForOsPeers)
            return null;
        try {
            return new OSRobotPeer(peer, gdevIndex, bounds);
        } catch (Throwable e) {
            // default to the old speed, but still working peer
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Milliseconds of the last bounds refresh; zero makes the next recalculateScreens call
     * refresh.
     */
    private long lastRecalculated = 0;

    /**
     * Scratch buffer for the OpenGL and OS-peer grabs of one device, grown but never shrunk; set
     * to null before every robot-peer grab and when the wrappers are disabled.
     */
    int[] subcached;

    /**
     * Arrays are rebuilt only when the number of devices changes; with an equal count, only the
     * timed refresh below updates the bounds.
     */
    private void recalculateScreens() {
        // check for a new screen, and perform the update accordingly.
        GraphicsDevice[] devices = GraphicsEnvironment
                .getLocalGraphicsEnvironment().getScreenDevices();
        if (devices.length != devs.length) {
            if (CentralDebugging.SCR_GRAB_VERBOSE) {
                System.out
                        .println("**Expensive** Graphics devices have changed, recalculating screens");
            }
            // Old arrays are held so that a device whose ID string is still present keeps its
            // existing Robot and peer instead of getting a new one.
            GraphicsDevice[] olddevs = devs;
            devs = devices;
            confs = new GraphicsConfiguration[devs.length];
            mine = new Rectangle[devs.length];

            Robot oldrobots[] = robots;
            RobotPeer oldpeers[] = robotpeers;
            OSRobotPeer oldospeers[] = osRobotPeers;

            robots = new Robot[devs.length];
            robotpeers = new RobotPeer[devs.length];
            osRobotPeers = new OSRobotPeer[devs.length];

            for (int i = 0; i < devs.length; i++) {
                boolean found = false;
                String newID = devs[i].getIDstring();
                // An exception while reading one old device's ID is swallowed, so the search
                // continues with the next old device.
                for (int k = 0; k < olddevs.length; k++) {
                    try {
                        String oldID = olddevs[k].getIDstring();
                        if (newID.equals(oldID)) {
                            // he has one of the old robots laying around.
                            // Simply use it.
                            robots[i] = oldrobots[k];
                            robotpeers[i] = oldpeers[k];
                            osRobotPeers[i] = getOsRobotPeer(robotpeers[i], i,
                                    mine[i]);
                            found = true;
                            break;
                        }
                    } catch (Exception e) {
                    } // do nothing, but continue
                }
                // A device with no match gets a new Robot; if that or the peer read fails, its
                // entries stay null and its later grabs are logged and skipped by getRGBPixels.
                if (!found) {
                    // if its NOT found we better make one
                    try {
                        robots[i] = new Robot(devs[i]);

                        Field peerField = Robot.class.getDeclaredField("peer");
                        peerField.setAccessible(true);
                        robotpeers[i] = (RobotPeer) peerField.get(robots[i]);
                        osRobotPeers[i] = getOsRobotPeer(robotpeers[i], i,
                                mine[i]);

                    } catch (Exception ecom) {
                        ecom.printStackTrace();
                        // robotpeer doesn't exist.
                    }
                }
            }
            // Zero guarantees the timed block below runs now, so bounds and max match the new
            // device list.
            lastRecalculated = 0; // make us recalculate all of the screens
            // (layout) just to be safe
        }
        // its been a while since we recalculated, so lets
        // double check that none of the EXISTING devices have moved EXPENSIVE
        if (System.currentTimeMillis() - lastRecalculated > 5000) {
            if (CentralDebugging.SCR_GRAB_VERBOSE) {
                System.out.println("Recalculating screen size(s)");
            }
            for (int i = 0; i < devs.length; i++) {
                confs[i] = devs[i].getDefaultConfiguration();
                mine[i] = confs[i].getBounds();
                if (i == 0) {
                    max = confs[i].getBounds();
                } else {
                    max = max.union(confs[i].getBounds());
                }
            }
            xoff = max.x;
            yoff = max.y;
            lastRecalculated = System.currentTimeMillis();
        }
    }

    /**
     * Refreshes first so the offset reflects the current layout.
     */
    public int translateX(int x) {
        recalculateScreens();
        return x + xoff;
    }

    public int translateY(int y) {
        recalculateScreens();
        return y + yoff;
    }

    /**
     * Does not refresh, so it inverts the most recent translateX only if no refresh happened in
     * between.
     */
    public int translateReverseX(int x) {
        return x - xoff;
    }

    public int translateReverseY(int y) {
        return y - yoff;
    }

    /**
     * True exactly when some screen lies left of or above the origin, which is also when xoff or
     * yoff comes out negative.
     */
    public boolean anyNegativeCoordGraphicsDevices() {
        for (int i = 0; i < mine.length; i++) {
            if (mine[i].x < 0 || mine[i].y < 0)
                return true;
        }
        return false;
    }

    /**
     * Both minima start at zero, so the result is never positive: screens at (-1280, 0) and (0, 0)
     * give {-1280, 0}, and an all-positive layout gives {0, 0}.
     */
    public int[] getUpperLeftCoord() {
        int xmin = 0;
        int ymin = 0;

        for (int i = 0; i < mine.length; i++) {
            if (mine[i].x < xmin) {
                xmin = mine[i].x;
            }

            if (mine[i].y < ymin) {
                ymin = mine[i].y;
            }
        }

        return new int[] { xmin, ymin };
    }

    /**
     * Top-left of the first device in desktop coordinates, or {0, 0} when there are no devices.
     */
    public int[] getValidCoord() {
        if (mine.length > 0) {
            return new int[] { mine[0].x, mine[0].y };
        } else {
            return new int[2];
        }
    }

    /**
     * Takes client coordinates, shifts them by the offset and tests each screen, so points in gaps
     * inside max between screens of different sizes are reported invalid.
     */
    public boolean isCoordValid(int x, int y) {
        recalculateScreens();
        x = translateX(x);
        y = translateY(y);
        for (int i = 0; i < mine.length; i++) {
            if (mine[i].contains(x, y))
                return true;
        }
        return false;
    }

    /**
     * Fills dest in place through NativeGrab with device index i and returns dest itself, so the
     * robot-peer fallback follows this path only if dest was null.
     */
    private int[] getOpenGLPixels(int i, Rectangle grabby, int[] dest) {
        grabUtilGrab.scrapeScreensAsInts(dest, grabby.width, grabby.height,
                dest.length, i);
        return dest;
    }

    /**
     * Null when the device has no wrapper or the wrapper throws; getRGBPixels treats null as the
     * signal to use the robot peer.
     */
    private int[] getNativePixels(int i, Rectangle grabby, int[] dest) {
        if (osRobotPeers[i] != null)
            try {
                dest = osRobotPeers[i].getRGBPixels(grabby, dest);
            } catch (Throwable t) {
                t.printStackTrace();
                dest = null;
            }
        else
            dest = null;
        return dest;
    }

    /**
     * The robot peer allocates a fresh array sized to the grab; exceptions propagate to the
     * per-device handlers in getRGBPixels.
     */
    private int[] getNonNativePixels(int i, Rectangle grabby) {
        int[] dest;
        dest = robotpeers[i].getRGBPixels(grabby);
        return dest;
    }

    /**
     * Full result array reused across calls; getRGBPixels returns this same instance, so callers
     * must be done with it before the next grab.
     */
    int[] cached;

    /**
     * Permanent: nothing clears the flag, so every later grab uses the robot peer only.
     */
    private void disableOsPeers() {
        subcached = null;
        notEnoughMemoryForOsPeers = true;
        for (int x = 0; x < osRobotPeers.length; x++)
            osRobotPeers[x] = null;
    }

    /**
     * Both buffers are rebuilt on the next grab.
     */
    public void temporarilyFreeMemoryAtFutureCost() {
        subcached = null;
        cached = null;
    }

    /**
     * Takes a rectangle in client coordinates and returns its pixels row by row, r.width per row;
     * a device whose grab fails is logged and skipped, and uncovered areas hold zeros in a new
     * array or earlier pixels in a reused one.
     */
    public int[] getRGBPixels(Rectangle r, boolean forceNonNative) {
        if (CentralDebugging.SCR_FORCE_NON_NATIVE_GRAB) {
            forceNonNative = true;
        }

        int[] data = null;
        try {
            // Reuse needs only an equal length, e.g. a 100x50 request after a 50x100 one reuses
            // the array, since both hold 5000 ints.
            if (cached != null) {
                if (cached.length == r.width * r.height)
                    data = cached;
                else {
                    cached = null;
                    cached = new int[r.width * r.height];
                    data = cached;
                    if (CentralDebugging.SCR_GRAB_VERBOSE) {
                        System.out
                                .println("**Expensive** Creating new cached int array (wrong size)");
                    }
                }
            } else {
                cached = null;
                cached = new int[r.width * r.height];
                data = cached;
                if (CentralDebugging.SCR_GRAB_VERBOSE) {
                    System.out
                            .println("**Expensive** Creating new cached int array (no cached int array)");
                }
            }
        } catch (OutOfMemoryError oome) {
            // turn off robot peers
            if (CentralDebugging.SCR_GRAB_VERBOSE) {
                System.out
                        .println("**Important** Disabling robot peers (out of memory creating cached)");
                oome.printStackTrace();
            }
            // After the wrappers and subcached are freed, allocation is tried once more; an
            // OutOfMemoryError in this retry is not caught and leaves the method.
            disableOsPeers();

            if (cached != null) {
                if (cached.length == r.width * r.height)
                    data = cached;
                else {
                    cached = null;
                    cached = new int[r.width * r.height];
                    data = cached;
                    if (CentralDebugging.SCR_GRAB_VERBOSE) {
                        System.out
                                .println("**Expensive** Post rp disabling, Creating new cached int array (wrong size)");
                    }
                }
            } else {
                cached = null;
                cached = new int[r.width * r.height];
                data = cached;
                if (CentralDebugging.SCR_GRAB_VERBOSE) {
                    System.out
                            .println("**Expensive** Post rp disabling, Creating new cached int array (no cached int array)");
                }
            }
        }

        try {
            recalculateScreens();
            // Moves the request into desktop coordinates so it can be intersected with each
            // device's bounds.
            r = new Rectangle(translateX(r.x), translateY(r.y), r.width,
                    r.height);
            // Each overlapping device supplies its own intersection, so a request spanning two
            // screens is stitched together from two grabs.
            for (int i = 0; i < mine.length; i++) {
                if (mine[i].intersects(r)) {
                    if (CentralDebugging.SCR_GRAB_VERBOSE) {
                        System.out.println("Requested rectable " + r
                                + " intersects with GD " + i + " rectangle "
                                + mine[i]);
                    }
                    Rectangle grabby = mine[i].intersection(r);
                    // The copy is what the rebased retry shifts, so grabby stays in desktop
                    // coordinates for the row offsets below.
                    Rectangle altgrabby = (Rectangle) grabby.clone();
                    if (CentralDebugging.SCR_GRAB_VERBOSE) {
                        System.out.println("Grabbing " + grabby + " from GD "
                                + i + " ()");
                    }
                    try {
                        int[] dat = null;
                        CentralDebugging.timerStart("Grab screen pixels");

                        // Grows subcached to at least this intersection's area; a larger leftover
                        // buffer is kept, so the OS peer may receive an array longer than the
                        // area.
                        if (!notEnoughMemoryForOsPeers) {
                            if (subcached == null) {
                                subcached = new int[grabby.width
                                        * grabby.height];
                            } else if (subcached.length < (grabby.width * grabby.height)) {
                                subcached = null;
                                subcached = new int[grabby.width
                                        * grabby.height];
                            }
                        }

                        try {
                            if (!notEnoughMemoryForOsPeers && !forceNonNative) {
                                if (CentralDebugging.SCR_GRAB_OPENGL_NATIVE) {
                                    if (CentralDebugging.SCR_GRAB_VERBOSE) {
                                        System.out
                                                .println("Grabbing opengl pixels (fastest)");
                                    }
                                    dat = getOpenGLPixels(i, grabby, subcached);
                                    if (CentralDebugging.SCR_GRAB_VERBOSE
                                            && dat == null) {
                                        System.out
                                                .println("OpenGL pixel grab failed (null array)");
                                    }
                                } else {
                                    if (CentralDebugging.SCR_GRAB_VERBOSE) {
                                        System.out
                                                .println("Grabbing native pixels (faster)");
                                    }
                                    dat = getNativePixels(i, grabby, subcached);
                                    if (CentralDebugging.SCR_GRAB_VERBOSE
                                            && dat == null) {
                                        System.out
                                                .println("Native pixel grab failed (null array)");
                                    }
                                }// END ELSE

                            }

                            // Covers three cases: the fast paths were skipped, the wrapper was
                            // missing, or the wrapper failed.
                            if (dat == null) {
                                if (CentralDebugging.SCR_GRAB_VERBOSE) {
                                    System.out
                                            .println("Grabbing non native pixels from GD (null) "
                                                    + i
                                                    + " "
                                                    + robotpeers[i]
                                                    + " (slower)");
                                }
                                // Do NOT reuse the subcached int array for non
                                // native. Always new one.
                                subcached = null;
                                dat = getNonNativePixels(i, grabby);
                                if (CentralDebugging.SCR_GRAB_VERBOSE) {
                                    System.out.println("Got " + dat);
                                }
                            }
                        } catch (NegativeArraySizeException e) {
                            // Retry with coordinates relative to the device
                            if (CentralDebugging.SCR_GRAB_VERBOSE) {
                                System.out
                                        .println("NegativeArraySizeException, rebasing X, Y");
                            }
                            // The retry moves the area into the device's own coordinates, e.g.
                            // (1930, 10) on a screen whose bounds start at (1920, 0) becomes (10,
                            // 10); it tries the OS peer, not OpenGL.
                            altgrabby.x -= mine[i].x;
                            altgrabby.y -= mine[i].y;

                            if (!notEnoughMemoryForOsPeers && !forceNonNative) {
                                if (CentralDebugging.SCR_GRAB_VERBOSE) {
                                    System.out
                                            .println("Post rebase, Grabbing native pixels (fastest)");
                                }
                                dat = getNativePixels(i, altgrabby, subcached);
                            }
                            if (dat == null) {
                                if (CentralDebugging.SCR_GRAB_VERBOSE) {
                                    System.out
                                            .println("Post rebase, Grabbing non native pixels from GD (exception) "
                                                    + i + " " + robotpeers[i]);
                                }
                                // Do NOT reuse the subcached int array for non
                                // native. Always new one.
                                subcached = null;
                                dat = getNonNativePixels(i, altgrabby);
                                if (CentralDebugging.SCR_GRAB_VERBOSE) {
                                    System.out
                                            .println("Post rebase, Got " + dat);
                                }
                            }
                        }

                        CentralDebugging.timerStop("Grab screen pixels");
                        CentralDebugging
                                .timerStart("Copy screen data from grab to master array");
                        // Places each grabbed row in the full result: for r at (0, 0) with width
                        // 100 and grabby at (60, 20) with width 40, row yy starts at index (20 +
                        // yy) * 100 + 60.
                        for (int yy = 0; yy < grabby.height; yy++) {
                            int lineOffset = (((grabby.y - r.y) + yy) * r.width);
                            int glineOffset = (yy * grabby.width);
                            int colOffset = grabby.x - r.x;
                            System.arraycopy(dat, glineOffset, data,
                                    lineOffset + colOffset, grabby.width);
                        }
                        CentralDebugging
                                .timerStop("Copy screen data from grab to master array");
                    } catch (OutOfMemoryError oome) {
                        // Try disabling the RobotPeers.
                        if (CentralDebugging.SCR_GRAB_VERBOSE) {
                            System.out
                                    .println("**Important** Disabling robot peers (out of memory in main block of getRGBPixels)");
                            oome.printStackTrace();
                        }
                        // Abandons this device for this call; later grabs run without wrappers.
                        disableOsPeers();
                    } catch (Throwable t) {
                        // Logs the request, the device bounds and the intersection, then moves on
                        // to the next device.
                        StringBuffer sb = new StringBuffer();
                        sb.append("Error grabbing screen data (" + t
                                + ") from display " + i + "...\n");
                        sb.append("\tRectangle requested: " + r + "\n");
                        sb.append("\tRectangle available: " + mine[i] + "\n");
                        sb
                                .append("\tIntersecting rectangle requested: "
                                        + grabby + "\n");
                        sb.append("\tGraphics Device Configuration: "
                                + devs[i] + "\n");
                        System.out.println(sb);
                        t.printStackTrace();
                    }
                }
            }
            CentralDebugging.timerFinish("Grab screen pixels");
            CentralDebugging
                    .timerFinish("Copy screen data from grab to master array");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Always the shared cached array, never a per-device buffer.
        return data;
    }

    /**
     * Size of the union, which includes any gaps between screens that isCoordValid rejects.
     */
    public Dimension getScreenSize() {
        recalculateScreens();
        return new Dimension(max.width, max.height);
    }
}
