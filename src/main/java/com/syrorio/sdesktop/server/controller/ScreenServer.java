/*
 * Serves one remote-desktop viewer: the thread reads control messages from the peer, captures the
 * screen through a ScreenChunkGrabber and writes changed regions back as chunk packets. run()
 * spins up the grabber, waits for initMK2_SendScreens to supply the streams, sends the screen size
 * and then feeds each peer message to handleMessage, while ContinuousScreenSend replays the last
 * grab request whenever continuous mode is on. A grab request becomes a GrabSpec that is passed,
 * with this object as the ScreenChunkProcessor, to the grabber's processChanges. The callback
 * methods below detect dragged content, encode chunks with a hash cache and palette, changed-only
 * or raw encodings, and collect packets in a shared ScreenDataBatch. endProcessingPixels writes
 * that batch, sends the end marker with the pointer and sleeps to pace the next grab.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.tcp.Base64;
import com.syrorio.sdesktop.Util;
import com.syrorio.sdesktop.client.gui.ScreenDimension;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.shelp.util.FnvHash2D;
import com.syrorio.shelp.util.MousePositionUtil;
import com.syrorio.shelp.util.ProcessCache;
import com.syrorio.shelp.util.ScreenDataDump;
import com.syrorio.thp.LevelGzipOutputStream;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.LogicalArrayUtil;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

import utils.progtools.MemoryCache;
import com.syrorio.nodelink.utils.OpenByteArrayOutputStream;
import utils.string.StringToAscii;
import utils.swing.png.PngEncoder;
import utils.vnc.VNC;

/**
 * Runs as its own thread for reading peer messages, and is also the chunk processor the grabber
 * calls back and the input tracker that delegates to another tracker.
 */
