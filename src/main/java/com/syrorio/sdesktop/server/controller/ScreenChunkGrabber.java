/*
 * Grabs a rectangle of the screen from a VNC connection, a native JNI grabber, a mouse-mover
 * fallback or the multi-screen mapper, then splits it into square chunks and compares each with
 * the previous image held by a filter. Changed chunks go to a ScreenChunkProcessor between its
 * beginProcessingPixels and endProcessingPixels calls. processChanges serialises whole grabs on
 * LOCK, while grabbing and filtering also hold NATIVE_LOCK and VNC access holds the static
 * VNC_LOCK. On Windows Vista or above with JNI grabs, a follow-up "contextual" grab around the
 * pointer may be computed and run recursively before the processor is told the grab has ended.
 * Coordinate queries go to MultiScreenMapper, with identity or default answers when it is null.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.util.BoundingBox;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.util.MousePositionUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FilteringUtil;
import com.syrorio.utils.IntArrayScreenUtil;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NativeFilteringUtil;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.NonNativeFilteringUtil;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.HashMap;

import utils.ostools.OS;
import utils.progtools.XorShiftRandom;
import utils.vnc.VNC;

/**
 * Screen change manager: grabs screen data and compares it with the previously sent image
 * to detect which chunks have changed.
 */
public class ScreenChunkGrabber implements GC {
    /**
     * Used for non-JNI grabs, as a screen-size fallback, for coordinate translation and for the
     * pixel probes that drive contextual grabs.
     */
    MultiScreenMapper mscreens; 
    /**
     * Null when the native library did not load; getPointer then falls back to mouseUtil, and
     * getCaret returns null.
     */
    NativeUtils nutils;
    MousePositionUtil mouseUtil = new MousePositionUtil();
    /**
     * Read only to hold back contextual grabs for 750 ms after the most recent affective input.
     */
    HumanInputTracker inputTracker = null;

    FilteringUtil filter; // carries out logical modifications to native arrays, wrapping native code
    NativeScreenUtil ngrab; // wraps native code for handling screen data copying

    /**
     * Held by initModes and processChanges, so only one grab, including its contextual follow-up,
     * runs at a time.
     */
    private Object LOCK = new Object();        // for the synched block
    /**
     * Held around the grab and the whole chunk filtering loop, but released before the contextual
     * follow-up grab recurses.
     */
    private Object NATIVE_LOCK = new Object(); // for native calls
    
    /**
     * Allocated in the constructor before initModes, because initModes passes it to
     * NativeFilteringUtil.getInstance.
     */
    int myNativeInstance; // ID number used by native layer for storing data persistently
    
    /**
     * These three are set only in initModes, and only when the JNI grabber exists and reports
     * workingOK.
     */
    boolean onVistaOrAbove = false;
    boolean onAnyWindows = false;
    /**
     * Gates the contextual grab step in processChanges_synced.
     */
    boolean allowWindowsContextualNonNativeGrabs = false;

    /**
     * True while failed JNI grabs on Windows 8 or above are replaced by the mouse mover; used only
     * to log each switch once.
     */
    private boolean currentStateAmDoingMMoveGrabs = false;
    
    /**
     * When non-null, grabs read this VNC image instead of the local screen; it is written only
     * under VNC_LOCK.
     */
    VNCScreenUtil vncUtil;
    
    /**
     * Static, so VNC set-up, tear-down and reads are serialised across every instance of the
     * class.
     */
    static Object VNC_LOCK = new Object();
    
