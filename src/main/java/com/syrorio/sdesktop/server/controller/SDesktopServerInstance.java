package com.syrorio.sdesktop.server.controller;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.shelp.util.MousePositionUtil;
import com.syrorio.utils.message.MessageReader;

import java.awt.Point;
import java.io.IOException;

import utils.vnc.VNC;
import utils.vnc.VNCSessionSettings;

/**
 * One viewer's session. It runs over several NodeLinks: the first carries the session set-up and
 * then the async channel (tools); each of the others carries one part, named by its channel
 * number. Once all are there the parts start; the first part to end (died()) ends them all.
 */
public class SDesktopServerInstance implements MSG
{
	public static final int CHANNEL_SCREEN = 1;
	public static final int CHANNEL_INPUT = 2;
	public static final int CHANNEL_CLIPBOARD = 3;
	public static final int CHANNEL_CHAT = 4;
	public static final int CHANNEL_WHITEBOARD = 5;
	public static final int CHANNEL_SOUND = 6;
	public static final int CHANNEL_FILES = 7;
	public static final int CHANNELS = 7;

	/** the link the screen goes over */
	public NodeLink socket;
	public InputServer inputserver;

	SDesktopServerController controller;
	int id;
	String username;
	String hostname;
	/**
	 * Index 0 is the main link; indexes 1 to CHANNELS are the channel links.
	 */
	NodeLink[] links = new NodeLink[CHANNELS+1];

	ScreenServer screen;
	ClipboardServer clipboard;
	ChatServer chat;
	WhiteboardServer whiteboard;
	SoundServer sound;
	ToolServer tools;
	AsyncServer async;
	Thread files;

	boolean started = false;
	boolean dead = false;

	/** main is the session's first link, set up with username and hostname */
	public SDesktopServerInstance(SDesktopServerController controller, int id, NodeLink main, String username, String hostname)
	{
		this.controller = controller;
		this.id = id;
		this.username = username;
		this.hostname = hostname;
		links[0] = main;
		// the grabber warms up while the other links come
		screen = new ScreenServer();
		screen.initMK1_ScreenGrabber();
	}

	/** adds a channel's link; the parts start once every channel has one */
	public void addChannel(int channel, NodeLink nl)
	{
		synchronized (this)
		{
			// Stops links that come after death, have a channel number out of range or repeat a
			// channel, so a channel is never replaced.
			if (dead || channel < 1 || channel > CHANNELS || links[channel] != null)
			{
				nl.stop();
				return;
			}
			links[channel] = nl;
			// Only the call that fills the last gap gets past here. Later calls all find their
			// slot taken, so start() runs once.
			for (int i = 1; i <= CHANNELS; i++)
				if (links[i] == null)
					return;
		}
		start();
	}

	private void start()
	{
		System.out.println("[SDesktopServerInstance] Starting session "+id+" of "+username+" ("+hostname+")");
		socket = links[CHANNEL_SCREEN];
		inputserver = new InputServer(this, screen, links[CHANNEL_INPUT].getInputStream());
		// The screen gets the input tracker before either thread starts.
		screen.setHumanInputTracker(inputserver);
		clipboard = new ClipboardServer(this, controller, links[CHANNEL_CLIPBOARD].getInputStream(), links[CHANNEL_CLIPBOARD].getOutputStream());
		chat = new ChatServer(this, controller, controller, links[CHANNEL_CHAT].getInputStream(), links[CHANNEL_CHAT].getOutputStream(), username, hostname);
		whiteboard = new WhiteboardServer(this, controller, links[CHANNEL_WHITEBOARD].getInputStream(), links[CHANNEL_WHITEBOARD].getOutputStream(), username);
		sound = new SoundServer(this, controller, controller, links[CHANNEL_SOUND].getInputStream(), links[CHANNEL_SOUND].getOutputStream());
		tools = new ToolServer();
		tools.setServerInstance(this);
		async = new AsyncServer(this, tools, links[0].getInputStream(), links[0].getOutputStream());
		files = new FileReceiver(this, new MessageReader(links[CHANNEL_FILES].getInputStream()));

		// The parts are built outside the lock but started only under it, after checking dead. If
		// died() came in between, nothing starts and died() has already stopped the links.
		synchronized (this)
		{
			if (dead)
				return;
			controller.instanceStarted(this);
			screen.initMK2_SendScreens(this, controller, links[CHANNEL_SCREEN].getInputStream(), links[CHANNEL_SCREEN].getOutputStream());
			inputserver.start();
			clipboard.start();
			chat.start();
			whiteboard.start();
			sound.start();
			async.start();
			files.start();
			// Set under the same lock died() reads, so died() stops either every part or none.
			started = true;
		}
	}

