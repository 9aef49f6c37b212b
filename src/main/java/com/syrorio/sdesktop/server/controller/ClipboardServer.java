/*
 * Serves the clipboard channel for one connection on its own thread, reading messages until the
 * stream fails and then reporting the instance as died. Incoming text is decompressed as UTF-8 and
 * put on the local clipboard, optionally followed by paste keys through the instance's input
 * server. A get request answers with the compressed clipboard text. A save request streams the
 * clipboard's files (recursing into folders) or its text, in a fixed sequence of messages that
 * ends in a completion or a failure message.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.utils.CompressionUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The Clipboard client's counterpart on-the-side-of-the-computer-being-controlled.
 *
 */
public class ClipboardServer extends Thread implements MSG, GC, ServerPart
{
	MessageReader min;
	MessageWriter mout;
	
	SDesktopServerController controller;
	SDesktopServerInstance instance;

	boolean die = false;
	
	public void die()
	{
		die = true;
	}

	public void log(String str)
	{
		System.out.println(str);
	}

	public ClipboardServer(
		SDesktopServerInstance instance,
		SDesktopServerController controller,
		InputStream input,
		OutputStream output)
	{
		super("ClipboardServerThread");
		this.controller = controller;
		this.instance = instance;

		min = new MessageReader(input);
		mout = new MessageWriter(output);
	}