    /**
     * Create a new screen change manager
     */
    public ScreenChunkGrabber(HumanInputTracker inputTracker) throws AWTException{
        // Order matters: the native array ID must exist before initModes asks the native filter
        // for an instance tied to it.
        this.inputTracker = inputTracker;
        mscreens = new MultiScreenMapper();
        nutils = NativeUtils.getInstance();
        if (nutils == null){
            System.out.println("[ScreenChunkGrabber] NativeUtils not loaded");
        }
        myNativeInstance = NativeFilteringUtil.WARNING_NEW_NATIVE_ARRAY();
        System.out.println("[ScreenChunkGrabber] Allocated new native array ID for filtering - "+myNativeInstance);
        initModes();
    }
	/**
	 * A null connection disables VNC capture. If building the util throws, vncUtil is cleared
	 * before rethrowing, so a half-built util is never left for grabs to use.
	 */
	public void enableCaptureViaVNC(VNC vncConnection) throws Exception{
		synchronized(VNC_LOCK){
			try {
				if (vncConnection != null){
					vncUtil = new VNCScreenUtil(vncConnection);
				}
				else {
					vncUtil = null;
				}
			}
			catch(Exception e){
				vncUtil = null;
				throw e;
			}
		}
	}
	/**
	 * Stops the current VNC util before dropping it, all under VNC_LOCK so no grab is reading it
	 * meanwhile.
	 */
	public void disableCaptureViaVNC(){
		synchronized(VNC_LOCK){
			if (vncUtil != null){
				vncUtil.stop();
			}
			vncUtil = null;
		}
	}
    /**
     * Chooses the filter first: native if an instance exists, reports workingOK and is not forced
     * off, otherwise non-native. Then chooses the JNI grabber by the same workingOK test and
     * decides whether Windows contextual grabs may be used.
     */
    private void initModes(){
        synchronized(LOCK){
            //prepare filter
            filter = NativeFilteringUtil.getInstance(myNativeInstance);
            if (filter != null && !filter.workingOK()){
                filter = null;
            }
            if (filter == null || CentralDebugging.SCR_FORCE_NON_NATIVE_FILTERING){
                filter = new NonNativeFilteringUtil();
                System.out.println("[ScreenChunkGrabber] Using non-native filtering");
            }
            else{
                System.out.println("[ScreenChunkGrabber] Using native filtering");
            }
            // prepare screen util
            ngrab = NativeScreenUtil.getInstance();
            
            if (ngrab != null && !ngrab.workingOK()){
                ngrab = null;
            }
            if (ngrab == null){
                System.out.println("[ScreenChunkGrabber] Using non-jni screen grabbing");
            }
            else {
                System.out.println("[ScreenChunkGrabber] Using jni screen grabbing");
                System.out.println("[ScreenChunkGrabber] Checking OS for contextual grabs");
                if (OS.isWindows()){
                    onAnyWindows = true;
                }
                if (OS.isWindowsVistaOrAbove()){
                    System.out.println("[ScreenChunkGrabber] Contextual grabs necessary, checking pointer access");
                    int count = 0;
                    // Contextual grabs need the pointer position, so they stay off when neither
                    // native utils nor mouseUtil can supply it.
                    Point pp = getPointer();
                    if (pp == null){
                        System.out.println("[ScreenChunkGrabber] Unable to do windows contextual non-native grabs because unable to fetch pointer");
                    }
                    else {
                        System.out.println("[ScreenChunkGrabber] Turning on windows contextual grabs");
                        onVistaOrAbove = true;
                        allowWindowsContextualNonNativeGrabs = true;
                    }
                }
                else {
                    System.out.println("[ScreenChunkGrabber] Contextual grabs not necessary");
                }
            }
        }
    }
    /* 
     * Get a point indicating the location of the pointer, or null if not known on this platform
     */
    public Point getPointer(){
        if (nutils != null){
            return new Point(nutils.getPointerX(), nutils.getPointerY());
        }
        else if (mouseUtil.isAvailable()){
            return mouseUtil.getLocation();
        }
        else return null;
    }
    /**
     * Without native utils there is no caret; pointNear treats the null as "not near".
     */
    public Point getCaret(){
        if (nutils != null){
            return new Point(nutils.getCaretX(), nutils.getCaretY());
        }
        else return null;               
    }
    public void clearScreen(){
        filter.clearScreen();
    }
    /**
     * Stops VNC capture first, then shuts down the mapper, then clears the filter and releases its
     * memory.
     */
    public void cleanUpForShutdown(){
        disableCaptureViaVNC();
        mscreens.cleanUpForShutdown();
        filter.clearScreen();
        filter.releaseMemory();
    }
    /**
     * Tries sources in order: VNC source size, then JNI size, then mapper, then the AWT toolkit. A
     * negative width or height means that source failed, and the next is tried. The VNC size is
     * returned unchecked, and if every source fails the result is 0 x 0 with a warning.
     */
    public Dimension getScreenSize(){
        if (vncUtil != null){
            return new Dimension(vncUtil.getSourceWidth(), vncUtil.getSourceHeight());
        }
        else  if (ngrab != null){
            Dimension screen_size = ngrab.getScreenSize();
            if (screen_size.width>=0 && screen_size.height>=0){
                return screen_size;
            }
        }
        if (mscreens!=null){
            Dimension screen_size = mscreens.getScreenSize();
            if (screen_size.width>=0 && screen_size.height>=0){
                return screen_size;
            }
        }
        {
            Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
            if (screen_size.width>=0 && screen_size.height>=0){
                return screen_size;
            }
            else {
                System.out.println("[ScreenChunkGrabber] WARNING: Operating system is reporting a screen size of "+screen_size.width+" x "+screen_size.height);
                return new Dimension(0,0);
            }
        }
    }
    /**
     * Without a mapper the answer is a fresh int[2], i.e. {0, 0}.
     */
    public int[] getValidCoord(){
        if (mscreens != null){
            return mscreens.getValidCoord();
        }
        else {
            return new int[2];
        }
    }
    /**
     * Without a mapper every coordinate is accepted.
     */
    public boolean isCoordValid(int x, int y){
        if (mscreens != null){
            return mscreens.isCoordValid(x,y);
        }
        else {
            return true;
        }
    }
    /**
     * Like the three translators below, this delegates to the mapper and returns the input
     * unchanged when there is none.
     */
    public int translateReverseX(int x){
        if (mscreens != null){
            return mscreens.translateReverseX(x);
        }
        else {
            return x;
        }
    }
    public int translateReverseY(int y){
        if (mscreens != null){
            return mscreens.translateReverseY(y);
        }
        else {
            return y;
        }
    }
    public int translateX(int x){
        if (mscreens != null){
            return mscreens.translateX(x);
        }
        else {
            return x;
        }
    }
    public int translateY(int y){
        if (mscreens != null){
            return mscreens.translateY(y);
        }
        else {
            return y;
        }
    }
    /**
     * True for an empty array or when every value equals the first. For example {5,5,5} is blank
     * and {5,5,6} is not. Whole ints are compared, alpha included.
     */
    private boolean isBlank(int[] data){
        int len = data.length;
        if (len==0){
            return true;
        }
        int same = data[0];
        boolean blankScreen = true;
        for(int si = 0; si<len; si++){
            if (data[si]!=same){
                blankScreen=false;
                break;
            }
        }
        return blankScreen;
    }
    /**
     * Fetches the same rectangle from the grab util, shifted by the grab origin because the util
     * is indexed relative to the grab. It compares only the low 24 RGB bits, reading pixels
     * row-major with stride r.width. It returns false at the first difference, and an index error
     * is logged and passed over, so that pixel counts as matching.
     */
    private boolean contextMatch(int[] pixels, Rectangle r, ScreenUtil util, Rectangle grabRect) throws IOException{
        LogicalArray natpixels = util.fetchArray(r.x-grabRect.x,r.y-grabRect.y,r.width,r.height);
        for(int k = 0; k<natpixels.getHeight(); k++){
            final int OFF = k*r.width;
            for(int i = 0; i<natpixels.getWidth(); i++){
                try {
                    if ((0xffffff & pixels[OFF+i]) != (0xffffff & natpixels.getXY(i,k))){
                        return false;
                    }
                } catch (ArrayIndexOutOfBoundsException x){
                    System.err.println("[ScreenChunkGrabber] "+x+" (2)");
                }
            }
        }
        return true;
    }
    /**
     * True after the previous call returned a spec. While false, calls are throttled to one per
     * 100 ms using the lastGrabSpec timestamp.
     */
    boolean lastGrabSpecValid = false;
    long lastGrabSpec = 0;
    /*
     * Called during a jni grab.
     * 
     * May return null, otherwise returns GrabSpec to be executed as a contextual follow-up to the JNI grab, adding extra detail
     * where required
     */
    private GrabSpec getContextualGrabSpec(GrabSpec parent, Point p, ScreenUtil util, Rectangle grabRect) throws IOException{
        
        // Probes six vertical 1x50 strips via the mapper's non-native grab. They sit at x offsets
        // -50, 0 and +50 from the pointer, each starting 50 above or at the pointer row, covering
        // pointer rows -50 to +49. Each is compared with the JNI grab, and a differing pixel seeds
        // a box that grows outward until the two grabs agree again.
        if (CentralDebugging.SCR_NO_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS){
            return null;
        }
        if (!lastGrabSpecValid){
            long t = System.currentTimeMillis();
            if (t-lastGrabSpec<100){
                return null;
            }
            lastGrabSpec=t;
        }
        int Xoff;
        int Yoff;
        int H = 50;
        int X_OFF_MAX = 50;
        // Strips outside grabRect or returning no pixels are skipped. If none are probed, both
        // flags stay true and no spec is returned.
        boolean allBlank = true;
        boolean allMatch = true;
        Point expandFrom = null;
        for(Xoff=-X_OFF_MAX; Xoff<=X_OFF_MAX; Xoff+=X_OFF_MAX){
            for(Yoff=-X_OFF_MAX; Yoff<=0; Yoff+=X_OFF_MAX){
                Rectangle r = new Rectangle(p.x+Xoff, p.y+Yoff, 1, H);
                if (grabRect.contains(r)){
                    int[] pixels = mscreens.getRGBPixels(r, false);
                    if (pixels.length!=0){
                        try {
                            if (allBlank && !isBlank(pixels)){
                                allBlank = false;
                            }
                            if (allMatch){
                                // Strips are one pixel wide, so only column 0 of the native array
                                // is compared. Once allMatch is false, later strips are not
                                // compared, so expandFrom is the first mismatch in loop order.
                                LogicalArray natpixels = util.fetchArray(r.x-grabRect.x,r.y-grabRect.y,r.width,r.height);
                                for(int k = 0; k<natpixels.getHeight(); k++){
                                    if ((0xffffff & pixels[k]) != (0xffffff & natpixels.getXY(0,k))){
                                        expandFrom = new Point(r.x, r.y+k);
                                        allMatch = false;
                                        break;
                                    }
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException x){
                            System.err.println("[ScreenChunkGrabber] "+x+" (3)");
                        }
                    }
                }
            }
        }
        if (allBlank || allMatch){
            lastGrabSpecValid = false;
            return null;
        }
        // SCANLEN is 50*2/5 = 20. The box starts as a 200x200 square centred on expandFrom.
        final int INC = 100;
        final int SCANLEN = X_OFF_MAX*2/5;
        Rectangle r;
        int[] pixels;
        BoundingBox box = new BoundingBox(new Rectangle(expandFrom.x-INC,expandFrom.y-INC,INC*2,INC*2));
        Point pp;
        
        // expand in each direction while the grabs still differ
        pp = new Point(expandFrom); pp.y-=INC;
        do { pp.y-=INC; box.addPoint(pp); r=new Rectangle(pp.x,pp.y,1,SCANLEN); if (!grabRect.contains(r)){break;}
            pixels = mscreens.getRGBPixels(r,false);
        } while (pixels.length==0 || !contextMatch(pixels,r,util,grabRect));
        
        // Downward walk; the probed strip ends at pp.y rather than starting there, so it stays on
        // the side nearer expandFrom.
        pp = new Point(expandFrom); pp.y+=INC;
        do { pp.y+=INC; box.addPoint(pp); r=new Rectangle(pp.x,pp.y-SCANLEN,1,SCANLEN); if (!grabRect.contains(r)){break;}
            pixels = mscreens.getRGBPixels(r,false);
        } while (pixels.length==0 || !contextMatch(pixels,r,util,grabRect));
        
        // Leftward walk using 20x1 horizontal strips starting at pp.x.
        pp = new Point(expandFrom); pp.x-=INC;
        do { pp.x-=INC; box.addPoint(pp); r=new Rectangle(pp.x,pp.y,SCANLEN,1); if (!grabRect.contains(r)){break;}
            pixels = mscreens.getRGBPixels(r,false);
        } while (pixels.length==0 || !contextMatch(pixels,r,util,grabRect));
        
        // Rightward walk; the horizontal strip ends at pp.x.
        pp = new Point(expandFrom); pp.x+=INC;
        do { pp.x+=INC; box.addPoint(pp); r=new Rectangle(pp.x-SCANLEN,pp.y,SCANLEN,1); if (!grabRect.contains(r)){break;}
            pixels = mscreens.getRGBPixels(r,false);
        } while (pixels.length==0 || !contextMatch(pixels,r,util,grabRect));
        
        // The grown box is clipped to the grab area. The spec copies the parent's encoding,
        // filter, compression and colour depth, and records the pointer p.
        Rectangle grab = box.getRect().intersection(grabRect);
        lastGrabSpecValid = true;
        return new GrabSpec(grab.x, grab.y, grab.width, grab.height, parent.enc, parent.fil, parent.comp, parent.coldepth, 0, p, false, false);
    }
    /**
     * Maps chunk IDs sent during low-quality grabs. The next non-low-quality grab removes the ID
     * and forces a high-quality resend. IDs come from cx and cy within the grab, not absolute
     * screen position.
     */
    HashMap sentAsLowQuality = new HashMap();
    /**
     * Set for an early self destruct
     */
    boolean die = false;
    /**
     * Flipped on every grab, so change sampling checks even rows on one grab and odd rows on the
     * next.
     */
    int LINE = 0;
    /**
     * Chooses which pixel within each 16-pixel span is sampled.
     */
    XorShiftRandom random = new XorShiftRandom();
    int[] winNativeImageDat;
    
    /**
     * Multithreaded-access safe process changes, from grab to processing in specific places on particular streams according to GrabSpec
     */
    public void processChanges(GrabSpec spec, ScreenChunkProcessor proc) throws IOException{
        synchronized(LOCK){
            processChanges_synced(
                spec,proc,false);                   
        }
    }
    
    /**
     * Starts at 0, so the first grab logs its mode. After that, the log repeats only once
     * 300000000 ms have passed.
     */
    long lastInfoPrintout = 0;

    /**
     * Half-widths for pointNear: a chunk centre counts as near when it lies within 64 pixels
     * horizontally and 32 vertically.
     */
    private static final int X_SCOPE = 64;
    private static final int Y_SCOPE = 32;
    /**
     * Single threaded processChanges, carries out changes from screen grabbing to processing in specific places according to GrabSpec specified
     */
    private void processChanges_synced(GrabSpec spec, ScreenChunkProcessor proc, boolean isWindowsContextualGrab) throws IOException{
        CentralDebugging.multiTimerStart("ScreenChunkGrabber.processChanges");
        int grab_x = spec.x;
        int grab_y = spec.y;
        int grab_w = spec.w;
        int grab_h = spec.h;
        int fil = spec.fil;
        LINE=1-LINE;
        Dimension screen_size = getScreenSize();
        final int scr_w;
        final int scr_h;
        scr_w = screen_size.width;
        scr_h = screen_size.height;
        if (CentralDebugging.MSG_VERBOSE){
            System.out.println("Snapping, original = ("+grab_x+","+grab_y+","+grab_w+","+grab_h+")");
        }
        // Clamps to the screen. For example, on 1920x1080 the spec (-10,1000,50,200) becomes
        // (0,1000,50,80). An x equal to the screen width leaves a width of 0.
        grab_x = Math.max(0,grab_x);
        grab_x = Math.min(screen_size.width, grab_x);
        grab_y = Math.max(0,grab_y);
        grab_y = Math.min(screen_size.height, grab_y);
        grab_w = Math.max(1,grab_w);
        grab_w = Math.min(screen_size.width-grab_x, grab_w);
        grab_h = Math.max(1,grab_h);
        grab_h = Math.min(screen_size.height-grab_y, grab_h);
        if (CentralDebugging.MSG_VERBOSE){
            System.out.println("Snapping, new = ("+grab_x+","+grab_y+","+grab_w+","+grab_h+")");
        }
        ScreenUtil screenUtil = null;
        if (CentralDebugging.MSG_VERBOSE){
            Debugger.info("trying to get screen grab ("+grab_x+","+grab_y+",w"+grab_w+",h"+grab_h+") ("+grab_x+","+grab_y+","+(grab_x+grab_w)+","+(grab_y+grab_h)+") ");
        }
        CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "Preparation");
        // A contextual grab shares its parent's begin/end bracket, so only the top-level call
        // begins and ends processing.
        if (!isWindowsContextualGrab)
            proc.beginProcessingPixels(spec);            
        CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "beginProcessingPixels");
        
        GrabSpec contextualGrabSpec = null;
        Rectangle contextualGrabRect = null;
        
        synchronized(NATIVE_LOCK){
            try {
                if (System.currentTimeMillis()-lastInfoPrintout > 300000000L){
                    lastInfoPrintout = System.currentTimeMillis();
                    System.out.println("[ScreenChunkGrabber] (current grab) Capable of doing native grabs (graphics devices)");
                    if (spec.useHardwareAcceleratedScreenGrabs){
                        System.out.println("[ScreenChunkGrabber] (current grab) Doing hardware accelerated grabs");
                    }
                    else {
                        System.out.println("[ScreenChunkGrabber] (current grab) Doing non-native grabs");
                    }
                }
                boolean vncWorked = false;
                // VNC takes precedence. The int image is wrapped with the VNC source width as its
                // row stride.
                synchronized(VNC_LOCK){
                    if (vncUtil != null){
                        CentralDebugging.timerStart("Screen Grab via VNC");
                        vncUtil.setGrabRectangle(grab_x, grab_y, grab_w, grab_h);
                        screenUtil = new IntArrayScreenUtil(grab_x, grab_y, grab_w, grab_h, vncUtil.getSourceWidth(), vncUtil.getImageInts());
                        vncWorked = true;
                        CentralDebugging.timerStop("Screen Grab via VNC");
                    }
                }
                // JNI needs a working grabber, no forcing off, and a hardware-accelerated request.
                boolean useJNI = !CentralDebugging.SCR_FORCE_NON_JNI_GRAB && ngrab!=null && spec.useHardwareAcceleratedScreenGrabs;
                // On Windows with a grabber, JNI is used regardless. The hardware flag then only
                // decides whether CaptureBLT grabs are on: on when acceleration is not requested.
                if (ngrab!=null && OS.isWindows()){
                    if (!useJNI){
                        useJNI = true;
                    }
                    ngrab.useCaptureBLTGrabs(!spec.useHardwareAcceleratedScreenGrabs);
                }
                if (!vncWorked){
                    if (useJNI){
                        CentralDebugging.timerStart("Screen Grab via JNI");
                        screenUtil = ngrab;
                        grabberTimerStart();
                        // Lets the processor act just before pixels are captured, with access to
                        // mouseUtil.
                        proc.immediatelyBeforeGrab(mouseUtil);
                        
                        final boolean didGrabWork = screenUtil.updateGrabArea(grab_x, grab_y, grab_w, grab_h);
                        
                        if (didGrabWork && currentStateAmDoingMMoveGrabs){
                            currentStateAmDoingMMoveGrabs = false;
                            System.out.println("[ScreenChunkGrabber] Grab switch - doing jni grabs again");
                        }
                        // Windows 8 fallback
                        if (OS.isWindows8OrAbove() && !didGrabWork && MouseMover.getStaticMouseMover() != null){
                            if (!currentStateAmDoingMMoveGrabs){
                                currentStateAmDoingMMoveGrabs = true;
                                System.out.println("[ScreenChunkGrabber] Grab switch - doing mmove grabs now");
                            }
                            screenUtil = MouseMover.getStaticMouseMover();
                            // ignore failure from this
                            screenUtil.updateGrabArea(grab_x, grab_y, grab_w, grab_h);
                        }
                        // Contextual grabs run only when enabled, not already inside one, and with
                        // no affective input in the last 750 ms.
                        if (allowWindowsContextualNonNativeGrabs && !isWindowsContextualGrab && System.currentTimeMillis()-inputTracker.mostRecentAffectiveInput()>750){
                            contextualGrabSpec = getContextualGrabSpec(spec, getPointer(), screenUtil, new Rectangle(grab_x, grab_y, grab_w, grab_h));
                            if (contextualGrabSpec != null){
                                contextualGrabRect = contextualGrabSpec.getGrabRect();
                            }
                        }
                        
                        grabberTimerStop();
                        CentralDebugging.timerStop("Screen Grab via JNI");
                        CentralDebugging.timerFinish("Screen Grab via JNI");
                    }
                    else {
                        // Non-JNI path grabs through the mapper. When black-screen checking is on
                        // and the result is uniform, it frees mapper memory and grabs again with
                        // the flag set to true.
                        CentralDebugging.timerStart("Screen Grab via MScreens");
                        grabberTimerStart();
                        proc.immediatelyBeforeGrab(mouseUtil);
                        IntArrayScreenUtil intScreenUtil = new IntArrayScreenUtil(grab_w, grab_h, mscreens.getRGBPixels(new Rectangle(grab_x,grab_y,grab_w,grab_h),false));
                        screenUtil = intScreenUtil;
                        if (!CentralDebugging.SCR_NO_CHECK_FOR_BLACK_SCREEN){
                            boolean blankScreen = intScreenUtil.isBlank();
                            if (blankScreen){
                                if (CentralDebugging.SCR_GRAB_DUMP_VERBOSE){
                                    System.out.println("Host returned blank screen, trying non-native grab");
                                }
                                mscreens.temporarilyFreeMemoryAtFutureCost();
                                CentralDebugging.timerStart("MultiScreenMapper screen grab (get RGB pixels)");
                                screenUtil = new IntArrayScreenUtil(grab_w, grab_h, mscreens.getRGBPixels(new Rectangle(grab_x,grab_y,grab_w,grab_h),true));
                                CentralDebugging.timerStop("MultiScreenMapper screen grab (get RGB pixels)");
                                CentralDebugging.timerFinish("MultiScreenMapper screen grab (get RGB pixels)");
                                blankScreen = intScreenUtil.isBlank();
                            }
                        }
                        grabberTimerStop();
                        CentralDebugging.timerStop("Screen Grab via MScreens");
                        CentralDebugging.timerFinish("Screen Grab via MScreens");
                    }
                }
            }
            catch(Exception x){
                x.printStackTrace();
                screenUtil = null;
            }
            boolean z = CentralDebugging.SCR_RECORD_SCREEN;

            if (CentralDebugging.MSG_VERBOSE){
                Debugger.info("got screen grab");
            }
            CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "Screen Grab");
            if (screenUtil == null){
                if (CentralDebugging.MSG_VERBOSE){
                    Debugger.info("screenUtil was null");
                }
            }
            else {
                // Gives the filter the screen size and grab rectangle before any per-chunk calls;
                // paired with chunksFinished below.
                filter.chunksBegin(scr_w,scr_h,grab_x,grab_y,grab_w,grab_h);
                CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "Chunks Begin");
                // don't use X translation on windows contextual grabs
                if (!isWindowsContextualGrab && CentralDebugging.DRAGS_AS_TRANSLATIONS && CentralDebugging.SCR_FORCE_NON_NATIVE_FILTERING){
                    NonNativeFilteringUtil nnf = (NonNativeFilteringUtil)filter;
                    // pass the entire previous screen, not just the grab area
                    proc.processEntireScreen(nnf.getEntireScreen(),  screenUtil, new Rectangle(grab_x,grab_y,grab_w,grab_h), screen_size);
                }
                CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "Translation Processing");
                // When the filter says every chunk must be sent, sampling is skipped and every
                // chunk counts as changed.
                boolean new_image = filter.mustSendAllChunks();
                CentralDebugging.counterStart("Screen Filtering Chunks Total");
                CentralDebugging.counterStart("Screen Filtering Chunks Changed");
                // Filter codes map to chunk sizes: 51 gives 64, 52 gives 32 and 53 gives 128. A
                // debug flag can force 256, and any other code is logged and no chunks are
                // processed.
                if (fil==51 || fil==52 || fil==53) {
                    int chunk_siz = 64;
                    if (fil==52){
                        chunk_siz = 32;
                    }
                    else if (fil==53){
                        chunk_siz = 128;
                    }
                    if (CentralDebugging.SCR_FORCE_LARGE_CHUNKS){
                        chunk_siz = 256;
                    }
                    int chunk_siz_half = chunk_siz/2;
                    // One extra row and column cover the remainder. For example, width 200 with
                    // chunk 64 gives 3 columns plus a last chunk at x=192 of width 8. An exact
                    // multiple such as 128 gives a last chunk of width 0.
                    final int chunk_cols = grab_w / chunk_siz;
                    final int chunk_rows = grab_h / chunk_siz;
                    int cx,cy;
                    for(cy = 0; cy < chunk_rows+1; cy++){
                        for(cx = 0; cx < chunk_cols+1; cx++){
                            if (die){
                                return;
                            }
                            CentralDebugging.timerStart("Screen Filtering");
                            int chunk_x = cx*chunk_siz;
                            int chunk_y = cy*chunk_siz;
                            boolean send_chunk = false;
                            // Chunk coordinates are relative to the grab. The filter's array is
                            // fetched at the same size, so the two can be compared pixel for
                            // pixel.
                            NonNativeLogicalArray deviceChunkArray = screenUtil.fetchArray(chunk_x, chunk_y, Math.min(chunk_siz,grab_w-chunk_x), Math.min(chunk_siz,grab_h-chunk_y));
                            LogicalArray screenChunkArray = 
                                filter.getLogicalArrayForChunk(chunk_x, chunk_y, deviceChunkArray.getWidth(), deviceChunkArray.getHeight());
                            if (!new_image){
                                // scan for changes on every other line
                                for(int dy = LINE; dy<deviceChunkArray.getHeight(); dy+=2){
                                    int dx = 0;
                                    try {
                                        // spot check one random pixel in every 16 along the line
                                        for(dx=0; dx<deviceChunkArray.getWidth();){
                                            int random_space = 16;
                                            // The last span may be shorter. For example, at width
                                            // 40 the spans start at 0, 16 and 32, and the last
                                            // draws from nextInt(8).
                                            int xoff = dx+random.nextInt(Math.min(random_space,deviceChunkArray.getWidth()-dx));
                                            if (deviceChunkArray.getXY(xoff,dy) != screenChunkArray.getXY(xoff,dy)){
                                                send_chunk = true;
                                                dx = deviceChunkArray.getWidth();
                                                dy = deviceChunkArray.getHeight();
                                            }
                                            dx+=random_space;
                                        }
                                    } catch (ArrayIndexOutOfBoundsException x){
                                        System.err.println("[ScreenChunkGrabber] "+x+" (1) (y="+dy+",x="+dx+"+<=16)");
                                    }
                                }
                            } // end if
                            else {
                                send_chunk = true;
                            }
                            CentralDebugging.timerStop("Screen Filtering");
                            CentralDebugging.counterAdd("Screen Filtering Chunks Total", 1);
                            boolean mustSendHqUpdate = false;
                            String TODO_chunkID = null;
                            if (CentralDebugging.LOW_COLDEPTH_ON_DRAG){
                                // IDs encode row and column, for example row 2, column 7 gives
                                // "20007".
                                int chunkID = cy*10000+cx;
                                TODO_chunkID = Integer.toString(chunkID);
                                if (!spec.lowQuality && sentAsLowQuality.remove(TODO_chunkID)!=null){
                                    mustSendHqUpdate = true;
                                }
                            }
                            // A chunk is sent when sampled as changed, when it needs a
                            // high-quality resend, or when forced. Forcing none overrides all of
                            // these.
                            if ((send_chunk || mustSendHqUpdate || CentralDebugging.SCR_FORCE_SEND_ALL_CHUNKS) && !CentralDebugging.SCR_FORCE_SEND_NO_CHUNKS){
                                if (CentralDebugging.LOW_COLDEPTH_ON_DRAG){
                                    if (spec.lowQuality){
                                        sentAsLowQuality.put(TODO_chunkID,TODO_chunkID);
                                    }
                                }
                                boolean immediateSend = false;
                                // Urgent sending applies only when no contextual follow-up is
                                // pending. It applies when the chunk centre is near the pointer,
                                // or near the spec's last known mouse position if the pointer is
                                // unknown, or near the caret.
                                if (contextualGrabSpec == null && !isWindowsContextualGrab){
                                    int testx = grab_x+chunk_x+chunk_siz_half ;
                                    int testy = grab_y+chunk_y+chunk_siz_half ;
                                    Point pointerPoint = getPointer();
                                    if (pointerPoint != null){
                                        if (pointNear(pointerPoint, testx, testy)){
                                            immediateSend = true;
                                        }
                                    }
                                    else if (pointNear(spec.lastKnownMousePos, testx, testy)){
                                        immediateSend = true;
                                    }
                                    if (pointNear(getCaret(), testx, testy)){
                                        immediateSend = true;
                                    }
                                }
                                boolean ignoreChunk = false;
                                // Chunks touching the contextual area are left to the follow-up
                                // grab. The test uses the full chunk size even for edge chunks.
                                if (contextualGrabSpec != null){
                                    Rectangle chunk = new Rectangle(grab_x + chunk_x, grab_y+chunk_y, chunk_siz, chunk_siz);
                                    if (chunk.intersects(contextualGrabRect)){
                                        ignoreChunk = true;
                                    }
                                }
                                if (!ignoreChunk){
                                    CentralDebugging.counterAdd("Screen Filtering Chunks Changed", 1);
                                    CentralDebugging.timerStart("Cumulative Pixel Processing");
                                    proc.processPixels(spec, deviceChunkArray,screenChunkArray,grab_x+chunk_x,grab_y+chunk_y, immediateSend, mustSendHqUpdate);
                                    CentralDebugging.timerStop("Cumulative Pixel Processing");
                                    
                                    CentralDebugging.timerStart("Screen Filter Updating");
                                    // Only chunks handed to processPixels are written back via
                                    // setLogicalArrayForPreviousChunk. Chunks judged unchanged or
                                    // left to the contextual grab are not written here.
                                    filter.setLogicalArrayForPreviousChunk(deviceChunkArray);
                                    CentralDebugging.timerStop("Screen Filter Updating");
                                }
                            }
                        }
                    }
                }
                else {
                    System.out.println("Unrecognised requested filtering type "+fil);
                }
                CentralDebugging.counterFinish("Screen Filtering Chunks Total");
                CentralDebugging.counterFinish("Screen Filtering Chunks Changed");
                CentralDebugging.timerFinish("Screen Filtering");
                CentralDebugging.timerFinish("Screen Filter Updating");
                CentralDebugging.timerFinish("Cumulative Pixel Processing");
                filter.chunksFinished();
            }
            CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "Filtering and sending");
        } // end synchronized(NATIVE_LOCK)
        // process the ContextualGrab if necessary
        if (!isWindowsContextualGrab && contextualGrabSpec != null && contextualGrabSpec!=null){
            processChanges_synced(contextualGrabSpec, proc, true);
        }
        // then endProcessingPixels will put it on the queue AFTER our ContextualGrab ...
        if (!isWindowsContextualGrab){
            proc.endProcessingPixels(spec);
        }
        CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "endProcessingPixels");
    }
    /**
     * Uses strict bounds. With centre (100,100), a pointer at (160,120) is near (60<64, 20<32),
     * but one at (164,100) is not.
     */
    private  boolean pointNear(Point p, int testx, int testy){
    	if (p !=null && Math.abs(testx-p.x)<X_SCOPE && Math.abs(testy-p.y)<Y_SCOPE){
    		return true;
    	}
    	return false;
    }
    /**
     * Records the durations of the first 10 grabs. The 11th stop prints them once, and after that
     * timing stops.
     */
    private long grabberTime = 0;
    private int grabberCount = 0;
    private static final int GRABBER_COUNT_LIMIT = 10;
    private StringBuffer grabTimes = new StringBuffer();
    private void grabberTimerStart(){
        if (grabberCount < GRABBER_COUNT_LIMIT){
            grabberTime = System.currentTimeMillis();
        }
    }
    private void grabberTimerStop(){
        if (grabberCount < GRABBER_COUNT_LIMIT){
            grabTimes.append(System.currentTimeMillis()-grabberTime).append("ms ");
            grabberTime = System.currentTimeMillis();
            grabberCount++;
        }
        else if (grabberCount == GRABBER_COUNT_LIMIT){
            System.out.println("[ScreenChunkGrabber] "+"Initial screen grab times: "+grabTimes.toString());
            grabberCount++;
        }
    }
    /**
     * Stress routine: builds its own mapper and repeatedly queries screen size and grabs fixed
     * rectangles, swallowing every Throwable.
     */
    static class Tester implements Runnable {
        public void run(){
            try {
                MultiScreenMapper mscreens = new MultiScreenMapper();
                mscreens.getScreenSize();
                mscreens.getScreenSize();
                mscreens.getScreenSize();
                mscreens.getRGBPixels(new Rectangle(0,0,1116,759), false);
                mscreens.getScreenSize();
                mscreens.getRGBPixels(new Rectangle(0,0,1116,759), false);
                mscreens.getScreenSize();
                mscreens.getRGBPixels(new Rectangle(0,0,1116,759), false);
                mscreens.getScreenSize();
                mscreens.getRGBPixels(new Rectangle(0,0,1116,759), false);
                for(int i=0; i<100; i++){
                    mscreens.getScreenSize();
                    mscreens.getRGBPixels(new Rectangle(1066,0,100,759), false);
                }
            }
            catch (Throwable t){
                
            }
        }
    }
}