	/**
	 * A part has ended: the first call stops every part and link; later calls do nothing.
	 */
	public void died()
	{
		boolean started;
		synchronized (this)
		{
			if (dead)
				return;
			dead = true;
			// Copied under the lock so the rest of died() acts on one consistent value.
			started = this.started;
		}
		System.out.println("[SDesktopServerInstance] Session "+id+" of "+username+" ends");
		screen.die();
		if (started)
		{
			inputserver.die();
			clipboard.die();
			chat.die();
			whiteboard.die();
			sound.cleanup(false);
			async.die();
		}
		for (int i = 0; i <= CHANNELS; i++)
			if (links[i] != null)
				links[i].stop();
		controller.instanceDied(this);
		// the grab buffers go once no grab can still be running
		try
		{
			// Joining the current thread would just wait the full timeout, so the screen thread is
			// not joined from itself. Each join waits at most 5 s.
			if (started && Thread.currentThread() != screen)
				screen.join(5000);
			if (started)
				screen.continuous_screen_send.join(5000);
		}
		catch (InterruptedException x) { }
		// Runs even if a join timed out or was interrupted.
		screen.cleanUp(false);
	}

	/**
	 * With the setting sdesktop.vnc (host:port) the screen comes from that VNC server, logged in
	 * as sdesktop.vnc.user with sdesktop.vnc.password; if that fails, from this machine's screen.
	 */
	void captureViaVNC()
	{
		final String address = System.getProperty("sdesktop.vnc");
		if (address == null)
			return;
		try
		{
			VNC vnc = new VNC();
			vnc.connect(new VNCSessionSettings()
			{
				// Split at the last ':', so "box:5901" gives host "box" and port 5901. Without a
				// ':' this throws, and the catch below falls back to the local screen.
				public String getHostname() { return address.substring(0, address.lastIndexOf(':')); }
				public int getPort() { return Integer.parseInt(address.substring(address.lastIndexOf(':')+1)); }
			});
			screen.initCaptureViaVNC(vnc);
			// A missing user or password is sent as an empty string.
			screen.loginCaptureViaVNC(new String[] { System.getProperty("sdesktop.vnc.user", ""), System.getProperty("sdesktop.vnc.password", "") });
		}
		catch (Exception x)
		{
			System.out.println("[SDesktopServerInstance] No capture via VNC at "+address+": "+x);
			screen.disableCaptureViaVNC();
		}
	}

	public void setLowLatencyRequired(boolean b)
	{
		// Applies to the screen link only.
		socket.setLowLatencyRequired(b);
	}

	/** where the pointer is on this machine's screen, null if it can't be read */
	public Point getMouseLocation()
	{
		return new MousePositionUtil().getLocation();
	}

	/**
	 * Receives the files the viewer sends on the files channel, one transfer job after another.
	 */
	static class FileReceiver extends Thread
	{
		final SDesktopServerInstance instance;
		final MessageReader min;

		FileReceiver(SDesktopServerInstance instance, MessageReader min)
		{
			super("FileReceiverThread");
			this.instance = instance;
			this.min = min;
		}

		public void run()
		{
			try
			{
				// Jobs are numbered from 1. dead is checked only between jobs, and a read error
				// ends this thread and the session.
				for (int job = 1; !instance.dead; job++)
					FTPUtil.receiveFile(job, min, instance.inputserver);
			}
			catch (IOException x)
			{
				System.out.println(x);
			}
			instance.died();
		}
	}
}