	public void run()
	{
		Message m = null;
		try
		{
			// die is checked only between messages. Any IOException or other Throwable ends the
			// loop and falls through to died.
			while (!die)
			{
				m = min.read();
				handleMessage(m);
			}
		}
		catch (IOException ioe)
		{
			if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
				System.out.println("(Clipboard Server) LAST MESSAGE:"+m);
				ioe.printStackTrace();
			} else {
				System.out.println(ioe);
			}
			log("Connection terminated");
		}
		catch(Throwable t) {
			log("An unclassified error occurred in ClipboardServer: "+Debugger.getStackTrace(t));
			System.out.println("(Clipboard Server) LAST MESSAGE:"+m);
			t.printStackTrace();
		}
		instance.died();
	}

	/**
	 * Text last set by a paste request; a repeat of the same text skips setting the clipboard while
	 * it still holds that text, but the paste keys are still sent.
	 */
	String lastClipboard = "";
	
	/**
	 * Any exception while reading the clipboard counts as a mismatch, so the caller writes the
	 * clipboard again.
	 */
	private boolean clipboardHolds(String data) {
		try {
			return data.equals(ClipboardUtil.getClipboardAsText());
		} catch(Exception e) {
			return false;
		}
	}
	
	public void handleMessage(Message m) throws IOException
	{
		int type = m.getType();
		
		if (type == CLIP_PUTSTRING)
		{
			if(CentralDebugging.MSG_VERBOSE) {
				System.out.println("CLIP_PUTSTRING " + m);
			}
			byte[] bytes = (byte[]) m.get(0);
			String data = CompressionUtil.decompressString(bytes, "UTF-8");
			
			ClipboardUtil.setClipboardAsText(data);
		}
		else if(type == CLIP_PUTSTRING_AND_PASTE)
		{
			if(CentralDebugging.MSG_VERBOSE) {
				System.out.println("CLIP_PUTSTRING_AND_PASTE " + m);
			}
			byte[] bytes = (byte[]) m.get(0);
			String data = CompressionUtil.decompressString(bytes, "UTF-8");
			
			try {
				if(data != null) {
					// If "abc" is sent twice in a row while the clipboard still holds "abc", it is
					// set only once. If the clipboard changed in between, it is set again. A null
					// decompression result skips the set but not the paste keys.
					if(!data.equals(lastClipboard) || !clipboardHolds(data)) {
						ClipboardUtil.setClipboardAsText(data);
						lastClipboard = data;
					}
				}
			} catch(Exception e) {
			}
			
			// Sent even when setting the clipboard failed, because that exception is swallowed
			// above.
			instance.inputserver.sendPasteKeys();
		}
		else if (type == CLIP_GETSTRING)
		{
			if(CentralDebugging.MSG_VERBOSE) {
				System.out.println("CLIP_GETSTRING " + m);
			}
			
			try {
				Thread.sleep(75);
			} catch(Exception e) { 
				//to give time for copy operation to occur
			}
			
			// If reading or compressing fails, no reply is written, so the client receives nothing
			// for this request.
			try {
				String data = ClipboardUtil.getClipboardAsText();
				byte[] compressedData = CompressionUtil.compressString(data, "UTF-8");
				m = new Message(CLIP_PUTSTRING);
				m.append(compressedData);
				mout.write(m);
			} catch(Exception e) {
				//the clipboard may have something that throws illegal state exception at this end
			} 
		}
		else if(type == CLIP_SAVE)
		{
			if(CentralDebugging.MSG_VERBOSE) {
				System.out.println("CLIP_SAVE " + m);
			}
			String savepath = (String) m.get(0);
			Clipboard clipb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable transfer = clipb.getContents(this);
			try
			{
				List files = null;
				String text = null;
				// The file-list flavour is tried first. If it throws, the string flavour is used
				// with an empty file list, and if that also throws, the outer catch sends the
				// failure message.
				try
				{
					files = (List) transfer.getTransferData(DataFlavor.javaFileListFlavor);
					text = "";
				}
				catch(Exception e2)
				{
					// Unsupported flavors will ultimately throw a [Transferable.]UnsupportedFlavorException.
					files = new ArrayList();
					text = (String) transfer.getTransferData(DataFlavor.stringFlavor);
				}

				System.out.println("Sending clipboard packets (" + files.size() + " files)");
				// The sequence is 262146 with the save path, then for each file a 262147 header
				// and its 262148 data chunks, then 262151 with the text, and 262149 at the end.
				// When files were found, the text is empty but is still sent.
				m = new Message(262146);
				m.append(savepath);
				mout.write(m);
				for (int i = 0; i < files.size(); i++)
				{
					File file = (File) files.get(i);
					sendFile(file, file);
				}
				if(text != null)
				{
					m = new Message(262151);
					m.append(text);
					mout.write(m);
				}
				System.out.println("finished clipboard packets");
				m = new Message(262149);
				mout.write(m);
			}
			catch (Exception e)
			{
				System.out.println("clipboard transfer failure " + e);
				e.printStackTrace();
				m = new Message(262150);
				mout.write(m);
			}
		}
		else
		{
			log("unrecognised clipboard server message " + m);
		}
	}
	
	/**
	 * Example: base /a/docs and file /a/docs/x.txt give path "/a/docs/" of length 8 and pwd "docs"
	 * of length 4, so substring(3) yields "docs/x.txt". The check compares identity, not equality,
	 * so only the top-level call returns an empty string.
	 */
	private String getRelativeName(File base_calling, File file) throws IOException {
		if(base_calling == file) {
			return "";
		}
		String pwd = base_calling.getName();
		String path = base_calling.getCanonicalPath();
		String subpath = file.getCanonicalPath();
		if(!path.endsWith("/") && !path.endsWith("\\")) {
			path += File.separatorChar;
		}
		//keep the base directory's own name at the front of the relative path
		subpath = subpath.substring(path.length() - (pwd.length() + 1));
		return subpath;
	}
	
	private void sendFile(File base_calling, File file) throws IOException
	{
		String relname = getRelativeName(base_calling, file);
		if(base_calling == file || relname.length() == 0) {
			relname = file.getName();
		}
		System.out.println("Sending file " + base_calling.getAbsolutePath() + " // " + relname);

		boolean dir = file.isDirectory();
		// The header carries the relative name and file.length(), plus "DIR" for a folder, so the
		// receiver can tell folders from files by the extra field.
		Message m = new Message(262147);
		m.append(relname);
		m.append(file.length());
		if (dir) m.append("DIR");
		mout.write(m);

		if (dir)
		{
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				sendFile(base_calling, files[i]);
			}
		}
		else
		{
			InputStream fin = new BufferedInputStream(new FileInputStream(file));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[50000];
			int n = 0;
			// Each read adds up to 50000 bytes, and the buffer is sent once it passes 4096 bytes,
			// so a 10000-byte file goes as one chunk. The check after the loop sends any remainder
			// of 4096 bytes or less.
			while (n != -1)
			{
				n = fin.read(buf, 0, buf.length);
				if (n > 0) bout.write(buf, 0, n);
				if (bout.size() > 4096)
				{
					m = new Message(262148);
					m.append(bout.toByteArray());
					mout.write(m);
					bout.reset();
				}
			}
			if (bout.size() > 0)
			{
				m = new Message(262148);
				m.append(bout.toByteArray());
				mout.write(m);
			}
			fin.close();
		}
	}
}