public class ScreenServer
	extends Thread
	implements	MSG, GC, ServerPart, ScreenChunkProcessor, HumanInputTracker
	{
	private static final boolean AIM_66_PERCENT_CPU = true;
	
	/**
	 * One hasher serves both the drag translation search and the chunk cache keys.
	 */
	FnvHash2D myfnv = new FnvHash2D();
	
	/**
	 * Guards writes to grab_override and sendAsPngs. While grab_override is non-null, each
	 * SCREEN_GRAB uses its fields instead of the request's, and the continuous thread prefers it
	 * over the last peer request.
	 */
	Object grab_LOCK = new Object();
	Message grab_override = null;

	/**
	 * Turned on by an area request (196630); forces full-colour PNG chunk messages in place of the
	 * packet encodings.
	 */
	boolean sendAsPngs = false;

	Util util = new Util();

	MessageReader min;
	MessageWriter mout;

	SDesktopServerController controller;
	SDesktopServerInstance instance;
	
	ScreenChunkGrabber grabber;

	private static final boolean SLEEP_AFTER_GRAB = true;
	private static boolean FORCE_MIN_SLEEP_AFTER_GRAB	= true;
	private static boolean BATCH_UP_SCREEN_DATAS = true;

	/**
	 * Output buffer for one chunk's encoded bytes, reused across chunks and only ever grown;
	 * chunkN is how many leading bytes of it are valid.
	 */
	byte[] chunkrgbs = new byte[ 0 ];
	int chunkN = 0;
	/**
	 * Palette scratch for colour RLE: color[i] holds a packed 24-bit colour and count[i] its pixel
	 * count. count[i] == 0 marks the end of the used entries, so only count[0] needs resetting per
	 * chunk.
	 */
	int[] color = new int[128];
	int[] count = new int[128];
	/**
	 * Packed colour of each pixel in scan order for the palette pass; 16^4 = 65536 entries, enough
	 * for a chunk of up to 256x256 pixels.
	 */
	int[] tempChunk = new int[16*16*16*16];
	int tempChunkCount = 0;
	int colorsFound = 0;
	/**
	 * Colour-to-index map for the 17 to 127 colour RLE path, refilled for each chunk.
	 */
	HashMap palette = new HashMap( 128 );


	/**
	 * Toggled by the Boolean control message in handleMessage and polled by ContinuousScreenSend.
	 */
	boolean continuousSend = false;
	boolean die = false;

	/**
	 * Pointer position supplied from outside and copied into every GrabSpec.
	 */
	Point last_pos;
	boolean useHardwareAcceleratedScreenGrabs = true;
	
	/**
	 * run() sees the flag only after its current min.read() returns, and ContinuousScreenSend only
	 * after its current iteration; the grabber gets its own flag.
	 */
	public void die()
		{
		die = true;
		if (grabber != null){ grabber.die = true; }
		}
	
	/**
	 * Takes effect on the next GrabSpec built; a grab already in progress keeps the value it was
	 * built with.
	 */
	public void setUseHardwareAcceleratedScreenGrab( boolean b ) 
		{
	 	if (b){
	 		System.out.println("[ScreenServer] Asked to use hardware acceleration for screen updates where possible");
	 		}
	 	else{
	 		System.out.println("[ScreenServer] Asked to NOT use hardware acceleration for screen updates where possible");
	 		}
	 	if (useHardwareAcceleratedScreenGrabs != b){
			useHardwareAcceleratedScreenGrabs = b;
			}
		}
	
	VNC vncConnection;

	/**
	 * Only stores the connection. From then on sendScreenSize takes the size from the VNC pixel
	 * format, while the grabber switches source only in loginCaptureViaVNC.
	 */
	public void initCaptureViaVNC( VNC vncConnection )
		throws Exception
		{
		this.vncConnection = vncConnection;
		}

	/**
	 * The grabber is used without a null check, so this needs run() to have spun it up. Zeroing
	 * lastScreenSizeSent lets the next sendScreenSize pass its one-per-second limit.
	 */
	public void loginCaptureViaVNC( String[] credentials )
		throws Exception
		{
		vncConnection.login( credentials );
		lastScreenSizeSent = 0; // flag to send screen size on next chunk send
    	grabber.enableCaptureViaVNC( vncConnection );
		}
	
	/**
	 * Like loginCaptureViaVNC, this needs a spun-up grabber. It also resets the size rate limit so
	 * the local screen size is reported again.
	 */
	public void disableCaptureViaVNC()
		{
		this.vncConnection = null;
		lastScreenSizeSent = 0; // flag to send screen size on next chunk send
		grabber.disableCaptureViaVNC();
		}
	
	public void setLastMousePosition( Point p )
		{
		last_pos = p;
		}

	/**
	 * Drives both the drag translation check in processEntireScreen and low-quality grabs in
	 * handleMessage.
	 */
	boolean mouseDragging = false;
	public void setMouseDragging( boolean b )
		{
		mouseDragging = b;
		}

	public void log( String s )
		{ System.out.println( s ); }

	/**
	 * Passing null returns to the peer's own grab requests; the 196614 message also clears it.
	 */
	public void setOverridingGrabMessage( Message m )
		{
		synchronized( grab_LOCK ) { grab_override = m; }
		}
		
	public void setSendScreenAsPngs( boolean b )
		{
		synchronized( grab_LOCK ) { sendAsPngs = b; }
		}

	/**
	 * Only names the thread. initMK1 starts it and initMK2 supplies the streams; run() polls
	 * initedSoRun, so it tolerates initMK2 arriving later.
	 */
	public ScreenServer()
		{
		super( "ScreenServerThread" );
		initedSoRun = false;
		}

	public void initMK1_ScreenGrabber()
		{
		System.out.println( "[ScreenServer] InitMK1 ScreenGrabber" );
		start();
		}

	boolean initedSoRun = false;
	HumanInputTracker inputTracker;

	/**
	 * Wraps the peer streams, starts the continuous-send thread, then sets initedSoRun, which
	 * releases run() from its wait. After this, mout is written from both threads.
	 */
	public void initMK2_SendScreens(
		SDesktopServerInstance instance,
		SDesktopServerController controller,
		InputStream in_weak,
		OutputStream out_weak
		)
		{
		System.out.println( "[ScreenServer] InitMK2 ScreenGrabber" );
		this.controller = controller;
		this.instance = instance;
		this.min = new MessageReader( in_weak );
		this.mout = new MessageWriter( out_weak );

		this.continuous_screen_send = new ContinuousScreenSend( this );
		continuous_screen_send.start();

		initedSoRun = true;
		}
	
	public void setHumanInputTracker( HumanInputTracker info )
		{
		inputTracker = info;
		}
	
	/**
	 * Delegates to the tracker set through setHumanInputTracker, or returns 0 when none is set.
	 */
	public long mostRecentAffectiveInput()
		{
		if (inputTracker != null)
			{
			return inputTracker.mostRecentAffectiveInput();
			}
		return 0;
		}
	
	/**
	 * Shuts the grabber down, ignoring any failure, then drops the working buffers. Afterwards the
	 * coordinate helpers fall back to their identity results, so this belongs after grabbing has
	 * stopped.
	 */
	public void cleanUp( boolean lastConnectionAlive )
		{
		try
			{
			grabber.cleanUpForShutdown();
			}
		catch( Throwable x ){}
		grabber = null;
		util = null;
		color = null;
		count = null;
		tempChunk = null;
		palette = null;
		}

	/**
	 * Thread body. It builds and warms up the grabber under SCREEN_GRAB_STATIC_LOCK, waits for
	 * initMK2_SendScreens, announces the screen size, then handles peer messages until die is set
	 * or the stream fails.
	 */
	public void run()
		{
		Message m = null;
		try
			{
			try
				{
				// If construction throws AWTException, grabber stays null and the method still
				// goes on to wait and read messages.
				ScreenChunkGrabber tmp = new ScreenChunkGrabber( this );
				
				// spinUp takes the same lock again, which Java monitors allow. The grabber is
				// published to the field only after its warm-up grab has finished.
				synchronized( SCREEN_GRAB_STATIC_LOCK )
					{
					System.out.println( "[ScreenServer] Spinning up grabber now" );
					spinUp( tmp );

					System.out.println( "[ScreenServer] Spun up" );

					grabber = tmp;
					}
				}
			catch( AWTException e )
				{
				e.printStackTrace();
				}
			
			// Polls every 20 ms for initMK2_SendScreens. After 10 minutes (600000 ms) it returns
			// without calling instance.died().
			long tInited = System.currentTimeMillis();
			while (true)
				{
				if (initedSoRun)
					{
					break;
					}
				else
					{
					try {  Thread.sleep( 20 ); } catch( Exception e ) {}
					if (System.currentTimeMillis()-tInited>10*60*1000)
						{
						System.out.println( "[ScreenServer] not spun up after 10 minutes, exiting..." );
						return;
						}
					}
				}

			instance.captureViaVNC();
			// The first call passes the one-per-second check because lastScreenSizeSent is still 0
			// unless a send already happened.
			sendScreenSize();
			// die is checked only between messages, so a blocked read returns only when a message
			// arrives or the stream fails.
			while( !die )
				{
				m = min.read();
				handleMessage( m );
				}
			}
		catch( IOException e )
			{
			// A stream failure is the usual way the connection ends; a full trace is printed only
			// when the debug flag asks for one.
			if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL)
				{
				System.out.println( "(Screen Server) LAST MESSAGE:"+m );
				e.printStackTrace();
				}
			else
				{
				System.out.println( e );
				}
			
			log( "Connection terminated" );
			}
		catch( Throwable e )
			{
			log( "An unclassified error occurred in ScreenServer: "+Debugger.getStackTrace(e) );
			System.out.println( "(Screen Server) LAST MESSAGE:"+m );
			e.printStackTrace();
			}
		// Reached after a stream failure, any other Throwable or die; the ten-minute timeout above
		// returns before it.
		instance.died();
		}
	
	/**
	 * Before the grabber exists, or after cleanUp, these helpers fall back to {0,0}, "valid" and
	 * identity translations.
	 */
	public int[] getValidCoord()
		{
		if (grabber == null){ return new int[ 2 ]; }
		return grabber.getValidCoord();
		}
	
	public boolean isCoordValid( int x, int y )
		{
		if (grabber == null){ return true; }
		return grabber.isCoordValid( x, y );
		}
	
	public int translateX( int x )
		{
		if (grabber == null){ return x; }
		return grabber.translateX( x );
		}
	
	public int translateY( int y )
		{
		if (grabber == null){ return y; }
		return grabber.translateY( y );
		}
	
	public int translateReverseX( int x )
		{
		if (grabber == null){ return x; }
		return grabber.translateReverseX( x );
		}
	
	public int translateReverseY( int y )
		{
		if (grabber == null){ return y; }
		return grabber.translateReverseY( y );
		}
	
	public Dimension getScreenSize()
		{
		if (grabber != null)
			{
			return grabber.getScreenSize();
			}
		return Toolkit.getDefaultToolkit().getScreenSize();
		}
	
	/**
	 * Runs one full-screen grab whose chunks go to an EmptyChunkProcessor rather than to this
	 * server, so none of this class's callbacks run for it, then calls clearScreen on the new
	 * grabber. Failures are only printed.
	 */
	private void spinUp( ScreenChunkGrabber grabber )
		{
		try
			{
			synchronized( SCREEN_GRAB_STATIC_LOCK )
				{
				// initiate a dummy grab
				Dimension size = grabber.getScreenSize();
				// Same argument order as the GrabSpec in handleMessage: the full-screen rectangle,
				// enc 3, fil 51, comp 101, colour depth 256, delay 0, pointer, hardware flag, and
				// not low quality.
				GrabSpec spec = new GrabSpec(
					0,
					0,
					size.width,
					size.height,
					3,
					50+1,
					50+51,
					256,
					0,
					last_pos,
					useHardwareAcceleratedScreenGrabs,
					false	// not in mouse op
					);
				grabber.processChanges( spec, new EmptyChunkProcessor() );
				grabber.clearScreen();
				}
			}	// end try
		catch( Throwable tt )
			{
			tt.printStackTrace();
			}
		}

	/**
	 * Time of the last size check that passed the rate limit, not of the last SCREEN_SIZE actually
	 * written; 0 forces the next call through.
	 */
	long lastScreenSizeSent = 0;
	int lastScreenSizeW = 0;
	int lastScreenSizeH = 0;
	
	/**
	 * Values last reported in SCREEN_SIZE, compared on each call so the message goes out only on a
	 * change.
	 */
	int lastScreenCount = 1;
	int lastRequestedScreen = 0;
	Rectangle lastRequestedArea;
	
	ContinuousScreenSend continuous_screen_send;
	Message last_grab_message;
	
	public int getLastScreenWidth()
		{
		return lastScreenSizeW;
		}

	public int getLastScreenHeight(){ return lastScreenSizeH; }

	private int requestedScreen = 0;
	
	/**
	 * Called before every grab through beginProcessingPixels, so screen changes are noticed at
	 * most once a second. A change arriving inside a suppressed second waits for a later call.
	 */
	public void sendScreenSize() throws IOException
		{
		// only allow 1/sec
		if (System.currentTimeMillis() - lastScreenSizeSent > 1000)
			{
			lastScreenSizeSent = System.currentTimeMillis();

			Dimension screen_size = null;
			
			int screenCount = 1;
			
			ScreenDimension[] dimensions = null;
			
			// A VNC source is reported as one screen sized from its pixel format. dimensions stays
			// null, so the single full-size rectangle is sent at the end.
			if (vncConnection != null)
				{
				screenCount = 1;
				screen_size = new Dimension(
					vncConnection.getCurrentPixelFormat().getScreenWidth(),
					vncConnection.getCurrentPixelFormat().getScreenHeight()
					);
				}
			else
				{
				if (grabber != null)
					{
					screen_size = grabber.getScreenSize();
					dimensions = ScreenDimension.detectScreenDimensions();
					screenCount = dimensions.length;
					}
				// No grabber, or -1 in either dimension, falls back to the toolkit's screen size.
				// screenCount is kept at least 1.
				if (screen_size == null || screen_size.width == -1 || screen_size.height == -1)
					{
					screen_size = Toolkit.getDefaultToolkit().getScreenSize();
					}
				if (screenCount < 1)
					{
					screenCount = 1;
					}
				}
			
			// requestedArea is compared by reference, so any new Rectangle from an area request
			// counts as a change, even when its bounds match the previous one.
			if (screen_size.width != lastScreenSizeW
					|| screen_size.height != lastScreenSizeH
					|| screenCount != lastScreenCount
					|| requestedScreen != lastRequestedScreen
					|| requestedArea != lastRequestedArea
					)
				{
				if (screen_size.width == -1 || screen_size.height == -1)
					{
					System.out.println("[ScreenServer] Error: Screen size detected as "+screen_size.width+","+screen_size.height);
					}
				// Layout: origin x, y, width and height (the requested area if one is set,
				// otherwise 0, 0 and the full size), then the screen count. After that comes one
				// x, y, width, height per detected screen, or a single full-size rectangle when
				// there is no per-screen list.
				Message m = new Message( SCREEN_SIZE );
				
				if (requestedArea == null)
					{
					m.append( 0 );
					m.append( 0 );
					m.append( screen_size.width );
					m.append( screen_size.height );
					m.append( screenCount );
					}
				else
					{
					m.append( requestedArea.x );
					m.append( requestedArea.y );
					m.append( requestedArea.width );
					m.append( requestedArea.height );
					m.append( screenCount );
					}
				
			 	// send screen area information
				if (dimensions != null)
					{
					for( int i=0; i<screenCount; i++ )
						{
						m.append( dimensions[i].getX() );
						m.append( dimensions[i].getY() );
						m.append( dimensions[i].getWidth() );
						m.append( dimensions[i].getHeight() );
						}
					}
				else
					{
					m.append( 0 );
					m.append( 0 );
					m.append( screen_size.width );
					m.append( screen_size.height );
					}
				
				// The last-sent values are updated only after the write succeeds, so a failed
				// write leaves a later call free to report the same change.
				mout.write( m );
				lastScreenSizeW = screen_size.width;
				lastScreenSizeH = screen_size.height;
				lastScreenCount = screenCount;
				lastRequestedScreen = requestedScreen;
				lastRequestedArea = requestedArea;
				}
			}
		}
	
	/**
	 * Re-issues grab requests while continuous mode is on. It does not sleep between grabs in that
	 * mode, so each iteration lasts as long as handleMessage takes.
	 */
	static class ContinuousScreenSend extends Thread
		{
		final ScreenServer server;
		ContinuousScreenSend( ScreenServer server )
			{
			this.server = server;
			}
		public void run()
			{
			while( !server.die )
				{
				if (CentralDebugging.SCR_SEND_THREAD_VERBOSE)
					{
					System.out.println( "ContinuousSendThread: loop begin" );
					}
				// When continuous mode is off, the flag is polled every 250 ms.
				if (server.continuousSend)
					{
					if (CentralDebugging.SCR_SEND_THREAD_VERBOSE)
						{
						System.out.println( "ContinuousSendThread: continuousSend is ON" );
						}
					try
						{
						Message toUse = null;
						
						// An override set through setOverridingGrabMessage takes priority over the
						// peer's last 196609 request.
						if (server.grab_override != null)
							{
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE)
								{
								System.out.println( "ContinuousSendThread: sending grab message based on override" );
								}
							toUse = server.grab_override;
							}
						else if (server.last_grab_message != null)
							{
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE)
								{
								System.out.println( "ContinuousSendThread: sending grab message based on last grab request" );
								}
							toUse = server.last_grab_message;

							// The grab message is rebuilt as a SCREEN_GRAB request carrying the same
							// fields.
							Message tmp = new Message( SCREEN_GRAB );
							tmp.appendAll( server.last_grab_message );
							server.handleMessage( tmp );
							}
						
						if (toUse != null)
							{
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE)
								{
								System.out.println( "ContinuousSendThread: requesting full grab" );
								}
							// The copied fields are wrapped as SCREEN_GRAB so handleMessage takes
							// its grab branch; that branch may still swap in grab_override.
							Message tmp = new Message( SCREEN_GRAB );
							tmp.appendAll( toUse );
							server.handleMessage( tmp );
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE)
								{
								System.out.println( "ContinuousSendThread: completed grab message processing" );
								}
							}
						else
							{
							if (CentralDebugging.SCR_SEND_THREAD_VERBOSE)
								{
								System.out.println( "ContinuousSendThread: no grab message to use" );
								}
							}
						}
					catch( Throwable e )
						{
						// Any failure is printed with the last reported screen size, and the loop
						// pauses 40 ms before trying again, so continuous sending keeps running.
						System.out.println(
							"ERROR IN CONTINUOUS SCREEN SEND! ("
							+server.lastScreenSizeW+","+server.lastScreenSizeH+")"
							);
						e.printStackTrace();
						try
							{
							Thread.sleep( 40 );
							}
						catch( Throwable ex ){}
						}
					}
				else
					{
					if (CentralDebugging.SCR_SEND_THREAD_VERBOSE)
						{
						System.out.println( "ContinuousSendThread: continuousSend is OFF" );
						}
					try {  Thread.sleep( 250 ); } catch( Exception e ) {}
					}
				}
			System.out.println( "Continuous screen send thread stopping (die set to true)" );
			}
		}
	
	long LAST_GRAB = 0;
	/**
	 * Delay requested by the peer, or ADAPTIVE_DELAY when adaptive delay is on. It is copied into
	 * each GrabSpec and sizes the pause at the end of endProcessingPixels.
	 */
	long SUGGESTED_DELAY = 40;
	/**
	 * Starts at 40 and is scaled by handleLagEcho; it is reset to 40 on each grab when adaptive
	 * delay is off.
	 */
	long ADAPTIVE_DELAY = 40;
	long previousLag;
	long recentStart;
	
	/**
	 * Dispatches on the message type: numeric codes for the control messages and the MSG/GC
	 * constants for grabs. It is called from run() for peer messages and from ContinuousScreenSend
	 * for replayed grabs, and only the grab itself is serialised, by SCREEN_GRAB_STATIC_LOCK.
	 */
	public void handleMessage( Message m )
		throws IOException
		{
		int type = m.getType();
		
		if( type == 196624 )
			{
			// The first field must be a Boolean. On enables re-grabbing, calls
			// FTPUtil.SLOW_DOWN_FOREVER and asks the instance for low latency; off calls
			// SPEED_UP_FOREVER and clears the low-latency request.
			continuousSend = ((Boolean)m.get( 0 )).booleanValue();
			if (continuousSend)
				{
				FTPUtil.SLOW_DOWN_FOREVER();
				// switch to low-latency esque mode:
					instance.setLowLatencyRequired( true );
				}
			else
				{
				FTPUtil.SPEED_UP_FOREVER();
				instance.setLowLatencyRequired( false );
				}
			}
		else if( type == 196627 )
			{
			// This is only a flag. The clear happens on the next grab request (196609) or, in PNG
			// mode, on the next grab (SCREEN_GRAB).
			clearScreenRequested = true;
			}
		else if( type == 196614 )
			{
			// Clears the grabber state and any override straight away, then echoes the message
			// back unchanged.
			grabber.clearScreen();
			grab_override = null;
			mout.write( m );
			}
		else if( type == 196615 )
			{
			// Sent back to the peer unchanged.
			mout.write( m );
			}
		else if( type == 196632 )
			{
			handleLagEcho( m );
			}
		else if( type == 196630 )
			{
			// Four ints give an area in screen coordinates, while an empty message returns to the
			// whole screen. Either way PNG mode is switched on and a clear is requested for the
			// next grab.
			if (m.length() > 0)
				{
				int x = m.getAsInt( 0 );
				int y = m.getAsInt( 1 );
				int width = m.getAsInt( 2 );
				int height = m.getAsInt( 3 );
				requestedArea = new Rectangle( x, y, width, height );
				}
			else
				{
				requestedArea = null;
				}
			// May be suppressed by the one-per-second limit; the new area is then reported by a
			// later call from beginProcessingPixels.
			sendScreenSize();
			setSendScreenAsPngs( true );
			clearScreenRequested = true;
			}
		else if( type == 196609 )
			{
			// This branch does not grab. Storing the request is what lets ContinuousScreenSend
			// replay it; a pending clear is applied now, and the matching chunk-cache clear is
			// left to immediatelyBeforeGrab.
			last_grab_message = m;
			
			if (clearScreenRequested)
				{
				clearScreenRequested = false;
				grabber.clearScreen();
				clearCacheRequested = true;
				}
			}
		else if( type == SCREEN_GRAB )
			{
			// In PNG mode a pending clear is also applied here, not only on 196609.
			if (sendAsPngs && clearScreenRequested)
				{
				clearScreenRequested = false;
				grabber.clearScreen();
				}
			
			lagBeginScreen();
			
			if (CentralDebugging.MSG_VERBOSE)
				{
				System.out.println( "SCREEN_GRAB "+m );
				}
			
			int x;
			int y;
			int w;
			int h;
			int enc;
			int fil;
			int comp;
			int coldepth;

			try
				{
				// The override replaces m entirely, so all grab fields below come from it.
				if (grab_override != null)
					{
					synchronized( grab_LOCK ) { m = grab_override; }
					}
				
				// Three packed ints. The first holds x in its high 16 bits and y in its low 16,
				// and the second holds w and h the same way. The third holds, from the top: enc (3
				// bits), fil-50 (2), comp-100 (3), scale-150 (2), colour depth (8 bits, 0-255) and
				// delay (14 bits, 0-16383). Example: (3<<29)|(1<<27)|(1<<24)|(255<<14)|40 gives
				// enc 3, fil 51, comp 101, coldepth 255 and delay 40.
				if( CentralDebugging.SCR_USE_MINIMAL_ENCODING )
					{
					int tmp = (Integer)m.get( 0 );
					x = 0xffff & (tmp >>> 16);
					y = 0xffff &       tmp;

					tmp = (Integer)m.get( 1 );
					w = 0xffff & (tmp >>> 16);
					h = 0xffff & 	  tmp;

					tmp = (Integer)m.get( 2 );
					enc =							 tmp >>> 29;
					fil =		50 + (((tmp & 0x1fffffff) >>> 27));
					comp =	100 + (((tmp & 0x07ffffff) >>> 24));
					int scal = 150 + (((tmp & 0x00ffffff) >>> 22));
					coldepth =		(tmp & 0x003fffff) >>> 14;
					SUGGESTED_DELAY = (tmp & 0x00003fff);
					}
				else
					{
					// Plain form: ints x, y, w, h, enc, fil, comp and scale, then an optional
					// ninth field for colour depth (default 256) and an optional tenth for delay,
					// which may be any Number.
					x = (Integer)m.get( 0 );
					y = (Integer)m.get( 1 );
					w = (Integer)m.get( 2 );
					h = (Integer)m.get( 3 );
					enc = (Integer)m.get( 4 );
					fil = (Integer)m.get( 5 );
					comp = (Integer)m.get( 6 );
					int scal = (Integer)m.get( 7 );
					
					coldepth = 256;
					if (m.length() > 8)
						{
						coldepth = (Integer)m.get( 8 );
						}
					
					if (m.length() > 9)
						{
						SUGGESTED_DELAY = ((Number)m.get( 9 )).intValue();
						}
					}
					
				// Every grab handled here selects the clamped pacing formula in
				// endProcessingPixels.
				FORCE_MIN_SLEEP_AFTER_GRAB = true;

				if (CentralDebugging.SCR_ADAPTIVE_DELAY)
					{
					SUGGESTED_DELAY = ADAPTIVE_DELAY;
					}
				else
					{
					ADAPTIVE_DELAY = 40;
					}
				
				// While the mouse is dragging, and the flag allows it, the grab is marked low
				// quality.
				boolean lowQuality = false;
				if (CentralDebugging.LOW_COLDEPTH_ON_DRAG && mouseDragging)
					{
					lowQuality = true;
					}
				
				GrabSpec spec = new GrabSpec(
					x, y, w, h,
					enc, fil, comp, coldepth, SUGGESTED_DELAY,
					last_pos, useHardwareAcceleratedScreenGrabs, lowQuality );

				// Static lock shared by all ScreenServer objects and by spinUp, so only one grab
				// runs in the process at a time.
				synchronized( SCREEN_GRAB_STATIC_LOCK )
					{
					grabber.processChanges( spec, this );
					}
				}
			catch( ArrayIndexOutOfBoundsException e )
				{
				// A short message, or any index overflow inside processChanges, prints a trace. A
				// wrongly typed field logs a line instead. Either way handleMessage returns
				// normally and the connection stays up.
				e.printStackTrace();
				}
			catch( ClassCastException e )
				{
				log( "bad screen grab message "+m );
				}
			}
		else
			{
			log( "unrecognised screen server message "+m );
			}
		}
	
	LinkedList lags = new LinkedList();
	
	/**
	 * Compares this echo's lag with the previous one. Rising lag multiplies ADAPTIVE_DELAY by
	 * 1.111111111; falling or equal lag multiplies it by 0.9. Starting from 40, a rise gives 44
	 * (44.44 truncated), and a fall after that gives 39 (39.6 truncated).
	 */
	private void handleLagEcho( Message m )
		{
		if (!CentralDebugging.SCR_ADAPTIVE_DELAY){ return; }
		
		long sentAt = (Long)m.get( 0 );
		long lag = System.currentTimeMillis() - sentAt;
		
		if (lag > previousLag)
			{
			ADAPTIVE_DELAY = (long) (1.111111111 * ADAPTIVE_DELAY);
			}
		else
			{
			ADAPTIVE_DELAY *= 0.9;
			}

		previousLag = lag;
		
		// At most the ten most recent lags are kept; the oldest is dropped first.
		lags.add( new Long( lag ));
		if (lags.size() > 10)
			{
			lags.removeFirst();
			long tot = 0;
			for( int i=0; i<lags.size(); i++ )
				{
				long tmp = (Long)lags.get( i );
				tot += tmp;
				}
			}
		}
	
	/**
	 * Start time of the grab now beginning; lagScreenSent sends it once that grab's batch has been
	 * written.
	 */
	private void lagBeginScreen()
		{
		if (!CentralDebugging.SCR_ADAPTIVE_DELAY){ return; }
		
		recentStart = System.currentTimeMillis();
		}
	
	/**
	 * Writes the grab start time as a 196632 message. handleMessage routes incoming 196632
	 * messages to handleLagEcho, which reads their first field as a Long.
	 */
	private void lagScreenSent() throws IOException
		{
		if (!CentralDebugging.SCR_ADAPTIVE_DELAY){ return; }
		
		Message m = new Message( 196632 );
		m.append( recentStart );
		mout.write( m );
		}

	static Object SCREEN_GRAB_STATIC_LOCK = new Object();
	
	/**
	 * Checks for a size change before any chunk of this grab is written. Without batching,
	 * SCREEN_PACKETS_START goes out now; with batching, endProcessingPixels sends it only if the
	 * batch has content. The flag is refreshed after that test, so the test uses the value left by
	 * the previous call.
	 */
	public void beginProcessingPixels( GrabSpec spec ) throws IOException
		{
		// if screen size has changed, send new size
		sendScreenSize();
		if( !BATCH_UP_SCREEN_DATAS )
			{
			Message msg_packets_start = new Message( SCREEN_PACKETS_START );
			mout.write( msg_packets_start );
			}
		BATCH_UP_SCREEN_DATAS = !CentralDebugging.SCR_NO_BATCH_SCREEN_PACKETS;
		}
	
	/**
	 * Set once processEntireScreen sends a translate in this grab; processPixels then never paints
	 * chunks immediately.
	 */
	boolean haveIssuedTranslate = false;
	/**
	 * Gives one more translation check on the first pointer move after a drag ends.
	 */
	boolean wasDraggingOnLastGrab = false;
	/**
	 * Pointer at the previous and at the current grab. mouseCur is sampled in
	 * immediatelyBeforeGrab, and processEntireScreen moves it into mousePrev.
	 */
	Point mousePrev;
	Point mouseCur;
	long screenGrabDebugID;
	int screenDumpN;
	/**
	 * Rows found to have moved, each stored as {start x, y, width} in filter coordinates; cleared
	 * before each translate.
	 */
	ArrayList translateScanlines = new ArrayList();
	/**
	 * Largest |xoff| or |yoff| seen while dragging; printed whenever it grows.
	 */
	int maxTranslateDelta = 0;
	/**
	 * Created on the first cache check, from ProcessCache.getEquivalentCacheCustomerSide().
	 */
	MemoryCache chunkCache;
	
	/**
	 * Applies a deferred cache clear, telling the peer with SCREEN_CACHE_CLEARED before emptying
	 * the cache. It then starts a new debug dump id and samples the pointer that
	 * processEntireScreen compares with the previous sample. Until the cache exists,
	 * clearCacheRequested stays set.
	 */
	public void immediatelyBeforeGrab( MousePositionUtil mouseUtil )
		{
		if (CentralDebugging.CACHE_ALL_CHUNKS && chunkCache != null && clearCacheRequested)
			{
			try
				{
				mout.write( new Message( SCREEN_CACHE_CLEARED ));
				chunkCache.clear();
				}
			catch( Exception x ){ x.printStackTrace(); }
			clearCacheRequested = false;
			}
		screenGrabDebugID = System.currentTimeMillis();
		screenDumpN = 0;
		if (grabber != null)
			{
			mouseCur = grabber.getPointer();
			}
		else
			{
			mouseCur = null;
			}
		}
	
	/**
	 * Looks for content dragged with the pointer; when found, it sends SCREEN_TRANSLATE and
	 * applies the same shift to filter. It anchors on an edge left of the old pointer and hashes a
	 * 32x64 block there in filter. It then searches a 24x24 window of offsets near the new pointer
	 * in screen and checks rows to find which moved, handling at most one translate per grab.
	 */
	public void processEntireScreen( NonNativeLogicalArray filter, ScreenUtil screen, Rectangle valid, Dimension ssize )
		throws IOException
		{
	 	if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS)
			{
			ScreenDataDump.dumpToPng(
				"screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-beforeprocessing.png",
				filter,
				0, 0,
				filter.getWidth(),
				filter.getHeight()
				); 
			}
		
		haveIssuedTranslate = false;
		// Without a pointer sample there is no check; the first sample only seeds mousePrev.
		if (mouseCur == null){ return; }
		if (mousePrev == null)
			{
			mousePrev = mouseCur; // reinit
			return;
			}
		
		Point mouseWas = new Point( mousePrev );
		Point mouseNow = new Point( mouseCur );
		
		// mousePrev is updated before the drag test, so each check compares consecutive grabs
		// only.
		mousePrev = mouseCur; // reinit
		if (mouseWas.x == mouseNow.x && mouseWas.y == mouseNow.y)
			{
			return; // no move
			}
		
			{
			if (mouseDragging)
				{
				wasDraggingOnLastGrab = true;
				}
			
			if (mouseDragging || wasDraggingOnLastGrab || CentralDebugging.DETECT_DRAGS_ALWAYS)
				{
				if (wasDraggingOnLastGrab)
					{
					wasDraggingOnLastGrab = false;
					}
				
				if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
				System.out.println(
					"[ScreenServer] translation check "
					+mouseWas
					+" -> "
					+mouseNow
					);
				}
				
				// Either pointer position off the screen ends the check; the test still accepts x
				// == width and y == height.
				if (mouseWas.x < 0 || mouseWas.y < 0
					|| mouseWas.x > ssize.width || mouseWas.y > ssize.height)
					{
					if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
					System.out.println(
						"[ScreenServer] old mouse coords are invalid"
						);
					}
					return;
					}
				if (mouseNow.x < 0 || mouseNow.y < 0
					|| mouseNow.x > ssize.width || mouseNow.y > ssize.height)
					{
					if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
					System.out.println(
						"[ScreenServer] new mouse coords are invalid"
						);
					}
					return;
					}
				
				// assume little offset
				int deltaX = 999999;
				int deltaY = 999999;
				
				// Samples every 5th row in the 50 rows below the old pointer (10 samples), then
				// walks columns leftwards until any sample differs. The pointer column matches
				// itself, so deltaX is at least one column left. For example, a difference 7
				// columns left at the third sample gives deltaX -7 and deltaY 10. Reading past the
				// array ends the check.
				final int scan_height = 50;
				final int scan_gran = 5;
				int[] vals = new int[ scan_height / scan_gran ];
				try
					{
					int n = 0;
					for( int y=mouseWas.y; y<mouseWas.y+scan_height; y+=scan_gran )
						{
						vals[ n++ ] = filter.getXY( mouseWas.x, y );
						}
					for( int x=mouseWas.x; x>=0; x-- )
						{
						n = 0;
						for( int y=mouseWas.y; y<mouseWas.y+scan_height; y+=scan_gran )
							{
							if (vals[ n++ ] != filter.getXY( x, y ))
								{
								deltaX = x-mouseWas.x;
								deltaY = y-mouseWas.y;
								x = -1; // break outer loop
								break;
								}
							}
						}
					}
				catch( ArrayIndexOutOfBoundsException x )
					{
					return;
					}
				
				if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
				System.out.println(
					"[ScreenServer] translation check starting at "
					+deltaX+","+deltaY
					);
				}
				
				// No differing column before x = 0 leaves nothing to anchor on.
				if (deltaX == 999999 || deltaY == 999999){ return; } // not found
				
				// size of the hashed area
				int hashW = 32;
				// The 32x64 block is hashed on both sides, and spaceW x spaceH gives 24x24 trial
				// offsets, from -12 to +11 on each axis.
				int hashH = 64;
				
				// search area around the expected destination
				int spaceW = 24;
				int spaceH = 24;
				int spaceW2 = spaceW/2;
				int spaceH2 = spaceH/2;

				// candidate offsets, tried in turn
				int[] deltaXs = new int[]{ deltaX-3,    deltaX-hashW+3    };
				int[] deltaYs = new int[]{ deltaY-3,  deltaY-3  };
				
				// Two anchors are tried in turn: one 3 pixels left of and above the edge, and one
				// whose 32-wide block ends just right of the edge. With deltaX -7 and deltaY 10
				// these are (-10,7) and (-36,7).
				for( int S=0; S<deltaXs.length; S++ )
					{
					deltaX = deltaXs[ S ];
					deltaY = deltaYs[ S ];
					
					int fromX = mouseWas.x+deltaX;
					int fromY = mouseWas.y+deltaY;
					
					// clamp the hash origin to the screen
					if (fromX < 0)
						{
						// The delta moves with the origin so toX and toY stay aligned; for
						// example, fromX -5 becomes 0 and deltaX rises by 5.
						deltaX -= fromX;
						fromX -= fromX;
						}
					if (fromY < 0)
						{
						deltaY -= fromY;
						fromY -= fromY;
						}
					if (fromX > ssize.width)
						{
						deltaX -= (fromX - ssize.width);
						fromX -= (fromX - ssize.width);
						}
					if (fromY > ssize.height)
						{
						deltaY -= (fromY - ssize.height);
						fromY -= (fromY - ssize.height);
						}
					long srcHash;
					try
						{
						srcHash = myfnv.hashCached( filter, fromX, fromY, hashW, hashH );
						}
					catch( ArrayIndexOutOfBoundsException x ) { return; }

					if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS)
						{
						ScreenDataDump.dumpToPng(
							"screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-translatematch.png",
							filter,
							mouseWas.x+deltaX, mouseWas.y+deltaY,
							hashW,
							hashH
							); 
						}
					
					// search for something like this hash
					int toX = mouseNow.x+deltaX;
					int toY = mouseNow.y+deltaY;

					// The whole search window, hash block included, must lie inside the grabbed
					// rectangle; otherwise the check ends without trying the second anchor.
					if (!valid.contains( toX-spaceW2, toY-spaceH2 )
							|| !valid.contains( toX+spaceW2+hashW, toY+spaceH2+hashH ))
						{
						if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE)
							{
							System.out.println(
								"[ScreenServer] translation check start point is out of grab rectangle" );
							}
						return;
						}

					if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
					System.out.println(
						"[ScreenServer] searching for translation at "
						+toX+","+toY
						);
					}

					boolean found = false;
					
					// The search array covers (32+24)x(64+24) = 56x88 pixels of screen, addressed
					// relative to valid's origin as screen's indexing is.
					LogicalArray search = screen.fetchArray(
						toX-spaceW2-valid.x, toY-spaceH2-valid.y, hashW+spaceW, hashH+spaceH  );
					
					int xoff = 0, yoff = 0;
					for( yoff=0; yoff<spaceH; yoff++ )
						{
						for( xoff=0; xoff<spaceW; xoff++ )
							{
							long searchHash = myfnv.hashCached( search, xoff, yoff, hashW, hashH );
							if (srcHash == searchHash)
								{
								// Turns the window index back into an offset around the expected
								// spot; for example, xoff 15 becomes +3.
								xoff -= spaceW2;
								yoff -= spaceH2;
								toX = mouseNow.x+deltaX+xoff;
								toY = mouseNow.y+deltaY+yoff;
								
								if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
								System.out.println(
									"[ScreenServer] translation match found at relative pointer offset "
									+xoff+","+yoff
									);
								}
								
								if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
								System.out.println(
									"[ScreenServer] +++++TRANSLATING+++++ "
									+fromX+","+fromY
									+" -> "
									+toX+","+toY
									+" (=="+(toX-fromX)+","+(toY-fromY)+")"
									);
								}
								found = true;
								
								if (mouseDragging || wasDraggingOnLastGrab)
									{
									if (Math.abs(xoff) > maxTranslateDelta)
										{
										maxTranslateDelta = Math.abs(xoff);
										System.out.println( "[ScreenServer] Max T Delta: "+maxTranslateDelta );
										}
									if (Math.abs(yoff) > maxTranslateDelta)
										{
										maxTranslateDelta = Math.abs(yoff);
										System.out.println( "[ScreenServer] Max T Delta: "+maxTranslateDelta );
										}
									}
								
								// A match at the same place means the block did not move, and the
								// check ends without a message.
								if (toX == fromX && toY == fromY)
									{
									return; // no movement, nothing to translate
									}
									
									int xDelta = toX - fromX;
									int yDelta = toY - fromY;
									
									// These bounds keep both the source (gx, gy) and the
									// destination (gx+xDelta, gy+yDelta) inside valid and on the
									// screen. For valid 0,0,1920,1080 on a 1920x1080 screen with
									// yDelta 5, rows run from 0 to 1074, so destinations reach
									// 1079.
									int gtop = Math.max( Math.max( 0,     valid.y ), valid.y - yDelta );
									int gbottom = Math.min( Math.min( ssize.height, valid.y+valid.height ), valid.y+valid.height  - yDelta );
									int gleft = Math.max( Math.max( 0,     valid.x ), valid.x - xDelta );
									int gright = Math.min( Math.min( ssize.width, valid.x+valid.width ), valid.x+valid.width - xDelta );
									
									translateScanlines.clear();
									// Each row is scanned left to right while tracking a run of
									// pixels whose shifted copy in screen matches filter. A row is
									// kept only if that run covers the pointer column fromX, and
									// once kept, the first later mismatch ends the run. A mismatch
									// exactly at fromX above fromY discards every row kept so far;
									// at or below fromY it ends the whole scan.
									outer:
									for( int gy=gtop; gy<gbottom; gy++ )
										{
										int cy = gy + yDelta;
										
										if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
										System.out.println(
											"[ScreenServer] checking translation scanline "
											+gy
											);
										}
										
										// One row of screen at the destination row, indexed
										// relative to valid.
										LogicalArray screenLa = screen.fetchArray( 0, cy-valid.y, valid.width, 1 );
										boolean keep = false;
										boolean finished = false;
										int start = -1;
										int end = -1;
										for( int gx=gleft; gx<gright; gx++ )
											{
											int cx = gx + xDelta;
											if (screenLa.getXY( cx-valid.x, 0 ) != filter.getXY( gx, gy ))
												{
												if (keep) // screen has changed along earlier matching line
													{
													break;
													}
												else if (gx == fromX)
													{
													// mismatch at the pointer column ends this line
													if (gy < fromY)
														{
														if (translateScanlines.size() > 0)
															{
															if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
															System.out.println(
																"[ScreenServer] line at "+gy+" (vs "+fromX+","+fromY+") "
																+"did not match at "
																+gx+" so discarding entire list"
																);
															}
															
															
															translateScanlines.clear();
															}
														}
													else
														{
														if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
														System.out.println(
															"[ScreenServer] line at "+gy+" (vs "+fromX+","+fromY+") "
															+"did not match at "
															+gx+" so finishing with list of size "
															+translateScanlines.size()
															);
														}
														finished = true;
														}
													break;
													}
												else
													{
													// A mismatch left of fromX restarts the run.
													start = -1;
													}
												}
											else
												{
												if (start == -1){ start = gx; }
												end = gx;
												if (gx == fromX)
													{
													keep = true; // end is guaranteed to be at least this after loop
													}
												}
											}
										if (keep)
											{
											if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE){
											System.out.println(
												"[ScreenServer] line at "+gy+":"+start+"->"+end
												+" was valid (vs "+fromX+","+fromY+")"
												+"... so storing in list ("+translateScanlines.size()+")"
												);
											}
											
											translateScanlines.add( new int[]{ start, gy, end-start+1 } );
											}
										if (finished)
											{
											break outer;
											}
										}
									
									// process bottom lines first when moving down
									if (yDelta > 0)
										{
										// Rows are shifted in place inside filter. Moving down,
										// handling the top row first would overwrite rows lower
										// down before they had been copied.
										Collections.reverse( translateScanlines );
										}
									
									if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS)
										{
										ScreenDataDump.dumpToPng(
											"screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-beforetranslate.png",
											filter,
											0, 0,
											filter.getWidth(),
											filter.getHeight()
											); 
										}
									
									// The message carries xDelta and yDelta, then start x, y and
									// width for each row when not batching. When batching, the row
									// list goes to the batch together with this two-field message.
									Message m = new Message( SCREEN_TRANSLATE );
									m.append( xDelta );
									m.append( yDelta );

									for( int i=0; i<translateScanlines.size(); i++ )
										{
										int[] tmp = (int[])translateScanlines.get( i );
										if (!BATCH_UP_SCREEN_DATAS)
											{
											m.append( tmp[ 0 ] ); // start x at src
										    m.append( tmp[ 1 ] ); // y at src
										    m.append( tmp[ 2 ] ); // width
											}
										
										// apply the translated scanline to the current device frame
										LogicalArrayUtil.translate( filter, tmp[0], tmp[1], tmp[2], 1, tmp[0]+xDelta, tmp[1]+yDelta );

										}
									if (BATCH_UP_SCREEN_DATAS)
										{
										batch.addTranslatedBlock( m, translateScanlines );
										}
									else
										{
										mout.write( m );
										}
										
										if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS)
											{
											ScreenDataDump.dumpToPng(
												"screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-aftertranslate.png",
												filter,
												0, 0,
												filter.getWidth(),
												filter.getHeight()
												); 
											}
										haveIssuedTranslate = true;
								}
							if (found)
								{
								break;
								}
							}
						if (found)
							{
							break; // match at relative pointer
							}
						}
					if (CentralDebugging.DEBUG_DRAG_TRANSLATIONS_VERBOSE && !found)
						{
						System.out.println( "[ScreenServer] translation not found for mouse move "
							+(mouseNow.x-mouseWas.x)+","+(mouseNow.y-mouseWas.y) );
						}

					if (CentralDebugging.STORE_SCREEN_DEBUG_DUMPS)
						{
						if (found)
							{
							ScreenDataDump.dumpToPng(
								"screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-translatesuccessmatch.png",
								screen.fetchArray( toX, toY, hashW, hashH ),
								0, 0, hashW, hashH
								);
							}
						else
							{
							ScreenDataDump.dumpToPng(
								"screen_debug_"+screenGrabDebugID+"_"+screenDumpN+"-translatefailure.png",
								search,
								0, 0, search.getWidth(), search.getHeight()
								);
							}
						}
			
					// Stops at the first anchor that matches; an unmatched first anchor falls
					// through to the second.
					if (found)
						{
						return; // only 1 at a time
						}
					}	// end block check loop
				}	// end if should be checking
			}
		}
	
	/**
	 * Source of cache ids, starting at 1000 and incremented under uniqueID_LOCK, so each cache
	 * miss gets a new id.
	 */
	Object uniqueID_LOCK = new Object();
	long uniqueID = 1000;
	/**
	 * Created on the first PNG chunk in sendScreenChunk and reused afterwards.
	 */
	PngEncoder pngenc;
	
	/**
	 * Encodes one chunk. deviceChunkArray holds the pixels to send and screenChunkArray the pixels
	 * they are compared with in blackIsEmpty mode; abs_x and abs_y give the chunk's position. The
	 * encoded bytes land in chunkrgbs[0..chunkN) and are passed to sendScreenChunk.
	 */
	public void processPixels( GrabSpec spec,
		NonNativeLogicalArray deviceChunkArray,
		LogicalArray screenChunkArray,
		int abs_x, int abs_y,
		boolean immediateSend,
		boolean sendFromScratch
		)
		throws IOException
		{
	 	int oldCol = 0;
		int newCol = 0;
		Long chunkUid = null; // != null if batching up and caching
		
		CentralDebugging.timerStart( "Cumulative Cache Checking" );
		// Outside PNG mode, and with chunk caching on, a chunk whose hash was seen before is
		// replaced by a SCREEN_CACHED_PACKET naming the earlier id, and no pixel work is done. On
		// a miss, a fresh id is stored under the hash and travels in the chunk packet.
		if (!sendAsPngs && CentralDebugging.CACHE_ALL_CHUNKS)
			{
			int cw = deviceChunkArray.getWidth();
			int ch = deviceChunkArray.getHeight();
			
			long FNV = 0;
			
			// check chunk cache to see if this is an exact copy of a previous tile
			FNV += myfnv.hashCached( deviceChunkArray );
			
			Long OFNV = new Long( FNV );
			if (chunkCache == null)
				{
				chunkCache = ProcessCache.getEquivalentCacheCustomerSide();
				
				System.out.println( "[ScreenServer] cache size is "+chunkCache.maxSizeBytes()+" bytes" );
				}
			Long UID = (Long)chunkCache.getFromCache( OFNV );
			if (UID != null)
				{
				Message m = new Message( SCREEN_CACHED_PACKET );
				m.append( abs_x ); m.append( abs_y ); m.append( cw ); m.append( ch );
				m.append( UID );

				if (BATCH_UP_SCREEN_DATAS)
					{
					batch.addCachedBlock( m );
					}
				else
					{
					mout.write( m );
					}

				if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE)
					{
					System.out.println( "[ScreenServer] cache hit "+UID );
					}
				
				return;
				}
			else
				{
				synchronized( uniqueID_LOCK )
					{
					UID = uniqueID++;
					}
				if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE)
					{
					System.out.println( "[ScreenServer] cache miss for "+UID
						+" immediate="+immediateSend
						+" fromscratch="+sendFromScratch
						+" w="+deviceChunkArray.getWidth()
						+" h="+deviceChunkArray.getHeight()
						);
					}
				}
			
				// mismatch -- remember it and send it
			chunkCache.addToCache( OFNV, UID, ProcessCache.getStoredChunkSize(deviceChunkArray) );
			chunkUid = UID;
			}
		CentralDebugging.timerStop( "Cumulative Cache Checking" );

		CentralDebugging.timerStart( "Cumulative Screen Modding and Copying" );
		// PNG mode always sends full colour for every pixel; sendFromScratch also turns off the
		// unchanged-as-zero encoding.
		boolean blackIsEmpty = spec.blackIsEmpty;
		boolean colour = spec.colour;
		if (sendAsPngs)
			{
			colour = true;
			blackIsEmpty = false;
			}

		if (sendFromScratch)
			{
			blackIsEmpty = false;
			}
		
		// The worst case is 3 bytes per pixel, plus one header byte for colour RLE; a 64x64 chunk
		// needs 12288 or 12289 bytes.
		int reqSize = deviceChunkArray.getWidth() * deviceChunkArray.getHeight() * 3;
		if (CentralDebugging.SCR_USE_COLOUR_RLE)
			{
			reqSize += 1;
			}
		
		chunkN = 0;
		if (chunkrgbs.length < reqSize)
			{
			chunkrgbs = new byte[ reqSize ];
			}
		
		byte zero = (byte)0; // to avoid autocasts

		// Lookup table indexed by 128 plus a channel read as a signed byte, so channel value 0
		// maps to index 128 and 255 ((byte) -1) maps to index 127.
		byte[] byteModderRef = spec.byteModder.ref;

		// A header byte is written first. 0 means raw RGB triples follow, 1 means a single colour,
		// 2-16 means a palette plus packed indices, and 17-127 means a palette plus run-length
		// indices. Raw triples are written while the palette is gathered, and the output is
		// rewritten from start once the colour count is known.
		if (CentralDebugging.SCR_USE_COLOUR_RLE && colour && !sendAsPngs)
			{
			CentralDebugging.timerStart( "Cumulative Colour RLE Pixel Processing" );
			colorsFound = 0;
			count[ 0 ] = 0;
			int start = chunkN;
			chunkrgbs[ chunkN++ ] = (byte)0;
			
			tempChunkCount = 0;
			
			try
			{
			if (blackIsEmpty)
				{
				// Unchanged pixels are written as three zero bytes and enter the palette as colour
				// 0, so all unchanged pixels share one entry.
				int colorModded = 0;
				for( int dy=0; dy<deviceChunkArray.getHeight(); dy++ )
					{
					final int d_yoffset = deviceChunkArray.getYOffset( dy );
					
					for( int dx=0; dx<deviceChunkArray.getWidth(); dx++ )
						{
						newCol = deviceChunkArray.source[ d_yoffset+dx ];
						oldCol = screenChunkArray.getXY( dx, dy );

						screenChunkArray.getXY( dx, dy );
						if (oldCol == newCol)
							{
							chunkrgbs[ chunkN++ ] = zero;
							chunkrgbs[ chunkN++ ] = zero;
							chunkrgbs[ chunkN++ ] = zero;
							colorModded = 0;
							}
						else
							{
							byte b1 = byteModderRef[ 128 + (byte) (newCol>>>16) ];
							byte b2 = byteModderRef[ 128 + (byte) (newCol>>>8) ];
							byte b3 = byteModderRef[ 128 + (byte) newCol ];
							chunkrgbs[ chunkN++ ] = b1;
							chunkrgbs[ chunkN++ ] = b2;
							chunkrgbs[ chunkN++ ] = b3;

							colorModded = 0;
							colorModded = (colorModded << 8) | (0xff&b1);
							colorModded = (colorModded << 8) | (0xff&b2);
							colorModded = (colorModded << 8) | (0xff&b3);
							}
						tempChunk[ tempChunkCount++ ] = colorModded;
						
						// Linear palette scan. The first entry with count 0 is free: it takes this
						// colour, and the next count is cleared to mark the new end. A match
						// increments its count. Once 128 colours are found no more are added, and
						// no branch below rewrites the output, so the raw triples after header 0
						// are sent.
						for( int i=0; i<color.length && colorsFound<128; i++ )
							{
							if (count[ i ] == 0)
								{
								color[ i ] = colorModded;
								count[ i ] = 1;
								colorsFound = i+1;
								if (i<count.length-1)
									{
									count[ i+1 ] = 0;
									}
								break;
								}
							else if (color[ i ] == colorModded)
								{
								count[ i ]++;
								break;
								}
							}
						}
					}
				}
			else
				{
				for( int dy=0; dy<deviceChunkArray.getHeight(); dy++ )
					{
					final int d_yoffset = deviceChunkArray.getYOffset( dy );
					
					for( int dx=0; dx<deviceChunkArray.getWidth(); dx++ )
						{
						newCol = deviceChunkArray.source[ d_yoffset+dx ];
						byte b1 = byteModderRef[ 128 + (byte) (newCol>>>16) ];
						byte b2 = byteModderRef[ 128 + (byte) (newCol>>>8) ];
						byte b3 = byteModderRef[ 128 + (byte) newCol ];
						chunkrgbs[ chunkN++ ] = b1;
						chunkrgbs[ chunkN++ ] = b2;
						chunkrgbs[ chunkN++ ] = b3;
						
						int colorModded = 0;
						colorModded = (colorModded << 8) | (0xff&b1);
						colorModded = (colorModded << 8) | (0xff&b2);
						colorModded = (colorModded << 8) | (0xff&b3);
						tempChunk[ tempChunkCount++ ] = colorModded;
						
						for( int i=0; i<color.length && colorsFound<128; i++ )
							{
							if (count[ i ] == 0)
								{
								color[ i ] = colorModded;
								count[ i ] = 1;
								colorsFound = i+1;
								if (i<count.length-1)
									{
									count[ i+1 ] = 0;
									}
								break;
								}
							else if (color[ i ] == colorModded)
								{
								count[ i ]++;
								break;
								}
							}
						}
					}
				} // end if not blackIsEmpty
			
			// With one colour, the three bytes already written for the first pixel at
			// start+1..start+3 are that colour, so only the header changes.
			if (colorsFound == 1)
				{
				chunkN = start;
				chunkrgbs[ chunkN++ ] = (byte)1;
				chunkN += 3;
				}
			else if (colorsFound <= 16)
				{
				// 2-16 colours: the header, then 3 bytes per palette entry, then indices packed
				// high bits first. 2 colours use 1 bit per pixel (8 pixels per byte), 3-4 colours
				// use 2 bits, and 5-16 use 4 bits.
				chunkN = start;
				chunkrgbs[ chunkN++ ] = (byte)colorsFound;
				for( int i=0; i<colorsFound; i++ )
					{
					int n = color[ i ];
					chunkrgbs[ chunkN++ ] = (byte) (n>>>16);
					chunkrgbs[ chunkN++ ] = (byte) (n>>>8);
					chunkrgbs[ chunkN++ ] = (byte) n;
					}
				
				// bits per pixel from the number of colours found
				int bitsPerPixel;
				int pixelsPerByte;
				switch( colorsFound )
					{
					case 2: bitsPerPixel = 1; pixelsPerByte = 8; break;
					case 3:
					case 4: bitsPerPixel = 2; pixelsPerByte = 4; break;
					default: bitsPerPixel = 4; pixelsPerByte = 2;   break;
					}
				// bb is a byte, so each compound shift drops the older bits. A full byte is
				// written every pixelsPerByte pixels, and the last partial byte is shifted left to
				// pad it. With 2 bits per pixel and 10 pixels, the final byte holds 2 pixels
				// shifted left by 4, giving 3 index bytes.
				byte bb = 0;
				
				for( int x=0; x<tempChunkCount; x++ )
					{
					int col = tempChunk[ x ];
					for( int i=0; i<colorsFound; i++ )
						{
						if (color[ i ] == col)
							{
							bb <<= bitsPerPixel;
							bb |= i;
							break;
							}
						}
					if (x+1 == tempChunkCount)
						{
						int pixelsLeft = (pixelsPerByte - ((x+1) % pixelsPerByte)) % pixelsPerByte;
						bb <<= (pixelsLeft*bitsPerPixel);
						chunkrgbs[ chunkN++ ] = bb;
						}
					else if (((x+1)%pixelsPerByte) == 0)
						{
						chunkrgbs[ chunkN++ ] = bb;
						}
					}
				}
			else if (colorsFound <= 127)
				{
				// 17-127 colours: the header and palette, then runs. A lone pixel is just its
				// index byte (below 128). A longer run is index|0x80, then run-1 written as a
				// series of 255 bytes and a final byte below 255; a run of 300 becomes idx|0x80,
				// 255, 44.
				chunkN = start;
				chunkrgbs[ chunkN++ ] = (byte)colorsFound;

				palette.clear();
				for( int i=0; i<colorsFound; i++ )
					{
					palette.put( new Integer( color[ i ] ), new Integer( i ));
					int n = color[ i ];
					chunkrgbs[ chunkN++ ] = (byte) (n>>>16);
					chunkrgbs[ chunkN++ ] = (byte) (n>>>8);
					chunkrgbs[ chunkN++ ] = (byte) n;
					}
				
				int rgb = tempChunk[ 0 ];
				int run = 0;
				
				for( int i=0; i<tempChunkCount; i++ )
					{
					int nextRGB = tempChunk[ i ];
					if( nextRGB == rgb )
						{
						run++;
						}
					else
						{
						Integer idx = (Integer)palette.get( new Integer( rgb ));
						if (run == 1)
							{
							chunkrgbs[ chunkN++ ] = (byte)idx.intValue();
							}
						else
							{
							chunkrgbs[ chunkN++ ] = (byte)(idx.intValue() | 0x80);
							run--;
							int tmp = run / 255;
							run = run % 255;
							for( int ii=0; ii<tmp; ii++ )
								{
								chunkrgbs[ chunkN++ ] = (byte)255;
								}
							chunkrgbs[ chunkN++ ] = (byte)run;
							}
						rgb = nextRGB;
						run = 1;
						}
					}
				
				// The loop writes a run only when the colour changes, so the last run is written
				// here.
				Integer idx = (Integer)palette.get( new Integer( rgb ));
				if (run == 1)
					{
					int n = idx;
					chunkrgbs[ chunkN++ ] = (byte)n;
					}
				else
					{
					chunkrgbs[ chunkN++ ] = (byte)(idx.intValue() | 0x80);
					run--;
					int tmp = run / 255;
					run = run % 255;
					for( int ii=0; ii<tmp; ii++ )
						{
						chunkrgbs[ chunkN++ ] = (byte)255;
						}
					chunkrgbs[ chunkN++ ] = (byte)run;
					}
				}
			}
			catch( ArrayIndexOutOfBoundsException x )
				{
				// An overflow of tempChunk or chunkrgbs is printed, and whatever bytes were
				// written so far are still sent.
				x.printStackTrace();
				}
			CentralDebugging.timerStop( "Cumulative Colour RLE Pixel Processing" );
			}
		else if( blackIsEmpty )
			{
			// Unchanged pixels become zero bytes, three in colour or one in grey. A grey pixel is
			// the mapped average of its channels; for example, 30, 60, 90 gives 60.
			CentralDebugging.timerStart( "Cumulative Black is Empty Pixel Processing" );
			for( int dy=0; dy<deviceChunkArray.getHeight(); dy++ )
				{
				final int d_yoffset = deviceChunkArray.getYOffset( dy );
				
				try
					{
					for( int dx=0; dx<deviceChunkArray.getWidth(); dx++ )
						{
						newCol = deviceChunkArray.source[ d_yoffset+dx ];
						oldCol = screenChunkArray.getXY( dx, dy );
	
						if (oldCol == newCol)
							{
							if( colour )
								{
								chunkrgbs[ chunkN++ ] = zero;
								chunkrgbs[ chunkN++ ] = zero;
								chunkrgbs[ chunkN++ ] = zero;
								}
							else
								{
								chunkrgbs[ chunkN++ ] = zero ;
								}
							}
						else
							{
							if( colour )
								{
								chunkrgbs[ chunkN++ ] = byteModderRef[ 128 + (byte) (newCol>>>16) ];
								chunkrgbs[ chunkN++ ] = byteModderRef[ 128 + (byte) (newCol>>>8) ];
								chunkrgbs[ chunkN++ ] = byteModderRef[ 128 + (byte) newCol ];
								}
							else
								{
								int r = 0xff&(newCol>>>16);
								int g = 0xff&(newCol>>>8);
								int b = 0xff&(newCol>>>0);
	
								int total = (r+g+b)/3;
								chunkrgbs[ chunkN++ ] = byteModderRef[ 128 + (byte) (0xff & total) ];
								}
							}
						}
					}
				catch( ArrayIndexOutOfBoundsException x )
					{
					x.printStackTrace();
					}
				}
			CentralDebugging.timerStop( "Cumulative Black is Empty Pixel Processing" );
			}
		else
			{
			// Every pixel is written mapped: three bytes in colour, or one grey byte.
			CentralDebugging.timerStart( "Cumulative Mod Only Pixel Processing" );
			try
				{
				for( int dy=0; dy<deviceChunkArray.getHeight(); dy++ )
					{
					final int d_yoffset = deviceChunkArray.getYOffset( dy );
					
					for( int dx=0; dx<deviceChunkArray.getWidth(); dx++ )
						{
						newCol = deviceChunkArray.source[ d_yoffset+dx ];
						if( colour )
							{
							chunkrgbs[ chunkN++ ] = byteModderRef[ 128 + (byte) (newCol>>>16) ];
							chunkrgbs[ chunkN++ ] = byteModderRef[ 128 + (byte) (newCol>>>8) ];
							chunkrgbs[ chunkN++ ] = byteModderRef[ 128 + (byte) newCol ];
							}
						else
							{
							int r = 0xff&(newCol>>>16);
							int g = 0xff&(newCol>>>8);
							int b = 0xff&(newCol>>>0);
	
							int total = (r+g+b)/3;
							
							chunkrgbs[ chunkN++ ] = byteModderRef[ 128 + (byte) (0xff & total) ];
							}
						}
					}	// end for y loop
				}
			catch( ArrayIndexOutOfBoundsException x )
				{
				x.printStackTrace();
				}
			CentralDebugging.timerStop( "Cumulative Mod Only Pixel Processing" );
			}	// end if NOT blackIsEmpty
		
		CentralDebugging.timerStop( "Cumulative Screen Modding and Copying" );
		
		if( CentralDebugging.SCR_DISABLE_IMMEDIATE_SEND_AROUND_CURSOR )
			{
			immediateSend = false;
			}
		
		// After a translate in this grab, no chunk is painted immediately.
		if (haveIssuedTranslate)
			{
			immediateSend = false;
			}
		
		sendScreenChunk(
			abs_x, abs_y,
			deviceChunkArray.getWidth(), deviceChunkArray.getHeight(),
			spec.enc, spec.fil, spec.comp, spec.coldepth, chunkrgbs, chunkN,
			immediateSend,
			spec.minimiseBandwidth,
			blackIsEmpty,
			chunkUid );
		}
	
	/**
	 * Finishes a grab. In PNG mode it first sends the pointer in a 196633 message; it then writes
	 * any batched chunk data, sends the end marker with the pointer, flushes, and sleeps to pace
	 * the next grab.
	 */
	public void endProcessingPixels( GrabSpec spec )
		throws IOException
		{
		boolean isEmpty = false;

		CentralDebugging.multiTimerStart( "ScreenChunkGrabber.processChanges - endProcessingPixels" );
		
		if (sendAsPngs)
			{
			Message m = new Message( 196633 );

			Point point = instance.getMouseLocation();
			if (point != null)
				{
				point.x = translateReverseX( point.x );
				point.y = translateReverseY( point.y );	// translate away the virtual offset from screen shift

				m.append( point.x );
				m.append( point.y );
				}
			
			mout.write( m );
			}
		
		// The batch is reset whether or not it was sent, so the next grab starts empty.
		if (BATCH_UP_SCREEN_DATAS)
			{
			isEmpty = batch.isEmpty();
			if (!isEmpty)
				{
				Message msg_packets_start = new Message( SCREEN_PACKETS_START );
				mout.write( msg_packets_start );
				
				Message towrite = batch.getBatchMessage();
				CentralDebugging.multiTimerSectionComplete(
					"ScreenChunkGrabber.processChanges - endProcessingPixels",
					"getting batch message"
					);
				
				mout.write( towrite );
				CentralDebugging.multiTimerSectionComplete(
					"ScreenChunkGrabber.processChanges - endProcessingPixels",
					"wrote batch message"
					);
				
				CentralDebugging.timerFinish( "Cumulative Cache Checking" );
				CentralDebugging.timerFinish( "Cumulative Screen Modding and Copying" );
				CentralDebugging.timerFinish( "Cumulative Colour RLE Pixel Processing" );
				CentralDebugging.timerFinish( "Cumulative Black is Empty Pixel Processing" );
				CentralDebugging.timerFinish( "Cumulative Mod Only Pixel Processing" );
				
				CentralDebugging.counterAdd( "Bytes Per Chunk (Compressed)", batch.compressedSize() );
				CentralDebugging.counterFinish( "Bytes Per Chunk (Compressed)" );
				
				CentralDebugging.counterAdd( "Bytes Per Screen Transfer (Compressed)", batch.compressedSize() );
				
				// The lag timestamp goes out only when batch data was actually written.
				lagScreenSent();
				}
			batch.reset();
			}
		
		CentralDebugging.counterFinish( "Bytes Per Screen Transfer (Uncompressed)" );
		CentralDebugging.counterFinish( "Bytes Per Screen Transfer (Compressed)" );
		CentralDebugging.counterFinish( "PNG Bytes Per Screen Transfer" );
		
		CentralDebugging.timerFinish( "PNG encoding" );
		CentralDebugging.timerFinish( "GZIP Compression (when compressing each chunk)" );
		
		Message msg_packets_end = new Message( SCREEN_PACKETS_END );
		
		// The end marker is skipped only when SCR_SEND_NOTHING_ON_NO_CHANGE is on, batching is on
		// and the batch was empty. With that flag off, an empty batched grab ends with
		// SCREEN_PACKETS_END_EMPTY.
		if ( (!CentralDebugging.SCR_SEND_NOTHING_ON_NO_CHANGE) || (!BATCH_UP_SCREEN_DATAS) || (!isEmpty) )
			{
			// only send this if there have been packets sent,
			// or if we're not deliberately not sending end on empty
			// updates
			if (BATCH_UP_SCREEN_DATAS && isEmpty)
				{
				// SCREEN_PACKETS_END_EMPTY tells the receiver the batched update was empty.
				msg_packets_end = new Message( SCREEN_PACKETS_END_EMPTY );
				}
			
			Point pointerPoint = null;
			if (grabber != null)
				{
				pointerPoint = grabber.getPointer();
				}
			if (pointerPoint != null)
				{
				pointerPoint.x = grabber.translateReverseX( pointerPoint.x );
				pointerPoint.y = grabber.translateReverseY( pointerPoint.y );
				
				if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
					{
					// Minimal encoding packs the pointer as (x+1)<<16 | (y+1), so 0 can mean no
					// pointer; (10, 20) becomes 720917.
					int tmp = ((pointerPoint.x+1)<<16)|(pointerPoint.y+1);
					msg_packets_end.append( tmp );
					}
				else
					{
					msg_packets_end.append( pointerPoint.x );
					msg_packets_end.append( pointerPoint.y );
					}
				}
			else
				{
				if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
					{
					msg_packets_end.append( 0 );
					}
				else
					{
					msg_packets_end.append( -1 );
					msg_packets_end.append( -1 );
					}
				}

			CentralDebugging.multiTimerSectionComplete(
				"ScreenChunkGrabber.processChanges - endProcessingPixels",
				"message preparation"
				);
			mout.write( msg_packets_end );
			CentralDebugging.multiTimerSectionComplete(
				"ScreenChunkGrabber.processChanges - endProcessingPixels",
				"wrote message"
				);

			if (!CentralDebugging.SCR_NO_FLUSH_ALL_BUFFERS)
				{
				try
					{
					// Any failure while flushing is ignored, and the grab still completes.
					instance.socket.flushAllBuffers( 5000 );
					}
				catch( Exception e )
					{
					}
				CentralDebugging.multiTimerSectionComplete(
					"ScreenChunkGrabber.processChanges - endProcessingPixels",
					"flushed message"
					);
				}
			}
		
		long suggested_delay = spec.suggested_delay;
		try
			{
			CentralDebugging.counterAdd( "ScreenServer Suggested Sleep", suggested_delay );
			CentralDebugging.counterFinish( "ScreenServer Suggested Sleep" );

			long t_workedFor = System.currentTimeMillis() - spec.t_created;

			CentralDebugging.counterAdd( "ScreenServer Worked For", t_workedFor );
			CentralDebugging.counterFinish( "ScreenServer Worked For" );

			// Clamped pacing: sleep the larger of what is left of the suggested delay and half the
			// time just worked, kept within 10 ms to 5 s. Suggested 40 with 30 ms worked sleeps 15
			// ms; with 100 ms worked it sleeps 50 ms.
			if (FORCE_MIN_SLEEP_AFTER_GRAB)
				{
				long minSleep = suggested_delay - t_workedFor;

				long cpuFriendlySleep = t_workedFor / 3;
				cpuFriendlySleep = t_workedFor/2;

				long toSleep = Math.max( minSleep, cpuFriendlySleep );

				toSleep = Math.max( 10, Math.min( 1000*5, toSleep ));

				CentralDebugging.counterAdd( "ScreenServer Attempted Sleep", toSleep );
				CentralDebugging.counterFinish( "ScreenServer Attempted Sleep" );

				Thread.sleep( toSleep );
				}
			else
				{
				// Sleep for what is left of the suggested delay, but at least a quarter of the
				// time worked (capped at 100) and at least 5 ms. Suggested 40 with 10 worked
				// sleeps 30; with 60 worked it sleeps 15.
				long tosleep = suggested_delay - t_workedFor;
				long minsleep = t_workedFor / 4;
				if (minsleep > 100)
					{
					minsleep = 100;
					}
				if (tosleep < minsleep)
					{
					tosleep = minsleep;
					}
				if (tosleep < 5)
					{
					tosleep = 5;
					}
				Thread.sleep( tosleep );
				}
			}
		catch( Exception e )
			{
			e.printStackTrace();
			}
		
		CentralDebugging.multiTimerSectionComplete( "ScreenChunkGrabber.processChanges - endProcessingPixels", "sleep" );
		}
	
	Rectangle requestedArea = null;

	/**
	 * Writes one encoded chunk, either as a PNG message or as a SCREEN_PACKET or
	 * SCREEN_PACKET_PAINT_NOW, and either sends it now or adds it to the batch.
	 */
	private void sendScreenChunk(
		int x, int y,
		int w, int h, int enc, int fil, int comp, int coldepth, byte[] screenBytes, int screenBytesLen,
		boolean paintNow,
		boolean betterCompression,
		boolean blackIsEmpty,
		Long chunkUid
		)
		throws IOException
		{
		if (CentralDebugging.SCR_VERBOSE_CHUNK_SEND){
		System.out.println( "sending chunk "+x+" "+y+" "+w+" "+h+" "+(screenBytesLen/1024)+"k"
			);
		}
		
		CentralDebugging.counterAdd( "Bytes Per Chunk (Uncompressed)", screenBytesLen );
		CentralDebugging.counterFinish( "Bytes Per Chunk (Uncompressed)" );
		
		CentralDebugging.counterAdd( "Bytes Per Screen Transfer (Uncompressed)", screenBytesLen );
	
		// PNG mode writes a 196631 message at once, with the position relative to the requested
		// area's origin and the PNG as Base64 text in ASCII bytes. Batching, caching and the
		// pointer are not used here.
		if (sendAsPngs)
			{
			if (pngenc == null)
				{
				pngenc = new PngEncoder();
				}
			
			CentralDebugging.timerStart( "PNG encoding" );
			byte[] PNG = pngenc.encode( w, h, screenBytes );
			CentralDebugging.timerStop( "PNG encoding" );
			
			Message m = new Message( 196631 );
			if (requestedArea != null)
				{
				m.append( x-requestedArea.x );
				m.append( y-requestedArea.y );
				}
			else
				{
				m.append( x );
				m.append( y );
				}
		
			byte[] stringToAsciiBytes = StringToAscii.stringToAsciiBytes( Base64.byteArrayToBase64SB( PNG ) );
			m.append( stringToAsciiBytes );
			
			CentralDebugging.counterAdd( "PNG Bytes Per Screen Transfer", PNG.length );
			
			mout.write( m );
			}
		else
			{
			// A chunk sent on its own is gzip-compressed here, at level 5 when minimising
			// bandwidth and 3 otherwise, and marked comp 101. Batched chunks are handed to the
			// batch as they are.
			if (!BATCH_UP_SCREEN_DATAS || paintNow)
				{
				comp = 101;
				
				// compress here only when the chunk is not batched
				CentralDebugging.timerStart( "GZIP Compression (when compressing each chunk)" );
				compdat.reset();
				GZIPOutputStream gzout = new LevelGzipOutputStream( compdat, betterCompression ? 5 : 3 );
				gzout.write( screenBytes, 0, screenBytesLen );
				gzout.finish();
				gzout.close();
				screenBytes = compdat.getByteArray();
				screenBytesLen = compdat.size();
				CentralDebugging.timerStop( "GZIP Compression (when compressing each chunk)" );
				
				}
			
			Message msg_screen_packet;
			if (paintNow)
				{
				msg_screen_packet = new Message( SCREEN_PACKET_PAINT_NOW );
				}
			else
				{
				msg_screen_packet = new Message( SCREEN_PACKET );
				}

			// Packs position and size as 16-bit pairs, and the codec fields as enc<<6 |
			// (fil-50)<<4 | blackIsEmpty<<3 | (comp-100), with the low 3 bits left 0 when batched.
			// enc 3, fil 51, blackIsEmpty and comp 101 give 217.
			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
				{
				int tmp ;

				tmp = (x<<16)|y;
				msg_screen_packet.append( tmp );
				
				tmp = (w<<16)|h;
				msg_screen_packet.append( tmp );

				tmp = ((enc<<2)|(fil-50));
				if (blackIsEmpty)
					{
					tmp = (tmp << 1) | 1;
					}
				else
					{
					tmp = (tmp << 1);
					}
				// Batched packets carry batch.getEmpty() in place of pixel data; the bytes
				// themselves go through addBlock below.
				if (BATCH_UP_SCREEN_DATAS && !paintNow)
					{
					tmp = (tmp << 3);
					msg_screen_packet.append( tmp );
					msg_screen_packet.append( batch.getEmpty() );
					}
				else
					{
					tmp = (tmp << 3) | (comp-100);
					msg_screen_packet.append( tmp );
					msg_screen_packet.append( screenBytes );
					
					CentralDebugging.counterAdd( "Bytes Per Chunk (Compressed)", screenBytesLen );
					CentralDebugging.counterFinish( "Bytes Per Chunk (Compressed)" );
					
					CentralDebugging.counterAdd( "Bytes Per Screen Transfer (Compressed)", screenBytesLen );
					}
				}
			else
				{
				msg_screen_packet.append( x );
				msg_screen_packet.append( y );

				msg_screen_packet.append( w );
				msg_screen_packet.append( h );

				msg_screen_packet.append( enc );
				msg_screen_packet.append( fil );
				msg_screen_packet.append( blackIsEmpty );
				if (BATCH_UP_SCREEN_DATAS && !paintNow)
					{
					// Batched packets carry comp 100, where chunks compressed here carry 101.
					msg_screen_packet.append( 100 );
					msg_screen_packet.append( batch.getEmpty() );
					}
				else
					{
					msg_screen_packet.append( comp );
					
					msg_screen_packet.append( screenBytes );
					
					CentralDebugging.counterAdd( "Bytes Per Chunk (Compressed)", screenBytesLen );
					CentralDebugging.counterFinish( "Bytes Per Chunk (Compressed)" );
					
					CentralDebugging.counterAdd( "Bytes Per Screen Transfer (Compressed)", screenBytesLen );
					}
				}

			// The pointer is appended in the same two forms as in the end marker, with -1, -1 or 0
			// when there is no pointer.
			Point pointerPoint = null;
			if (grabber != null)
				{
				pointerPoint = grabber.getPointer();
				}
			if (pointerPoint != null)
				{
				pointerPoint.x = grabber.translateReverseX( pointerPoint.x );
				pointerPoint.y = grabber.translateReverseY( pointerPoint.y );
				
				if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
					{
					int tmp = ((pointerPoint.x+1)<<16)|(pointerPoint.y+1);
					msg_screen_packet.append( tmp );
					}
				else
					{
					msg_screen_packet.append( pointerPoint.x );
					msg_screen_packet.append( pointerPoint.y );
					}
				}
			else
				{
				if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
					{
					msg_screen_packet.append( 0 );
					}
				else
					{
					msg_screen_packet.append( -1 );
					msg_screen_packet.append( -1 );
					}
				}
			
			// chunkUid is null when the cache was skipped, and otherwise the id just assigned on a
			// miss.
			if (CentralDebugging.CACHE_ALL_CHUNKS)
				{
				if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE)
					{
					System.out.println( "DELETEME [ScreenServer] batching up and caching "+chunkUid+" paintNow="+paintNow );
					}
				msg_screen_packet.append( chunkUid );
				}

			if( BATCH_UP_SCREEN_DATAS && !paintNow )
				{
				CentralDebugging.timerStart( "Cumulative Screen batching and compression" );

				batch.addBlock( msg_screen_packet, screenBytes, 0, screenBytesLen );
				
				CentralDebugging.timerStop( "Cumulative Screen batching and compression" );

				CentralDebugging.timerFinish( "Cumulative Screen batching and compression" );
				}
			else
				{
				mout.write( msg_screen_packet );
				}
			}
		}
	
	/**
	 * clearScreenRequested is set by 196627 and 196630, and consumed by the next 196609 or, in PNG
	 * mode, by the next grab. clearCacheRequested is set when 196609 consumes a clear, and
	 * consumed in immediatelyBeforeGrab.
	 */
	boolean clearScreenRequested = false;
	boolean clearCacheRequested = false;
	
	/**
	 * Reused compression buffer for chunks sent on their own; it is reset before each use.
	 */
	OpenByteArrayOutputStream compdat = new OpenByteArrayOutputStream();

	/**
	 * Collects the packets of one grab from processPixels, sendScreenChunk and
	 * processEntireScreen; endProcessingPixels writes it and resets it.
	 */
	ScreenDataBatch batch = new ScreenDataBatch();
	}
