package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.io.RandomAccessFile;

import utils.keymapping.KeyMapping;
import utils.ostools.OS;

/**
 * Plays the viewer's mouse and keyboard input on this machine through java.awt.Robot. Typed text
 * goes through the keyboard layout of this machine's locale (KeyMapping). It tells ScreenServer
 * where the pointer is and whether it drags, and knows when input last changed the screen.
 */
public class InputServer extends Thread implements MSG, ServerPart, HumanInputTracker
{
	/**
	 * Indexed by the viewer's button number 1-3. Index 0 holds no button mask.
	 */
	static final int[] BUTTONS = { 0, InputEvent.BUTTON1_DOWN_MASK, InputEvent.BUTTON2_DOWN_MASK, InputEvent.BUTTON3_DOWN_MASK };

	MessageReader min;
	SDesktopServerInstance instance;
	ScreenServer screen;
	Robot robot;
	KeyMapping keys;

	/**
	 * The masks of the buttons the viewer holds down. A move with any bit set counts as a drag.
	 */
	int buttonsDown = 0;
	/**
	 * Milliseconds of the last press, release, wheel, key or text input, and 0 before any. Mouse
	 * moves never change it.
	 */
	long lastAffectiveInput = 0;
	boolean alterNumLock = false;

	boolean die = false;

	public InputServer(SDesktopServerInstance instance, ScreenServer screen, InputStream input)
	{
		super("InputServerThread");
		this.instance = instance;
		this.screen = screen;
		min = new MessageReader(input);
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
		try
		{
			// No Robot, for example on a headless machine, does not end the session. Messages are
			// still read and dropped, so the link keeps being drained.
			try
			{
				robot = new Robot();
				// If this throws after the Robot was made, keys stays null and every typed
				// character counts as unmapped.
				keys = KeyMapping.getKeyMappingByCurrentLocaleOrDefault();
			}
			catch (Exception x)
			{
				log("[InputServer] No input on this machine: "+x);
			}
			while (!die)
			{
				m = min.read();
				if (robot != null)
					handleMessage(m);
			}
		}
		catch (IOException e)
		{
			System.out.println(e);
			log("Connection terminated");
		}
		catch (Throwable t)
		{
			log("An unclassified error occurred in InputServer: "+Debugger.getStackTrace(t));
			System.out.println("(Input Server) LAST MESSAGE:"+m);
		}
		instance.died();
	}

	public void handleMessage(Message m)
	{
		if (CentralDebugging.SHOW_ALL_INPUT_MESSAGES)
			log("[InputServer] "+m);
		int type = m.getType();
		if (type == INPUT_MOUSE_MOVE)
		{
			int x = m.getAsInt(0);
			int y = m.getAsInt(1);
			// A coordinate outside the sent screen moves the pointer to a valid point instead.
			if (screen.isCoordValid(x, y))
			{
				robot.mouseMove(screen.translateX(x), screen.translateY(y));
			}
			else
			{
				int[] valid = screen.getValidCoord();
				robot.mouseMove(valid[0], valid[1]);
			}
			// Stores the viewer's own coordinate, not the translated or substituted one.
			screen.setLastMousePosition(new Point(x, y));
			screen.setMouseDragging(buttonsDown != 0);
		}
		else if (type == INPUT_MOUSE_PRESS || type == INPUT_MOUSE_RELEASE)
		{
			// The mask is kept in buttonsDown so later moves know a drag is on.
			int button = BUTTONS[m.getAsInt(0)];
			if (type == INPUT_MOUSE_PRESS)
			{
				robot.mousePress(button);
				buttonsDown |= button;
			}
			else
			{
				robot.mouseRelease(button);
				buttonsDown &= ~button;
				// Clears dragging even if another button is still held. The next move sets it
				// again from buttonsDown.
				screen.setMouseDragging(false);
			}
			lastAffectiveInput = System.currentTimeMillis();
		}
		else if (type == INPUT_MOUSE_WHEEL)
		{
			robot.mouseWheel(m.getAsInt(0));
			lastAffectiveInput = System.currentTimeMillis();
		}
		else if (type == INPUT_KEY_PRESS || type == INPUT_KEY_RELEASE)
		{
			int vk = m.getAsInt(0);
			// Num Lock is dropped before the timestamp, so it does not count as input.
			if (alterNumLock && vk == KeyEvent.VK_NUM_LOCK)
				return;
			if (type == INPUT_KEY_PRESS)
				robot.keyPress(vk);
			else
				robot.keyRelease(vk);
			lastAffectiveInput = System.currentTimeMillis();
		}
		else if (type == INPUT_TYPE_TEXT)
		{
			typeText(m.getAsString(0));
			lastAffectiveInput = System.currentTimeMillis();
		}
		else
		{
			log("unrecognised input server message "+m);
		}
	}

