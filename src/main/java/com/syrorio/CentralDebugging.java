/*
 * Holds the program's debug switches as public static fields and keeps them in step with a
 * debug.txt properties file. preloadDebugSettings starts one CheckThread. loadDebugSettings then
 * starts a DebugLoader thread that stops that first CheckThread and starts the lasting one. The
 * CheckThread checks for debug.txt about every 15 seconds and writes changed properties into the
 * fields by reflection. It also runs actions such as stack dumps and connection diagnosis, and on
 * the first pass that finds the file it redirects System.out and System.err into a log. The timer
 * and counter helpers add up durations and totals in shared maps under one lock, but only while
 * ALL_METRICS is on.
 */
package com.syrorio;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.udp.UdpTransport;
import com.syrorio.nodelink.utils.CheapTimingPrintStream;
import com.syrorio.shelp.util.TaggedPrintStream;
import com.syrorio.utils.DualPrintstream;
import com.syrorio.utils.os.SystemInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Any public static field of this class can be set by name from debug.txt. The field's type
 * decides how the text value is parsed; CheckThread.run traces that parsing.
 */
public class CentralDebugging {
	
	//
	//	Services,  etc Main Runtime Details
	//
	public static boolean DEBUGGING_ON = false;					// nothing gets logged unless this switch is on. 
	public static boolean VERY_LARGE_SCALE_SG = false;			// switch on internal sg optimisations if there are lots of customers (more than 5000?)
	/**
	 * Being a String field, the reflective loader assigns the property text to it verbatim, with
	 * no number or yes/no parsing.
	 */
	public static String SHOW_TRACE_FOR_STDOUT_FLAG = null;		// when printing to stdout, show these flags in the stack trace
	public static boolean LIGHTWEIGHT_FILE_TRANSFER = false;
	/**
	 * Being an int field, it is set from debug.txt only when the value parses as an integer. For
	 * example, 250 sets it to 250, while 2.5 becomes a Double, which the int field rejects, so the
	 * field keeps its old value.
	 */
	public static int		SET_LIGHTWEIGHT_QUERY_MS = 0;
	public static boolean SILENT = false;						// don't print everything to stdout (some warning messages + LGPL message still printed)
	
	public static boolean STORE_SCREEN_DEBUG_DUMPS = false;		// just what it sounds like. Intensive!
	public static boolean SESSION_STARTUP = true;
	public static boolean KEEP_SERVICE_FILES = false;
	public static boolean WALLPAPER_DISABLING = false;
	
	public static boolean SG_SERVICE_SIMULATE_STUCK = false;
	public static boolean SG_DNS_RESOLUTION_DEBUG = false;
	
