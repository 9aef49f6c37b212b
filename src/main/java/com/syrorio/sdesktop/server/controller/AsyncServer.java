package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.util.WallpaperDisabler;
import com.syrorio.utils.CursorInfo;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The session's async channel: tool messages from the viewer go to the ToolServer, and the
 * pointer's shape goes to the viewer when the native library reports it. Its static methods apply
 * the tools on this machine.
 */
public class AsyncServer extends Thread implements MSG, ServerPart
{
	/**
	 * Static, so one blank window is shared by every session. It is only read or changed inside
	 * invokeLater, on the Swing event thread.
	 */
	static JWindow blankWindow;

	MessageReader min;
	MessageWriter mout;
	SDesktopServerInstance instance;
	ToolServer tools;

	/**
	 * Only a flag. It is checked after each read returns, so a thread blocked in read leaves once
	 * died() stops its link.
	 */
	boolean die = false;

	public AsyncServer(SDesktopServerInstance instance, ToolServer tools, InputStream input, OutputStream output)
	{
		super("AsyncServerThread");
		this.instance = instance;
		this.tools = tools;
		min = new MessageReader(input);
		mout = new MessageWriter(output);
	}

	public void die()
	{
		die = true;
	}

	public void log(String s)
	{
		System.out.println(s);
	}

	public void run()
	{
		Message m = null;
		new CursorMonitorThread(this).start();
		try
		{
			while (!die)
			{
				m = min.read();
				// Only tool messages are acted on. Anything else is logged and the loop keeps
				// reading.
				if (m.getType() == ToolsInterface.ONOFF_TOOL_TYPE)
					tools.processToolMessage(m);
				else
					log("unrecognised async server message "+m);
			}
		}
		catch (IOException e)
		{
			System.out.println(e);
			log("Connection terminated");
		}
		catch (Throwable t)
		{
			log("An unclassified error occurred in AsyncServer: "+Debugger.getStackTrace(t));
			System.out.println("(Async Server) LAST MESSAGE:"+m);
		}
		// Every way out of the loop ends the whole session. Only the first died() call does
		// anything.
		instance.died();
	}

	public void setCurrentCursor(CursorInfo c)
	{
		// c.data may be null when this shape was sent before. The viewer then uses the image it
		// already has for that signature.
		Message m = new Message(ASYNC_CURSOR);
		m.append(c.signature);
		m.append((int)c.width);
		m.append((int)c.height);
		m.append((int)c.hotSpotX);
		m.append((int)c.hotSpotY);
		m.append((int)c.pixelFormat);
		m.append(c.data);
		try
		{
			// A failed write is only logged. The session goes on, and the reading loop notices a
			// dead link on its own.
			mout.write(m);
		}
		catch (IOException x)
		{
			log("[AsyncServer] Unable to send the cursor: "+x);
		}
	}

	public static void setBgImageState(boolean showWallpaper, boolean block)
	{
		// showWallpaper wins over block. block only picks the waiting form of disabling.
		if (showWallpaper)
			WallpaperDisabler.enableWallpaperAndWait();
		else if (block)
			WallpaperDisabler.disableWallpaperAndWait();
		else
			WallpaperDisabler.disableWallpaper();
	}

	public static void setUseHardwareAcceleratedScreenGrab(boolean b, SDesktopServerInstance instance)
	{
		// Affects only the given session's screen server.
		instance.screen.setUseHardwareAcceleratedScreenGrab(b);
	}

	/** Blocking the local user's input needs Windows. */
	public static void setBlockControl(boolean on)
	{
		System.out.println("[AsyncServer] Blocking local input is not supported on this system ("+on+")");
	}

	/** Switching the graphics driver needs Windows. */
	public static void setGraphicsDriverDisabled(boolean on)
	{
		System.out.println("[AsyncServer] Disabling the graphics driver is not supported on this system ("+on+")");
	}

	/** Aero effects are Windows only. */
	public static void setAeroEffectsState(boolean enable, boolean block)
	{
		System.out.println("[AsyncServer] Aero effects are not supported on this system ("+enable+")");
	}

	/** Switching the monitor off needs Windows. */
	public static void setMonitorOff(boolean on)
	{
		System.out.println("[AsyncServer] Switching the monitor off is not supported on this system ("+on+")");
	}

	/**
	 * Covers this machine's screen with a black window showing the title and text, or takes it
	 * away.
	 */
	public static void setBlankScreen(final boolean on, final String title, final String text)
	{
		// No window can exist without a display, so the call does nothing.
		if (GraphicsEnvironment.isHeadless())
			return;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Any current window is removed first, so on=true replaces the text and on=false
				// just removes it.
				if (blankWindow != null)
				{
					blankWindow.dispose();
					blankWindow = null;
				}
				if (!on)
					return;
				blankWindow = new JWindow();
				blankWindow.getContentPane().setBackground(Color.BLACK);
				blankWindow.getContentPane().setLayout(new BorderLayout());
				JLabel label = new JLabel("<html><center><h1>"+title+"</h1>"+text+"</center></html>", SwingConstants.CENTER);
				label.setForeground(Color.WHITE);
				label.setFont(label.getFont().deriveFont(Font.PLAIN, 18f));
				blankWindow.getContentPane().add(label);
				// Sized to the toolkit's screen size as it is at the moment of showing.
				blankWindow.setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
				blankWindow.setAlwaysOnTop(true);
				blankWindow.setVisible(true);
			}
		});
	}
}