	/**
	 * Types each character with the key and modifiers the layout gives it; a new line is Enter. A
	 * character the layout can't type is pasted when SEND_UNRECOGNISED_KEYS_AS_PASTE is set,
	 * otherwise skipped.
	 */
	private void typeText(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\n')
			{
				press(new int[] { KeyEvent.VK_ENTER });
				continue;
			}
			// null means the layout has no key for c, or no layout was loaded.
			int[] code = keys == null ? null : keys.getCodeAndModifiersFor(c);
			if (code == null)
			{
				if (CentralDebugging.SEND_UNRECOGNISED_KEYS_AS_PASTE)
				{
					// Replaces this machine's clipboard with the single character before pasting
					// it.
					ClipboardUtil.setClipboardAsText(""+c);
					sendPasteKeys();
				}
				else
				{
					log("[InputServer] No key for character "+c);
				}
				continue;
			}
			int mods = code[KeyMapping.INDEX_MODIFIERS];
			// Room for at most four modifiers plus the key itself.
			int[] seq = new int[5];
			int n = 0;
			// Modifiers go first, in this order. press() releases them after the key.
			if (keys.requiresShift(mods)) seq[n++] = KeyEvent.VK_SHIFT;
			if (keys.requiresControl(mods)) seq[n++] = KeyEvent.VK_CONTROL;
			if (keys.requiresAlt(mods)) seq[n++] = KeyEvent.VK_ALT;
			if (keys.requiresAltGraph(mods)) seq[n++] = KeyEvent.VK_ALT_GRAPH;
			seq[n++] = code[KeyMapping.INDEX_KCODE];
			if (CentralDebugging.KEYMAPPED_CHARACTERS_VERBOSE)
				log("[InputServer] "+c+" is key "+code[0]+" with modifiers "+mods);
			int[] keysToPress = new int[n];
			System.arraycopy(seq, 0, keysToPress, 0, n);
			press(keysToPress);
		}
	}

	/** presses the keys in order and releases them in reverse */
	private void press(int[] vks)
	{
		for (int i = 0; i < vks.length; i++)
			robot.keyPress(vks[i]);
		for (int i = vks.length-1; i >= 0; i--)
			robot.keyRelease(vks[i]);
	}

	public long mostRecentAffectiveInput()
	{
		return lastAffectiveInput;
	}

	/** pastes what is on the clipboard: Ctrl+V, or Cmd+V on macOS */
	public void sendPasteKeys()
	{
		// Without a Robot, pasting does nothing.
		if (robot == null)
			return;
		press(new int[] { OS.isMacOS() ? KeyEvent.VK_META : KeyEvent.VK_CONTROL, KeyEvent.VK_V });
	}

	/** while on, the viewer's Num Lock key is ignored, so this machine's Num Lock stays as it is */
	public void setAlterNumLock(boolean on)
	{
		alterNumLock = on;
	}

	/** the viewer says a file job it sent has finished */
	public void notifyJobFinished(Message m)
	{
		log("[InputServer] File transfer job finished "+m);
	}

	/**
	 * Files are written through a helper process only on Windows Vista and above, where the session
	 * may lack the rights; that helper is not part of this project, so files are written directly.
	 */
	public boolean isVistaFileTransferRequired()
	{
		return false;
	}

	public void vistaSetFileLength(String path, long len) throws IOException
	{
		// "rw" creates the file when it is absent, and setLength cuts it or extends it to len.
		RandomAccessFile f = new RandomAccessFile(path, "rw");
		f.setLength(len);
		f.close();
	}

	public void vistaWriteFilePath(String path, long pos, byte[] data) throws IOException
	{
		// The file is opened and closed for each piece, and pos is absolute, so pieces may come in
		// any order.
		RandomAccessFile f = new RandomAccessFile(path, "rw");
		f.seek(pos);
		f.write(data);
		f.close();
	}

	/**
	 * Nothing is left to close, since each write closes its own file.
	 */
	public void vistaCloseFile(String path)
	{
	}

	public void vistaSetLastMod(String path, long time)
	{
		new File(path).setLastModified(time);
	}
}