	/**
	 * This field is not public, so the reflective loader in CheckThread, which only sees public
	 * fields, can never switch it on from debug.txt. It has to be set in code. While it is false,
	 * every timer and counter call below returns at once.
	 */
	static boolean ALL_METRICS = false;		// allows Timers and Counters
	/**
	 * Guards the metrics, timers and cumulates maps. Every read-modify-write on them happens
	 * inside this lock so that concurrent timer and counter calls don't lose updates.
	 */
	static Object LOCK = new Object();
	/**
	 * Starts a timer that is later split into named sections by multiTimerSectionComplete.
	 */
	public static void multiTimerStart(String category) {
		if (ALL_METRICS)
			timerStart(category);
	}
	/**
	 * Closes the current section and opens the next one. stop adds the time since the last start
	 * to the running total, finish publishes that total under "category - prevSectionName" and
	 * resets it to zero, and start restarts the clock. Example: start at t=1000 ms and complete
	 * "parse" at t=1250 ms; this records "Timer: cat - parse" as 250.0, and the next section is
	 * measured from 1250.
	 */
	public static void multiTimerSectionComplete(String category, String prevSectionName) {
		if (ALL_METRICS) {
			timerStop(category);
			timerFinish(category, category+" - "+prevSectionName);
			timerStart(category);
		}
	}
	/**
	 * Records the current time in milliseconds as the start. Calling it again before timerStop
	 * just moves the start forward, so the earlier interval is never counted.
	 */
	public static void timerStart(String timer) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {
	    		timers.put(timer, new Double(System.currentTimeMillis()));
	    	}
	}
	/**
	 * Adds the time elapsed since the recorded start to the timer's running total in cumulates. A
	 * timer that was never started is ignored. The start entry is kept, so a later stop without a
	 * new start measures again from the same start.
	 */
	public static void timerStop(String timer) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {
		    	Double timerStarted = (Double)timers.get(timer);
		    	if (timerStarted!=null) {
		    		// Example: a start of 5000 and a current time of 5040 give a diff of 40 ms,
		    		// which is added to any existing total.
		    		double diff = System.currentTimeMillis() - timerStarted.doubleValue();
		    		
		    		Double total = (Double)cumulates.get(timer);
		    		if (total==null )
		    			cumulates.put(timer, new Double(diff));
		    		else
		    			cumulates.put(timer, new Double(total.doubleValue()+diff));		    		
		    	}
	    	}
	}
	/**
	 * Publishes the accumulated time under the timer's own name.
	 */
	public static void timerFinish(String timer) {
		timerFinish(timer, timer);
	}
	/**
	 * Copies the accumulated total into metrics as text and resets it to zero, so the next report
	 * covers only new time. Timers and counters share the cumulates map, so a timer and a counter
	 * with the same name share one running total.
	 */
	private static void timerFinish(String timer, String showUnder) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {				
		    	Double total = (Double)cumulates.get(timer);
		    	if (total!=null ) {
		    		// The rate is 1000 divided by the total, truncated to one decimal place. For
		    		// example, a total of 250 ms gives 1000/250*10 = 40, cast to int 40, divided
		    		// by 10 = 4.0 per sec; 300 ms gives 33.33, truncated to 33, shown as 3.3.
		    		metrics.put("Timer: "+showUnder, ""+(new Double(total.doubleValue()))+"\t(~"+((int)(1000d/total.doubleValue()*10d)/10d)+" per sec)");
		    		cumulates.put(timer, new Double(0));
				}
	    	}
	}
	/**
	 * Resets the counter's running total to zero, which drops anything added since the last
	 * finish.
	 */
	public static void counterStart(String counter) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {
	    		cumulates.put(counter, new Double(0));
	    	}
	}
	/**
	 * A counter with no entry yet starts at val. Otherwise val is added to the existing total.
	 */
	public static void counterAdd(String counter, double val) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {
	    		
	    		Double tot = (Double)cumulates.get(counter);
	    		if (tot==null)
	    			cumulates.put(counter, new Double(val));
	    		else
	    			cumulates.put(counter, new Double(val+tot.doubleValue()));
	    	}
	}
	/**
	 * The total is reset to zero before the null check, so the next counting period starts fresh.
	 * A counter that was never started or added to publishes nothing.
	 */
	public static void counterFinish(String counter) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {
	    		Double value = (Double)cumulates.get(counter);
	    		cumulates.put(counter, new Double(0));
	    		if (value!=null ) {
	    			metrics.put("Counter: "+counter, value);
	    		}
	    	}
	}
	/**
	 * Keeps the largest total seen across periods. For example, if the stored value is 7 and this
	 * period's total is 5, the metric stays 7; a total of 9 would replace it.
	 */
	public static void counterFinishIfMax(String counter) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {
	    		Double value = (Double)cumulates.get(counter);
	    		cumulates.put(counter, new Double(0));
	    		if (value!=null ) {
	    			Number existing = (Number)metrics.get("Counter: "+counter);
	    			if (existing!=null ) {
	    				if (existing.doubleValue()<value)
	    					metrics.put("Counter: "+counter, value);
	    					
	    			} else {
	    				metrics.put("Counter: "+counter, value);
	    			}
	    		}
	    	}
	}
	/**
	 * Keeps the smallest total seen across periods. The running total is reset to 0 rather than
	 * removed, so a finish with no counterAdd since the previous finish reads 0. That 0 then
	 * replaces any stored minimum, for example 3.
	 */
	public static void counterFinishIfMin(String counter) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {
	    		Double value = (Double)cumulates.get(counter);
	    		cumulates.put(counter, new Double(0));
	    		if (value!=null ) {
	    			Number existing = (Number)metrics.get("Counter: "+counter);
	    			if (existing!=null ) {
	    				if (existing.doubleValue()>value)
	    					metrics.put("Counter: "+counter, value);
	    					
	    			} else {
	    				metrics.put("Counter: "+counter, value);
	    			}
	    		}
	    	}
	}
	/**
	 * Stores a value directly under "Metric: " with no accumulation; each call overwrites the
	 * previous value.
	 */
	public static void setMetric(String name, double val) {
		if (ALL_METRICS)
	    	synchronized(LOCK) {
	    		metrics.put("Metric: "+name, new Double(val));
	    	}
	}
	/**
	 * Swaps in an empty map without taking LOCK and whether or not ALL_METRICS is on.
	 */
	public static void clearAllMetrics() {
		metrics = new HashMap();
	}
	/**
	 * Returns a shallow copy, so callers can iterate it while metrics keep changing. Values are
	 * Strings for timers and Doubles for counters and metrics.
	 */
	public static HashMap getMetricsSnapshot() {
		return (HashMap)(metrics.clone());
	}
	static HashMap metrics = new HashMap();
	static HashMap timers = new HashMap();
	static HashMap cumulates = new HashMap();
	
	/**
	 * Created when the CheckThread redirects output. It fans each write out to the original stdout
	 * and to the log file.
	 */
	static DualPrintstream dp;
	/**
	 * Null until the CheckThread has chosen a log file. Callers of getFilePathInSameDirAsLog
	 * depend on it being set first.
	 */
	static String logPath;
	public static String getLogFilePath() {
		return logPath;
	}
	/**
	 * Resolves name against the log's directory. For example, if logPath is "./debug_svc.log", the
	 * parent is "." and the result is the absolute path of "./name". It needs logPath to be
	 * non-null.
	 */
	public static String getFilePathInSameDirAsLog(String name) {
		File f = new File(logPath);
		String dir = f.getParent();
		f = new File(dir,name);
		return f.getAbsolutePath();
	}
	/**
	 * Serialises swapping System.out and System.err so that two redirections can't interleave.
	 */
	private static Object PRINTSTREAM_LOCK = new Object();
	/**
	 * The tagged streams most recently installed as System.out and System.err. They are kept so
	 * they can be switched off when newer ones replace them.
	 */
	private static TaggedPrintStream currentTaggedOutputStream;
	private static TaggedPrintStream currentTaggedErrorStream;
	
	////////////////////////////////////////////////////////
	//
	//		SERVICEGUARD / CUSTOMER CLIENT CONNECTIONS
	//
	////////////////////////////////////////////////////////
	public static boolean CACHE_ALL_CHUNKS = true;
	public static boolean CACHE_EXTERNAL_PROCESS = false;
	public static boolean VISUALLY_SHOW_CACHING = false;
	public static boolean DEBUG_SCR_CACHING_VERBOSE = false;
	public static boolean DISABLE_CONNECTION_HTTP = false; 
	public static boolean DISABLE_CONNECTION_TCP = false; 
	public static boolean DISABLE_CONNECTION_SSL = false; 
	public static boolean DISABLE_CONNECTION_UDP_VIA_SERVER = false; 
	public static boolean DISABLE_CONNECTION_UDP = false; 
	public static boolean ALWAYS_ATTEMPT_FULL_UDP_DIRECT = false;
	public static boolean NEVER_STORE_UDP_ALLOW_PS = false;
	public static boolean MSG_VERBOSE = false; 
	public static boolean MSG_VERBOSE_ALL = false; 
	public static boolean UDP_VERBOSE = false; 
	public static boolean KEYMAPPED_CHARACTERS_VERBOSE = false;
	public static boolean TECH_CLIENT_HANDLING = false;
	public static boolean MOBILE_REQUEST_HANDLING = false;
	public static boolean MOBILE_PRINT_INPUT = false;
	public static boolean LOW_COLDEPTH_ON_DRAG = false;
	
	public static boolean FILE_TRANSFER = false;
	
	public static boolean SEND_UNRECOGNISED_KEYS_AS_PASTE = false;
	
	public static boolean SHOW_KEY_INPUT_CODES = false;
	public static boolean DEBUG_INPUT_BUFFERING_LAG = false;
	public static boolean SHOW_KEY_OUTPUT_CODES = false;
	public static boolean SHOW_ALL_INPUT_MESSAGES = false;
	public static boolean VERBOSE_MOUSE_INPUT = false;
	public static boolean MMOVE_PRINT_ALL_COMMANDS = false;
	public static boolean FORCE_MMOVE_USE_ROBOT = false;
	
	public static boolean DRAGS_AS_TRANSLATIONS = true; // false to use LMDs 
	public static boolean DETECT_DRAGS_ALWAYS = false; // true causes drags detection even when running translations & drag drawing enabled
	public static boolean DEBUG_DRAG_TRANSLATIONS_VERBOSE = false;
	public static boolean VISUALLY_SHOW_TRANSLATIONS = false;
	public static boolean NO_MOUSE_DELAYS_FOR_DOUBLECLICK = false;
	public static boolean VERBOSE_DOUBLE_CLICK_SIMULATION = false;
	public static boolean SIMULATE_DOUBLE_CLICKS_IF_REQUIRED = true;
	
	public static boolean SCR_ADAPTIVE_DELAY = false;
	public static boolean SCR_TEST_SCREEN_COMPRESSION = false;  // replace LMMs with <just chucks>/<just key>
	public static boolean SCR_VERBOSE_CHUNK_SEND = false; 
	public static boolean SCR_FORCE_SEND_ALL_CHUNKS = false;
	public static boolean SCR_FORCE_SEND_NO_CHUNKS = false;
	public static boolean SCR_FORCE_LARGE_CHUNKS = false;
	public static boolean SCR_NO_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS = true;
	public static boolean SCR_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS_EVERY_FRAME = false;
	public static boolean SCR_FORCE_NON_NATIVE_FILTERING = true;
	public static boolean SCR_GRAB_VERBOSE = false;
	public static boolean SCR_GRAB_DUMP_VERBOSE = false;
	public static boolean SCR_NO_BATCH_SCREEN_PACKETS = false;
	public static boolean SCR_NO_FLUSH_ALL_BUFFERS = false;
	public static boolean SCR_SEND_NOTHING_ON_NO_CHANGE = true;
	public static boolean SCR_SEND_THREAD_VERBOSE = false;
	public static boolean SCR_FORCE_NON_JNI_GRAB = false;
	public static boolean SCR_NO_CHECK_FOR_BLACK_SCREEN = false;
	public static boolean SCR_USE_MINIMAL_ENCODING = true;
	public static boolean SCR_USE_COLOUR_RLE = true;
	public static boolean SCR_GRAB_OPENGL_NATIVE = false;
	public static boolean SCR_DISABLE_IMMEDIATE_SEND_AROUND_CURSOR = true;
	public static boolean SCR_FORCE_NON_NATIVE_GRAB = false;
	public static boolean SCR_DECOMPRESS_NO_BUFFERS = false;

	public static boolean SCR_VERBOSE_SCALING = false;
	public static boolean SCR_RECORD_SCREEN = false;
	public static boolean SCR_PLAYBACK_SCREEN = false;

	
	public static boolean DISALLOW_UDP_SESSIONS = false;
	public static boolean ATTEMPT_UDP_DIRECT = true; 
	public static boolean UDP_DURING_SDEMO = true; 
	public static boolean ATTEMPT_UDP_TO_SERVER = false;
	
	public static boolean DEBUG_NL_PACKET_LOSS_LONG = false; // simulate packet loss for ~5 seconds from start of session
	public static boolean DEBUG_NL_PACKET_LOSS_VERY_LONG = false; // simulate packet loss for entire session
	
	public static boolean NL_FORCE_HTTP_ONLY = false;
	public static boolean NL_FORCE_HTTPS_IF_POSSIBLE = false;	
	public static boolean NL_VERBOSE_HOLEY_BIG_BUFFER = false;
	public static boolean NL_VERBOSE_PACKET_SEND_RESEND = false;
	public static boolean NL_VERBOSE_PACKET_SEND_NORMAL = false;
	public static boolean NL_UDP_TRANSPORT_VERBOSE_LIVENESS = false;
	public static boolean NL_VERBOSE_RESEND = true; 
	public static boolean NL_VERBOSE_FLOW_RATE = false; 
	public static boolean NL_VERBOSE_RTT = false; 
	public static boolean NL_VERBOSE_ACKS = false; 
	public static boolean NL_VERBOSE_KEEPALIVE = false;
	public static boolean NL_VERBOSE_FYI = false;
	public static boolean NL_VERBOSE_CLOCK_SKEW = false;
	public static boolean NL_VERBOSE_UNACKED_HISTORY = false;
	
	public static boolean NL_VERBOSE_INCOMING_SOCKETS = false;
		
	public static boolean WS_TIMED_REQUESTS = false;
	public static boolean WS_VERBOSE_REQUESTS = false;
	public static boolean WS_VERBOSE_CONNECTION_AND_REQUEST = false;
	public static boolean WS_VERBOSE_REQUESTS_INCLUDING_SG_MACHINES = false; 
	public static boolean WS_VERBOSE_JAVASCRIPT = false;
	
	public static boolean LW_DEBUG_LIGHTWEIGHT_PRIMARY = false;
	public static boolean LW_DEBUG_MOBILE_ALL_REQUESTS = false;
	public static boolean LW_DEBUG_DEMO_ALL_REQUESTS = false;
	
	public static boolean PX_VERBOSE_MACHINELIST_ON_NOT_FOUND = false;
	public static boolean PX_VERBOSE_CUSTOMERLIST_ON_NOT_FOUND = false;
	
	public static boolean PX_VERBOSE_SCREEN_PNGS = false; // dump screen images to png files (very hard disk intensive)
	
	public static boolean PX_VERBOSE_UDP_NATHP_RULES = false;
	public static boolean PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS = false;
	public static boolean PX_PREVENT_UPLOAD_ON_UPDATES = false;
	
	public static boolean ASYNC_VERBOSE = false;
	public static boolean ASYNC_VERBOSE_RESPONSE = false;
	public static boolean OOB_LINK_VERBOSE = false;
	
	public static boolean GLASS_DIALOGS_VERBOSE = false;
	public static boolean PRINT_SERVER_CONFIG_ON_SAVE = false;
	public static boolean LOGGING_ERRORS_VERBOSE = false;
	public static boolean PRINT_GROUP_CONCURRENCY_LIMITING = false;
	
	////////////////////////////////////////////////////////
	//
	//		PRIMARY ON CLIENT SCREEN
	//
	////////////////////////////////////////////////////////
	public static boolean TECH_RUN_COMMAND_TESTS_NOTIFICATION_PANEL = false;
	public static boolean PRINT_STACK_ON_CONNECTION_FAIL = false;
	public static boolean DEBUG_NORTHPANEL_LOCK = false;
	
	////////////////////////////////////////////////////////
	//
	//		PRIMARY ON CLIENT INSTALLERS
	//
	////////////////////////////////////////////////////////	
	public static boolean DEBUG_WREG = false;

	////////////////////////////////////////////////////////
	//
	//		Audio
	//
	////////////////////////////////////////////////////////	
	public static boolean ENABLE_NATIVE_HOOKS = true;
	public static boolean ENABLE_AUDIO = false;
	public static boolean PRINT_AUDIO_DEBUG = false;
	public static boolean ENABLE_MACHINE_MEMORY = false;

	
	////////////////////////////////////////////////////////
	//
	//		Native VNC development
	//
	////////////////////////////////////////////////////////		
	public static boolean VNC_DEBUG_INPUT = true;
	
	// call this every time any of the debug settings get
	// reset. This MUST be called to get the new values!
	public static void applyDebugSettings() {
		// NodeLink and UdpTransport keep their own static copies of these flags, so changing an
		// NL_ field here has no effect on them until this copy runs. CheckThread calls it after
		// every reload of debug.txt.
		NodeLink.VERBOSE_PACKET_SEND_RESEND = NL_VERBOSE_PACKET_SEND_RESEND;
		NodeLink.VERBOSE_PACKET_SEND_NORMAL = NL_VERBOSE_PACKET_SEND_NORMAL;
		NodeLink.VERBOSE_HOLEY_BIG_BUFFER = NL_VERBOSE_HOLEY_BIG_BUFFER;
		NodeLink.VERBOSE_RESEND = NL_VERBOSE_RESEND;
		NodeLink.VERBOSE_ACKS = NL_VERBOSE_ACKS;
		NodeLink.VERBOSE_RTT = NL_VERBOSE_RTT;
		NodeLink.VERBOSE_FLOW_RATE = NL_VERBOSE_FLOW_RATE;
		NodeLink.VERBOSE_KEEPALIVE = NL_VERBOSE_KEEPALIVE;
		NodeLink.VERBOSE_FYI = NL_VERBOSE_FYI;
		NodeLink.VERBOSE_CLOCK_SKEW = NL_VERBOSE_CLOCK_SKEW;
		NodeLink.VERBOSE_UNACKED_HISTORY = NL_VERBOSE_UNACKED_HISTORY;
		NodeLink.VERBOSE_SOCKETS = NL_VERBOSE_INCOMING_SOCKETS;
		UdpTransport.VERBOSE_LIVENESS = NL_UDP_TRANSPORT_VERBOSE_LIVENESS;
	}
	
	/**
	 * Makes creating the preload thread (pct) and the main thread (ct) mutually exclusive, so at
	 * most one of each is ever started.
	 */
	private static Object fcheck_LOCK = new Object();
	private static CheckThread pct; // preload check thread
	private static CheckThread ct;
	/**
	 * Starts a CheckThread only on the first call; later calls do nothing. The two printed
	 * directories are the working directory and the one two levels up, which are the fixed places
	 * searched for debug.txt.
	 */
	public static void preloadDebugSettings(String whoami) {
		synchronized(fcheck_LOCK) {
			if (pct==null) {
				try {
					if (!SILENT)
						System.out.println("[CentralDebugging] PreLoading Debug Settings for "+whoami);
				} catch (Exception e) {}
				try {
					if (!SILENT)
						System.out.println("[CentralDebugging] checking properties in "+new File(".").getAbsoluteFile().getCanonicalPath());
				} catch (Exception e) {}
				try {
					if (!SILENT)
						System.out.println("[CentralDebugging] checking properties in "+new File(".."+File.separator+".."+File.separator).getAbsoluteFile().getCanonicalPath());
				} catch (Exception e) {}
				pct = new CheckThread();
				pct.whoami = whoami; 
				pct.start();
			}
		}
	}
	/**
	 * A listed switch is turned on by the mere presence of its key; the value is never read, so
	 * "DISABLE_CONNECTION_TCP=no" still disables TCP. This method only ever turns switches on. The
	 * summary lines print even when SILENT is set, and any failure is printed rather than thrown.
	 */
	public static void loadCentralisedSwitchesFromProperties(Properties props) {
		try {
			if (null!=props.getProperty("DISABLE_CONNECTION_HTTP")) 
				{ DISABLE_CONNECTION_HTTP = true; System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_HTTP"); }
			if (null!=props.getProperty("DISABLE_CONNECTION_TCP")) 
				{ DISABLE_CONNECTION_TCP = true; System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_TCP"); }
			if (null!=props.getProperty("DISABLE_CONNECTION_SSL")) 
				{ DISABLE_CONNECTION_SSL = true; System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_SSL"); }
			if (null!=props.getProperty("DISABLE_CONNECTION_UDP_VIA_SERVER")) 
				{ DISABLE_CONNECTION_UDP_VIA_SERVER = true; System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_UDP_VIA_SERVER"); }
			if (null!=props.getProperty("DISABLE_CONNECTION_UDP")) 
				{ DISABLE_CONNECTION_UDP = true; System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_UDP"); }
			if (null!=props.getProperty("ALWAYS_ATTEMPT_FULL_UDP_DIRECT")) 
				{ ALWAYS_ATTEMPT_FULL_UDP_DIRECT = true; System.out.println("[CentralDebugging] Switching on ALWAYS_ATTEMPT_FULL_UDP_DIRECT"); }
			if (null!=props.getProperty("NEVER_STORE_UDP_ALLOW_PS")) 
				{ NEVER_STORE_UDP_ALLOW_PS = true; System.out.println("[CentralDebugging] Switching on NEVER_STORE_UDP_ALLOW_PS"); }
			System.out.println("[NL Connect] HTTP connection: "+(DISABLE_CONNECTION_HTTP?"disabled":"allowed"));
			System.out.println("[NL Connect] TCP connection: "+(DISABLE_CONNECTION_TCP?"disabled":"allowed"));
			System.out.println("[NL Connect] SSL/HTTPS connection: "+(DISABLE_CONNECTION_SSL?"disabled":"allowed"));
			System.out.println("[NL Connect] UDP Proxied connection: "+(DISABLE_CONNECTION_UDP_VIA_SERVER?"disabled":"allowed"));
			System.out.println("[NL Connect] UDP Direct connection: "+(DISABLE_CONNECTION_UDP?"disabled":"allowed"));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * Writes "yes" only for switches that are on. Keys for switches that are off are left as they
	 * are in props, so a key that is already present will still turn its switch on in
	 * loadCentralisedSwitchesFromProperties.
	 */
	public static void saveCentralisedSwitchesToProperties(Properties props) {
		if (DISABLE_CONNECTION_HTTP) 
			props.setProperty("DISABLE_CONNECTION_HTTP", "yes");
		if (DISABLE_CONNECTION_TCP) 
			props.setProperty("DISABLE_CONNECTION_TCP", "yes");
		if (DISABLE_CONNECTION_SSL) 
			props.setProperty("DISABLE_CONNECTION_SSL", "yes");
		if (DISABLE_CONNECTION_UDP_VIA_SERVER) 
			props.setProperty("DISABLE_CONNECTION_UDP_VIA_SERVER", "yes");
		if (DISABLE_CONNECTION_UDP) 
			props.setProperty("DISABLE_CONNECTION_UDP", "yes");
		if (ALWAYS_ATTEMPT_FULL_UDP_DIRECT) 
			props.setProperty("ALWAYS_ATTEMPT_FULL_UDP_DIRECT", "yes");
		if (NEVER_STORE_UDP_ALLOW_PS) 
			props.setProperty("NEVER_STORE_UDP_ALLOW_PS", "yes");
	}  
	/**
	 * Sets the sort property before anything else runs in this method, so that any later sort that
	 * reads it sees the value. Loading happens on a background thread, so this call returns before
	 * debug.txt has been read.
	 */
	public static void loadDebugSettings(String whoami) {
		
		// make java.util.Arrays use the legacy merge sort
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		
		new DebugLoader(whoami).start();
		
		CdbgLauncher.loadListener();
		
	}
	/**
	 * Replaces the preload CheckThread with the lasting one. It runs on its own thread because it
	 * waits for the old thread to exit.
	 */
	static class DebugLoader extends Thread {
		String whoami;
		public DebugLoader(String who) {
			super("CentralDebugging-DebugLoader");
			whoami = who;
		}
		public void run(){
			
			synchronized(fcheck_LOCK) {
				// If ct already exists, a repeated loadDebugSettings call does nothing.
				if (ct==null) {
					if (pct!=null) {
						// The old thread must end before the new one starts, so that only one
						// thread polls debug.txt and redirects output.
						pct.die(); // PreLoad check thread can die...
						try {
							// The preload thread checks die every 25 ms while sleeping, so this
							// join returns once it finishes its current pass. If the join is
							// interrupted, no replacement thread is started.
							pct.join();
						} catch (Throwable t) {
							t.printStackTrace();
							System.out.println("[CentralDebugging] Couldn't join PCT");
							return;
						}
					}
					
					
					try {
						if (!SILENT)
							System.out.println("[CentralDebugging] Loading Debug Settings for "+whoami);
					} catch (Exception e) {}
					try {
						if (!SILENT)
							System.out.println("[CentralDebugging] checking properties in "+new File(".").getAbsoluteFile().getCanonicalPath());
					} catch (Exception e) {}
					try {
						if (!SILENT)
							System.out.println("[CentralDebugging] checking properties in "+new File(".."+File.separator+".."+File.separator).getAbsoluteFile().getCanonicalPath());
					} catch (Exception e) {}
		
					ct = new CheckThread();
					ct.whoami = whoami; 
					ct.start();
					
				}
			}		
		}
	}
	/**
	 * Runs forever. Every fifth second it prints used heap and the change since the last report,
	 * and every dumpEveryMS it writes a heap dump next to the log.
	 */
	static class MemTracker extends Thread {
		long dumpEveryMS;
		public MemTracker(long dumpMS) {
			super("CentralDebugging-MemTracker");
			dumpEveryMS = dumpMS;
		}
		@SuppressWarnings("unchecked")
		public void run(){
			// Groups digits in thousands with no decimals. For example, 12345678 bytes prints as
			// 12,345,678.
			DecimalFormat df = new DecimalFormat("###,###,###,###,##0");
			int N=0;
			Runtime rt = Runtime.getRuntime();
			// Starts at zero, so the first report's delta equals the whole used heap.
			long prevBytes = 0;
			
			// Set to now, so a heap dump is attempted on the first pass and then every dumpEveryMS
			// after that.
			long nextDump = System.currentTimeMillis();
			while (true) {
				try {
					N++;
					// N counts one-second ticks. On the fifth tick, garbage collection is
					// requested both before and after the sleep, so the reported figure is mostly
					// live memory rather than garbage.
					if (N==5) System.gc();
					Thread.sleep(1000);
					if (N==5) System.gc();

					if (N>=5) {
						long curBytes = rt.totalMemory() -rt.freeMemory();
						// The sign is printed on its own with the absolute value. For example,
						// going from 10,000,000 to 9,500,000 prints (-500,000).
						long deltaBytes = curBytes - prevBytes;
						prevBytes = curBytes;
						System.out.println("[MemoryTracking] Memory Total = "+df.format(curBytes)+
								" ("+(deltaBytes>=0?"+":"-")+df.format(Math.abs(deltaBytes))+")");
						N = 0;
					}
					if (System.currentTimeMillis()>=nextDump) {
						nextDump  = System.currentTimeMillis()+dumpEveryMS;						
						try {
							System.out.println("[MemoryTracking] Dumping heap to file:ShHeapDump now");
							// The dumper class is loaded by name. If it is absent, the exception
							// is caught, the message printed, and the attempt repeated at the next
							// interval.
							Class c = Class.forName("utils.progtools.HeapDumper");
							c.getMethod("dumpHeap", new Class[] { 
									String.class,
									boolean.class } ).invoke(null, new Object [] { 
											getFilePathInSameDirAsLog("ShHeapDumpTemp"),
											Boolean.TRUE } );
							
							// dump to a temp file first, then move it over the previous dump
							(new File(getFilePathInSameDirAsLog("ShHeapDump"))).delete();
							(new File(getFilePathInSameDirAsLog("ShHeapDumpTemp"))).renameTo(new File(getFilePathInSameDirAsLog("ShHeapDump")));
						
						} catch (Throwable t) {
							System.out.println("[MemoryTracking] Unable to dump heap: "+t);
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
			
		}
	}
	/**
	 * Needs ct, which the DebugLoader thread creates after loadDebugSettings. Resetting lastMod
	 * forces the next pass to reload debug.txt even if it is unchanged, and checkNow cuts short
	 * the thread's 15-second wait. If no debug.txt exists, one is created so that the thread has a
	 * file to act on.
	 */
	public static void launchDebuggingUI(boolean consoleOnly) {
		if (consoleOnly)
			ct.launchDebugConsole = true;
		else
			ct.launchDebuggerUI = true;
		
		ct.lastMod = 0l;
		ct.checkNow = true;
		File debug = debugTxtExistsGetFile();
		if (debug==null) {
			System.out.println("[CentralDebugging] Trying to create debug file "+(new File("debug.txt").getAbsolutePath())+
								" for debugger launch");
			boolean created = false;
			try {
				// createNewFile returns false when the file already exists, so that case takes the
				// "Unable" message.
				if (!(new File("debug.txt")).createNewFile())
					System.out.println("[CentralDebugging] Unable to create debug file for debugger launch");
				else
					created = true;
			} catch (IOException x) {
				System.out.println("[CentralDebugging] Failed to create debug file for debugger launch "+x);
			}
			// optionalDir is tried only when creating the file in the working directory did not
			// succeed.
			if (!created && optionalDir!=null) {				
				try {
					if (!(new File(optionalDir, "debug.txt")).createNewFile())
						System.out.println("[CentralDebugging] Unable to create debug file for debugger launch in "+optionalDir);
				} catch (IOException x) {
					System.out.println("[CentralDebugging] Failed to create debug file for debugger launch in "+optionalDir+" because "+x);
				}
			}
		}
	}
	/**
	 * An extra directory searched for debug.txt. It is read on every poll, so it can be set at any
	 * time.
	 */
	private static File optionalDir = null;
	public static void setOptionalDebugDir(File dir) {
		optionalDir = dir;
	}
	/**
	 * Search order sets precedence: the working directory first, then two levels up, then
	 * optionalDir. The first debug.txt that exists wins, and null means none does.
	 */
	static File debugTxtExistsGetFile() {
		File[] files;
		if (optionalDir!=null)
			files = new File[3];
		else
			files = new File[2];
		files[0] = new File("."+File.separator+"debug.txt");
		files[1] = new File(".."+File.separator+".."+File.separator+"debug.txt");
		if (optionalDir!=null)
			files[2] = new File(optionalDir,"debug.txt");
		for (int i=0;i<files.length;i++)
			if (files[i].exists())
				return files[i];
		return null;
	}
	/**
	 * Cached reflective class lookups, filled on first use by CheckThread.
	 */
	static Class threadClass;
	static Class centralDebuggingClass;
	/**
	 * Polls for debug.txt and applies it. The launched/redirected flags belong to each instance,
	 * so each one-time action happens at most once per thread.
	 */
	static class CheckThread extends Thread {
		String whoami;
		/**
		 * Timestamp of the debug.txt last applied. A pass reloads only when the file's time
		 * differs, so editing the file triggers a reload and an untouched file does not.
		 */
		long lastMod = 0;
		boolean redirectedStreams = false;
		boolean launchedDebugger = false;
		boolean storeAllLogs = false;
		boolean cheapTiming = false;
		boolean launchedMemTracking = false;
		boolean launchDebugConsole = false;
		boolean launchDebuggerUI = false;
		/**
		 * Set from outside to end the current wait early and force an immediate pass.
		 */
		boolean checkNow = false;
		/**
		 * Checked at the loop top and in each 25 ms sleep step.
		 */
		boolean die = false;
		
		public CheckThread() {
			super("CentralDebugging-CheckThread");
		}
		public void die() {
			die = true;
		}
		public void run() {
			if (!SILENT)
				System.out.println("CentralDebugging check thread started");
			try {
				if (!SILENT)  
					System.out.println(SystemInfo.getFullInfo());
			} catch (Throwable t) {
				t.printStackTrace();
			}			
			
			outer: while (die==false) {
				checkNow = false;
				boolean debugTxtExists = debugTxtExistsGetFile()!=null;
				FileInputStream fin = null;
				try {
					if (debugTxtExists) {
						File debug = debugTxtExistsGetFile();
						// The comparison is != rather than >, so a file whose timestamp moves
						// backwards also triggers a reload.
						if (debug.exists() && debug.lastModified()!=lastMod) {
							lastMod = debug.lastModified();
							Properties props = new Properties();
							fin = new FileInputStream(debug);
							props.load(new BufferedInputStream(fin));
							System.out.println("[CentralDebugging]  applying properties");
							// Print all properties in sorted order so they can be easily verified
							{
								// Keys are sorted so that the printed list is easy to compare
								// between reloads.
								ArrayList list = new ArrayList(); 
								list.addAll(props.keySet());
								Collections.sort(list);
								for (int i=0;i<list.size();i++) {
									String key = (String)list.get(i);
									System.out.println("[CentralDebugging]  (property) "+key+"='"+props.getProperty(key)+"'");
								}
							}
							// Any value other than yes (any case), or a missing key, means false.
							// It only affects the log naming at the first redirect.
							String storeAllLogsProperty = props.getProperty("ALL_LOGS");
							if (storeAllLogsProperty!=null) {
								if (storeAllLogsProperty.equalsIgnoreCase("yes"))
									storeAllLogs = true;
								else
									storeAllLogs = false;
							} else {
								storeAllLogs = false;
							}
							// Read on every reload, but it only matters at the first redirect,
							// where it decides whether stdout is wrapped for timing.
							String cheapTimingProp  = props.getProperty("CHEAP_TIMING_TO_STDOUT");
							if (cheapTimingProp!=null) {
								if (cheapTimingProp.equalsIgnoreCase("yes"))
									cheapTiming = true;
								else
									cheapTiming = false;
							} else {
								cheapTiming = false;
							}
							String launchdebugger = props.getProperty("LAUNCH_DEBUGGER");
							// The first operand guards against a null property. A programmatic
							// request through launchDebuggingUI launches whatever the file says.
							// launchedDebugger is shared with the console branch, so only one of
							// the two ever starts per thread, and the UI branch wins when both are
							// requested in the same pass.
							if ((launchDebuggerUI || launchdebugger!=null) && (launchDebuggerUI || launchdebugger.equalsIgnoreCase("yes"))) {
								
								if (!launchedDebugger) {
									launchedDebugger = true;
									new DebuggerUiLauncher(this, debug).start();
							}
							
							}
							launchdebugger = props.getProperty("LAUNCH_CONSOLE");
							if ((launchDebugConsole || launchdebugger!=null) && (launchDebugConsole || launchdebugger.equalsIgnoreCase("yes"))) {
								
								if (!launchedDebugger) {
									launchedDebugger = true;
									new DebugConsoleLauncher(this, debug).start();
							}
							}
							// The value is in seconds between heap dumps. For example, 600 becomes
							// 600000 ms. A non-numeric value throws, which is caught and printed.
							String debugmem = props.getProperty("PRINT_MEMORY_USAGE");
							if (debugmem!=null) {
								try {
									if (!launchedMemTracking) {
										launchedMemTracking = true;
										long dumpEveryMS = Integer.parseInt(debugmem)*1000;
										System.out.println("[CentralDebugging] Launching ongoing memory tracking, will dump heap every "+
												dumpEveryMS+"ms (file: ShHeapDump)");
										(new MemTracker(dumpEveryMS)).start();
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							// The value must be host:port, for example myhost:8080, which gives
							// host "myhost" and port 8080. The action has no once-only flag, so it
							// runs again on every reload while the key is present. Without a
							// colon, substring throws, and the exception is caught and printed.
							String conntest = props.getProperty("DIAGNOSE_CONNECTION");
							if (conntest!=null) {
								try {
									// Loaded by name, so if the class is absent the diagnosis is
									// skipped with a printed stack trace.
									Class c = Class.forName("com.syrorio.shelp.util.SHelpNodelinkConnector");
									Method m = c.getDeclaredMethod("diagnoseConnectionIssues", 
											new Class [] { String.class, int.class, boolean.class  } );

									int index = conntest.indexOf(':');
									String host = conntest.substring(0,index); 
									Integer port = new Integer(conntest.substring(index+1));
									
									System.out.println("[CentralDebugging]  --- Performing connection diagnosis ---");
									// The false flag requests the basic diagnosis; the extended
									// branch below passes true.
									String output = (String)m.invoke(null, new Object [] { host, port, new Boolean(false) } );
									System.out.println("[CentralDebugging]  --- BEGIN CONNECTION DIAGNOSIS ---");
									System.out.println(output);
									System.out.println("[CentralDebugging]  --- END CONNECTION DIAGNOSIS ---");
									
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							conntest = props.getProperty("DIAGNOSE_CONNECTION_EXTENDED");
							if (conntest!=null) {
								try {
									Class c = Class.forName("com.syrorio.shelp.util.SHelpNodelinkConnector");
									Method m = c.getDeclaredMethod("diagnoseConnectionIssues", 
											new Class [] { String.class, int.class, boolean.class  } );

									int index = conntest.indexOf(':');
									String host = conntest.substring(0,index);
									Integer port = new Integer(conntest.substring(index+1));
									
									System.out.println("[CentralDebugging]  --- Performing extended connection diagnosis ---");
									String output = (String)m.invoke(null, new Object [] { host, port, new Boolean(true) } );
									System.out.println("[CentralDebugging]  --- BEGIN CONNECTION DIAGNOSIS ---");
									System.out.println(output);
									System.out.println("[CentralDebugging]  --- END CONNECTION DIAGNOSIS ---");
									
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							
							// Runs on every reload while set to yes, so each edit of debug.txt
							// produces a new dump file. The file goes beside debug.txt and is
							// named with whoami and the current milliseconds, so dumps never
							// overwrite each other.
							String dump = props.getProperty("STACKDUMP");
							if (dump!=null && dump.equalsIgnoreCase("yes")) {
								File output = new File(debug.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), 
										"stackdump_"+whoami+"_"+System.currentTimeMillis()+".txt");
								StringBuffer sb = new StringBuffer();
								
								try {
									// getAllStackTraces is looked up by reflection, and a JVM
									// without it lands in the NoSuchMethodException branch.
									Class c = threadClass;
									if (c==null)
										c = threadClass = Class.forName("java.lang.Thread");
									Method method = c.getMethod("getAllStackTraces");
									Map map = (Map)method.invoke(null);
									Object [] keys = map.keySet().toArray();
									for (int i=0;i<keys.length;i++) {
										Thread th = (Thread)keys[i];
										StackTraceElement [] stack = (StackTraceElement[])map.get(th);
										sb.append("(id "+getThreadID(th)+") "+th.getName()+"\n");
										for (int k=0;k<stack.length;k++)
											sb.append("\tat "+stack[k]+"\n");
										sb.append("\n");										
									}
									System.out.println("[CentralDebugging]  --- BEGIN STACKDUMP ---");
									System.out.println(sb.toString());
									System.out.println("[CentralDebugging]  --- END STACKDUMP ---");
									FileOutputStream fout = new FileOutputStream(output);
									// Encodes with the platform default charset.
									fout.write(sb.toString().getBytes());
									fout.close();
									
									System.out.println("[CentralDebugging]  captured stackdump to "+output);
									
									
								} catch (NoSuchMethodException t) {									
									System.out.println("[CentralDebugging]  unable to perform stackdump - JVM version must be 1.5 or above");
								} catch (Throwable t) {
									t.printStackTrace();
								}
								
							}
							// Every public field whose name appears as a key is assigned. The
							// value is parsed as an integer first, then as a double, then as
							// yes/other. For example, UDP_VERBOSE=yes fails both number parses and
							// sets TRUE. UDP_VERBOSE=1 parses as the integer 1, the set of an
							// Integer on a boolean field throws, and the catch leaves the field
							// unchanged, although the integer message has already been printed.
							Class c = centralDebuggingClass;
							if (c==null)
								c = centralDebuggingClass = Class.forName("com.syrorio.CentralDebugging");
							Field [] fields = c.getFields();
							for (int i=0;i<fields.length;i++) {
								try {
									String name = fields[i].getName();
									String value = props.getProperty(name);
									if (value!=null) {
										Class type = fields[i].getType();
										if (type==String.class) {
											System.out.println("[CentralDebugging]  setting "+name+" to string "+value);
											fields[i].set(null, value);
										} else {
											try {
												int N = Integer.parseInt(value);
												System.out.println("[CentralDebugging]  setting "+name+" to integer "+N);
												fields[i].set(null, new Integer(N));
											} catch (NumberFormatException x) {
												try {
													double D = Double.parseDouble(value);
													// In the double branch the message is printed after
													// set, so it only appears when the assignment
													// succeeded.
													fields[i].set(null, new Double(D));
													System.out.println("[CentralDebugging]  setting "+name+" to double "+D);
												} catch (NumberFormatException xx) {
													if (value.trim().equalsIgnoreCase("yes")) {
														System.out.println("[CentralDebugging]  setting "+name+" ON");
														fields[i].set(null, Boolean.TRUE);
													} else {
														System.out.println("[CentralDebugging]  setting "+name+" OFF");
														fields[i].set(null, Boolean.FALSE);
													}
												}
											}
										}
									}
								} catch (Exception e) {
									// do nothing...not a debug boolean to set...
								}
							}	
							// Runs after the reflective assignment so that the NL_ values just
							// loaded reach NodeLink and UdpTransport.
							applyDebugSettings();
						} 
						
					}
					
					// Happens once per thread, on the first pass that finds debug.txt. It must
					// follow property loading because ALL_LOGS and CHEAP_TIMING_TO_STDOUT decide
					// the log name and the stream chain.
					if (!redirectedStreams && debugTxtExists) {
						try {
							// redirect *AFTER* properties applied, *NOT* before
							redirectedStreams = true;
							DEBUGGING_ON = true;
							// With ALL_LOGS, each run gets a new name stamped with milliseconds.
							// Otherwise a fixed name is reused. The directory follows the same
							// precedence as debugTxtExistsGetFile. For optionalDir the log goes
							// into its parent directory.
							if (storeAllLogs) {
								if ((new File("debug.txt")).exists())
									logPath = "."+File.separator+"debug_"+whoami+"_"+System.currentTimeMillis()+".log";
								else if ((new File(".."+File.separator+".."+File.separator+"debug.txt")).exists())
									logPath = ".."+File.separator+".."+File.separator+"debug_"+whoami+"_"+System.currentTimeMillis()+".log";
								else if (optionalDir!=null && (new File(optionalDir,"debug.txt")).exists())
									logPath = optionalDir.getCanonicalPath()+File.separator+".."+File.separator+"debug_"+whoami+"_"+System.currentTimeMillis()+".log";
							} else {
								if ((new File("debug.txt")).exists())
									logPath = "."+File.separator+"debug_"+whoami;
								else if ((new File(".."+File.separator+".."+File.separator+"debug.txt")).exists())
									logPath = ".."+File.separator+".."+File.separator+"debug_"+whoami;
								else if (optionalDir!=null && (new File(optionalDir,"debug.txt")).exists())
									logPath = optionalDir.getCanonicalPath()+File.separator+".."+File.separator+"debug_"+whoami;
								// use the first numbered log path that can be written
								String newPath = logPath+".log";
								int count = 1;
								while (!canWrite(newPath) && count<100) {
									newPath = logPath+"_"+count+".log";
									count++;
								}
								if (count==100)
									newPath = logPath+"_"+System.currentTimeMillis()+".log"; // give up make a new date stamped file 
								logPath = newPath;
							}
							
							if (logPath!=null) { 
								if (!SILENT)
									System.out.println("CentralDebugging redirecting all output to "+new File(logPath).getAbsoluteFile().getCanonicalPath());
								PrintStream pout = new PrintStream(new BufferedOutputStream(new FileOutputStream(logPath)));
								// add a CheapTiming print stream in front of stdout if required
								if (cheapTiming && !CheapTimingPrintStream.usedForStdout && !(System.out instanceof CheapTimingPrintStream)) {
									CheapTimingPrintStream.usedForStdout = true;
									dp = new DualPrintstream(); 
									// Output continues to reach the original stdout as well as the
									// dated log file.
									dp.addThroughStream(new CheapTimingPrintStream(System.out));
									dp.addDateStream(pout);
								} else {
									dp = new DualPrintstream();
									dp.addThroughStream(System.out);
									dp.addDateStream(pout);									
								}
								// System.out / System.err redirection 									
								synchronized (PRINTSTREAM_LOCK) {
									// Older tagged streams are switched off before the new ones
									// are installed, so output now goes through the new pair.
									if (currentTaggedOutputStream!=null)
										currentTaggedOutputStream.setEnabled(false);
									if (currentTaggedErrorStream!=null)
										currentTaggedErrorStream.setEnabled(false);
									// Both System.out and System.err take separate outputs of the
									// same DualPrintstream, so they end up in the same log.
									currentTaggedOutputStream = new TaggedPrintStream(dp.addOutputStream());
									currentTaggedErrorStream = new TaggedPrintStream(dp.addOutputStream());
									System.setOut(currentTaggedOutputStream);
									System.setErr(currentTaggedErrorStream);
								}
							}
						} catch (Exception xx) {
							xx.printStackTrace();
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				try {
					// fin is null on passes that did not reload. The resulting exception is
					// swallowed, so closing here is harmless either way.
					fin.close();
				} catch (Throwable t) {}
				try {
					long T = 0;
					// Sleeps in 25 ms steps for up to 15000 ms, so checkNow is noticed within
					// about 25 ms, and die ends the thread at once.
					while (T<15000 && checkNow==false) { Thread.sleep(25); T+=25; if (die) return; }
				} catch (Exception e) {}
			}
		}
		/**
		 * Writes one newline and checks the resulting length. A length of 0, or any exception such
		 * as a locked or read-only file, means the path is not usable.
		 */
		private boolean canWrite(String newPath) {
			try {
				File targetFile = new File(newPath);
				FileOutputStream fout = new FileOutputStream(targetFile);
				fout.write(new String("\n").getBytes());
				fout.flush();
				fout.close();
				if (targetFile.length()==0)
					return false;
				else
					return true;
			} catch (Throwable t) {
				return false;
			}
		}
	}
	
	// Thread.getId is looked up by reflection
	public static String getThreadID(Thread thread) {
		try {
			Method method = thread.getClass().getMethod("getId");
			Object result = method.invoke(thread);
			return String.valueOf(result);
		} catch (Throwable t) {
			return "Unknown";
		}
	}
	
}
