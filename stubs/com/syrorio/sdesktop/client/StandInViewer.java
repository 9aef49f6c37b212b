package com.syrorio.sdesktop.client;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerInstance;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;
import com.syrorio.shelp.util.ProcessCache;
import com.syrorio.utils.CompressionUtil;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageUtils;
import com.syrorio.utils.message.MessageWriter;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import utils.progtools.MemoryCache;
import utils.stream.StreamUtils;

/**
 * STAND-IN for the technician's viewer, a program that is not part of this project: a small
 * command-line viewer for trying the desktop server. It connects to the server (or waits for the
 * server's callback), joins the session under a user name, and then takes commands on standard
 * input (see USAGE); what comes back is printed. It decodes the screen updates into an image.
 */
public class StandInViewer implements MSG, GC
{
	static final String USAGE =
		"StandInViewer connect HOST:PORT USER | listen PORT USER\n"
		+"commands: chat TEXT | clip TEXT | getclip | tool ID on|off [TITLE [TEXT]]\n"
		+"  | send FILE REMOTEDIR | sendas FILE REMOTEDIR NAME | screen PNGFILE\n"
		+"  | move X Y | click X Y [BUTTON] | type TEXT | key VK | quit";

	Node me = new Node();
	String user;
	NodeLink[] links = new NodeLink[SDesktopServerInstance.CHANNELS+1];
	MessageWriter[] outs = new MessageWriter[links.length];
	int sessionId;
	public Screen screen = new Screen();
	String lastUsers = "";
	int jobs = 0;

	public StandInViewer(String user)
	{
		this.user = user;
	}

	/** connects to the server at host:port and opens the session's links */
	public void connect(String host, int port) throws Exception
	{
		Node server = new Node("server@"+host+":"+port);
		me.setRemoteNodeAddress(server, new TcpEndpoint(host, port));
		join(new NodeLink(me, server));
		for (int i = 1; i < links.length; i++)
		{
			NodeLink nl = new NodeLink(me, server);
			Message m = new Message(SESSION_CHANNEL);
			m.append(sessionId);
			m.append(i);
			new MessageWriter(nl.getOutputStream()).write(m);
			links[i] = nl;
		}
		started();
	}

	/** waits on port for the server to connect (callback) and open the session's links */
	public void listen(int port) throws Exception
	{
		me.acceptIncomingOn(new TcpEndpoint("0.0.0.0", port));
		new NodeLinkFactoryServer(me, new NodeLinkFactoryHandler()
		{
			public void nodeLinkConnected(NodeLink nl)
			{
				try
				{
					if (links[0] == null)
					{
						join(nl);
						return;
					}
					Message m = new MessageReader(nl.getInputStream()).read();
					links[m.getAsInt(1)] = nl;
					synchronized (StandInViewer.this)
					{
						StandInViewer.this.notifyAll();
					}
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
			}
		});
		System.out.println("Waiting for the server on port "+port);
		synchronized (this)
		{
			while (Arrays.asList(links).contains(null))
				wait();
		}
		started();
	}

	void join(NodeLink main) throws IOException
	{
		links[0] = main;
		Message m = new Message(SESSION_HELLO);
		m.append(user);
		m.append(InetAddress.getLocalHost().getHostName());
		new MessageWriter(main.getOutputStream()).write(m);
		m = new MessageReader(main.getInputStream()).read();
		sessionId = m.getAsInt(0);
		System.out.println("Joined session "+sessionId+" on "+m.getAsString(1));
	}

	void started()
	{
		for (int i = 0; i < links.length; i++)
			outs[i] = new MessageWriter(links[i].getOutputStream());
		for (int i = 0; i < links.length; i++)
			if (i != SDesktopServerInstance.CHANNEL_INPUT && i != SDesktopServerInstance.CHANNEL_FILES)
				reader(i);
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				stop();
			}
		});
	}

	public void stop()
	{
		for (int i = 0; i < links.length; i++)
			if (links[i] != null)
				links[i].stop();
	}

	void reader(final int channel)
	{
		new Thread("StandInViewer-"+channel)
		{
			public void run()
			{
				MessageReader min = new MessageReader(links[channel].getInputStream());
				try
				{
					while (true)
						received(min.read());
				}
				catch (IOException x)
				{
					System.out.println("Channel "+channel+" closed: "+x.getMessage());
				}
			}
		}.start();
	}

	/** a message from the server: printed, or decoded for the screen */
	public void received(Message m) throws IOException
	{
		int type = m.getType();
		if (type == MESSAGE_SEND)
		{
			System.out.println("chat from "+m.getAsString(m.length()-2)+" ("+m.getAsString(m.length()-1)+"): "+m.getAsString(0));
		}
		else if (type == MESSAGE_USERLIST)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 1; i < m.length(); i++)
				sb.append(i == 1 ? "" : ", ").append(m.getAsString(i));
			if (!sb.toString().equals(lastUsers))
				System.out.println("users: "+sb);
			lastUsers = sb.toString();
		}
		else if (type == CLIP_PUTSTRING)
		{
			System.out.println("clipboard: "+CompressionUtil.decompressString((byte[])m.get(0), "UTF-8"));
		}
		else if (type >= 0x30000 && type < 0x40000)
		{
			screen.received(m);
		}
		else
		{
			System.out.println("received "+m);
		}
	}

	public void send(int channel, Message m) throws IOException
	{
		outs[channel].write(m);
	}

	/** runs one command line; false for quit */
	public boolean command(String line) throws Exception
	{
		String[] w = line.trim().split("\\s+", 2);
		String cmd = w[0];
		String rest = w.length > 1 ? w[1] : "";
		String[] a = rest.split("\\s+");
		Message m;
		if (cmd.equals("quit"))
		{
			return false;
		}
		else if (cmd.equals("chat"))
		{
			m = new Message(MESSAGE_SEND);
			m.append(rest);
			send(SDesktopServerInstance.CHANNEL_CHAT, m);
		}
		else if (cmd.equals("clip"))
		{
			m = new Message(CLIP_PUTSTRING);
			m.append(CompressionUtil.compressString(rest, "UTF-8"));
			send(SDesktopServerInstance.CHANNEL_CLIPBOARD, m);
		}
		else if (cmd.equals("getclip"))
		{
			send(SDesktopServerInstance.CHANNEL_CLIPBOARD, new Message(CLIP_GETSTRING));
		}
		else if (cmd.equals("tool"))
		{
			String[] t = rest.split("\\s+", 4);
			m = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
			m.append(Integer.decode(t[0]).intValue());
			m.append(t[1].equals("on"));
			m.append(t.length > 2 ? t[2] : "");
			m.append(t.length > 3 ? t[3] : "");
			send(0, m);
		}
		else if (cmd.equals("send"))
		{
			File f = new File(a[0]).getAbsoluteFile();
			FTPUtil.putFile(++jobs, 200200, new WholeFiles(), outs[SDesktopServerInstance.CHANNEL_FILES],
				f.getParent(), a[1], f.getName());
		}
		else if (cmd.equals("sendas"))
		{
			sendAs(new File(a[0]), a[1], a.length > 2 ? a[2] : "");
		}
		else if (cmd.equals("screen"))
		{
			screen.grab(this, new File(a[0]));
		}
		else if (cmd.equals("move") || cmd.equals("click"))
		{
			m = new Message(INPUT_MOUSE_MOVE);
			m.append(Integer.parseInt(a[0]));
			m.append(Integer.parseInt(a[1]));
			send(SDesktopServerInstance.CHANNEL_INPUT, m);
			if (cmd.equals("click"))
			{
				int button = a.length > 2 ? Integer.parseInt(a[2]) : 1;
				m = new Message(INPUT_MOUSE_PRESS);
				m.append(button);
				send(SDesktopServerInstance.CHANNEL_INPUT, m);
				m = new Message(INPUT_MOUSE_RELEASE);
				m.append(button);
				send(SDesktopServerInstance.CHANNEL_INPUT, m);
			}
		}
		else if (cmd.equals("type"))
		{
			m = new Message(INPUT_TYPE_TEXT);
			m.append(rest);
			send(SDesktopServerInstance.CHANNEL_INPUT, m);
		}
		else if (cmd.equals("key"))
		{
			m = new Message(INPUT_KEY_PRESS);
			m.append(Integer.decode(a[0]).intValue());
			send(SDesktopServerInstance.CHANNEL_INPUT, m);
			m = new Message(INPUT_KEY_RELEASE);
			m.append(Integer.decode(a[0]).intValue());
			send(SDesktopServerInstance.CHANNEL_INPUT, m);
		}
		else if (cmd.length() > 0)
		{
			System.out.println(USAGE);
		}
		return true;
	}

	/** sends one file into remotedir under the given name, in one piece, the way FTPUtil does */
	void sendAs(File f, String remotedir, String name) throws IOException
	{
		FileInputStream in = new FileInputStream(f);
		byte[] dat = StreamUtils.readAll(in);
		in.close();
		MessageWriter mout = outs[SDesktopServerInstance.CHANNEL_FILES];
		Message m = new Message(FTP_BASEDIR);
		m.append(remotedir);
		mout.write(m);
		m = new Message(FTP_FILE);
		m.append(name);
		m.append(f.getAbsoluteFile().getParent());
		m.append(dat.length);
		m.append(0L);
		m.append(f.lastModified());
		mout.write(m);
		m = new Message(FTP_DATA);
		m.append(dat);
		mout.write(m);
		mout.write(new Message(FTP_FILEEND));
		m = new Message(FTP_END);
		m.append(remotedir);
		mout.write(m);
	}

	/** every file is sent whole: the stand-in never resumes */
	static class WholeFiles implements FTPUtilServer
	{
		public long[] getStartPoints(File[] files, String remotePath)
		{
			return new long[files.length];
		}

		public long getStartPoint(File f, String remoteDir, String name)
		{
			return 0;
		}
	}

	/**
	 * The server's screen as last sent, decoded from the screen messages (the layouts are those
	 * ScreenServer and ScreenDataBatch write, under the CentralDebugging settings). Chunks sent with
	 * a cache id are kept in a cache as big as the server's, which drops the same chunks.
	 */
	public static class Screen implements MSG, GC
	{
		public int width, height;
		public int[] pixels = new int[0];
		MemoryCache cache = ProcessCache.getEquivalentCacheCustomerSide();
		int updates = 0;
		/** the last update: its chunks, those sent as cache references, the rows it moved */
		public int chunks, cachedChunks, movedRows;

		/** updates the screen (request) and writes it as PNG */
		public void grab(StandInViewer viewer, File png) throws Exception
		{
			request(viewer);
			synchronized (this)
			{
				BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				img.setRGB(0, 0, width, height, pixels, 0, width);
				ImageIO.write(img, "png", png);
			}
			System.out.println("Wrote "+png);
		}

		/**
		 * Asks for the whole screen in full colour (every pixel of a changed chunk, so black stays
		 * black) and waits up to 5 s for the update; none comes when nothing changed. False if
		 * none came.
		 */
		public boolean request(StandInViewer viewer) throws Exception
		{
			int before;
			synchronized (this)
			{
				before = updates;
			}
			Message m = new Message(SCREEN_GRAB);
			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
			{
				m.append(0);
				m.append(width<<16|height);
				// enc, fil, comp, scal, colour depth (0: all) and delay, packed
				m.append(ENC_COLOUR<<29|(FIL_CHUNKS_64-50)<<27|(COMP_NONE-100)<<24);
			}
			else
			{
				int[] v = { 0, 0, width, height, ENC_COLOUR, FIL_CHUNKS_64, COMP_NONE, 150 };
				for (int i = 0; i < v.length; i++)
					m.append(v[i]);
			}
			viewer.send(SDesktopServerInstance.CHANNEL_SCREEN, m);
			synchronized (this)
			{
				long until = System.currentTimeMillis()+5000;
				while (updates == before && System.currentTimeMillis() < until)
					wait(Math.max(1, until-System.currentTimeMillis()));
				return updates != before;
			}
		}

		public synchronized void received(Message m) throws IOException
		{
			int type = m.getType();
			if (type == SCREEN_SIZE)
			{
				int w = m.getAsInt(2);
				int h = m.getAsInt(3);
				if (w != width || h != height)
					pixels = new int[w*h];
				width = w;
				height = h;
				System.out.println("screen "+w+"x"+h+", "+m.getAsInt(4)+" screen(s)");
			}
			else if (type == SCREEN_PACKETS_START)
			{
				chunks = 0;
				cachedChunks = 0;
				movedRows = 0;
			}
			else if (type == SCREEN_BATCH)
			{
				DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream((byte[])m.get(0))));
				while (true)
				{
					byte[] mb;
					try
					{
						mb = new byte[in.readInt()];
					}
					catch (EOFException x)
					{
						break;
					}
					in.readFully(mb);
					byte[] extra = new byte[in.readInt()];
					in.readFully(extra);
					Message b = MessageUtils.bytesToMessage(mb);
					if (b.getType() == SCREEN_CACHED_PACKET)
						cached(b);
					else if (b.getType() == SCREEN_TRANSLATE)
						translate(b, extra);
					else
						chunk(b, extra);
				}
			}
			else if (type == SCREEN_PACKET || type == SCREEN_PACKET_PAINT_NOW)
			{
				chunk(m, null);
			}
			else if (type == SCREEN_CACHED_PACKET)
			{
				cached(m);
			}
			else if (type == SCREEN_TRANSLATE)
			{
				translate(m, null);
			}
			else if (type == SCREEN_CACHE_CLEARED)
			{
				cache.clear();
			}
			else if (type == SCREEN_PACKETS_END || type == SCREEN_PACKETS_END_EMPTY)
			{
				System.out.println("screen update: "+chunks+" chunks, "+cachedChunks+" from the cache, "+movedRows+" rows moved");
				updates++;
				notifyAll();
			}
		}

		void cached(Message m)
		{
			chunks++;
			cachedChunks++;
			int[] c = (int[])cache.getFromCache(m.get(4));
			if (c == null)
				System.out.println("No cached chunk "+m);
			else
				paint(m.getAsInt(0), m.getAsInt(1), m.getAsInt(2), m.getAsInt(3), c);
		}

		/** dx, dy, then x, y, w per scanline, in the message or in extra */
		void translate(Message m, byte[] extra)
		{
			int dx = m.getAsInt(0);
			int dy = m.getAsInt(1);
			int[] lines = new int[extra == null ? m.length()-2 : extra.length/4];
			for (int i = 0; i < lines.length; i++)
				lines[i] = extra == null ? m.getAsInt(i+2) : ByteBuffer.wrap(extra).getInt(i*4);
			for (int i = 0; i+2 < lines.length; i += 3)
				System.arraycopy(pixels, lines[i+1]*width+lines[i], pixels, (lines[i+1]+dy)*width+lines[i]+dx, lines[i+2]);
			movedRows += lines.length/3;
		}

		void chunk(Message m, byte[] extra) throws IOException
		{
			int x, y, w, h, enc, comp;
			boolean blackIsEmpty;
			byte[] data;
			Object uid = null;
			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
			{
				int a = m.getAsInt(0), b = m.getAsInt(1), c = m.getAsInt(2);
				x = a>>>16;
				y = a&0xffff;
				w = b>>>16;
				h = b&0xffff;
				comp = 100+(c&7);
				blackIsEmpty = (c>>3&1) == 1;
				enc = c>>>6;
				data = (byte[])m.get(3);
				if (CentralDebugging.CACHE_ALL_CHUNKS)
					uid = m.get(5);
			}
			else
			{
				x = m.getAsInt(0);
				y = m.getAsInt(1);
				w = m.getAsInt(2);
				h = m.getAsInt(3);
				enc = m.getAsInt(4);
				blackIsEmpty = m.getAsBoolean(6);
				comp = m.getAsInt(7);
				data = (byte[])m.get(8);
				if (CentralDebugging.CACHE_ALL_CHUNKS)
					uid = m.get(11);
			}
			if (extra != null)
				data = extra;
			if (comp == COMP_GZIP)
				data = StreamUtils.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
			paint(x, y, w, h, decode(data, w*h, (enc & ENC_COLOUR) != 0, blackIsEmpty));
			chunks++;
			if (uid != null)
			{
				int[] c = new int[w*h];
				for (int j = 0; j < h; j++)
					System.arraycopy(pixels, (y+j)*width+x, c, j*w, w);
				cache.addToCache(uid, c, 4L*w*h);
			}
		}

		/** the chunk's pixels as RGB, -1 where unchanged */
		static int[] decode(byte[] b, int n, boolean colour, boolean blackIsEmpty)
		{
			int[] out = new int[n];
			if (colour && CentralDebugging.SCR_USE_COLOUR_RLE)
			{
				int hdr = b[0]&0xff;
				int p = 1;
				if (hdr == 0)
				{
					for (int i = 0; i < n; i++, p += 3)
						out[i] = rgb(b, p);
				}
				else if (hdr == 1)
				{
					Arrays.fill(out, rgb(b, 1));
				}
				else
				{
					int[] pal = new int[hdr];
					for (int k = 0; k < hdr; k++, p += 3)
						pal[k] = rgb(b, p);
					if (hdr <= 16)
					{
						// packed indices, first pixel in the high bits
						int bits = hdr == 2 ? 1 : hdr <= 4 ? 2 : 4;
						int per = 8/bits;
						for (int i = 0; i < n; i++)
							out[i] = pal[(b[p+i/per]>>((per-1-i%per)*bits)) & ((1<<bits)-1)];
					}
					else
					{
						// index, or index|0x80 then the run length less one as 255s and the rest
						for (int i = 0; i < n; )
						{
							int v = b[p++]&0xff;
							int run = 1;
							if ((v & 0x80) != 0)
							{
								int r;
								do
								{
									r = b[p++]&0xff;
									run += r;
								} while (r == 255);
							}
							Arrays.fill(out, i, Math.min(n, i+run), pal[v&0x7f]);
							i += run;
						}
					}
				}
			}
			else
			{
				for (int i = 0; i < n; i++)
				{
					int g = b[i]&0xff;
					out[i] = colour ? rgb(b, 3*i) : g<<16|g<<8|g;
				}
			}
			if (blackIsEmpty)
				for (int i = 0; i < n; i++)
					if (out[i] == 0)
						out[i] = -1;
			return out;
		}

		static int rgb(byte[] b, int p)
		{
			return (b[p]&0xff)<<16|(b[p+1]&0xff)<<8|(b[p+2]&0xff);
		}

		void paint(int x, int y, int w, int h, int[] px)
		{
			for (int j = 0; j < h && y+j < height; j++)
				for (int i = 0; i < w && x+i < width; i++)
					if (px[j*w+i] != -1)
						pixels[(y+j)*width+x+i] = px[j*w+i];
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.out.println(USAGE);
			return;
		}
		StandInViewer v = new StandInViewer(args[2]);
		if (args[0].equals("listen"))
		{
			v.listen(Integer.parseInt(args[1]));
		}
		else
		{
			int colon = args[1].lastIndexOf(':');
			v.connect(args[1].substring(0, colon), Integer.parseInt(args[1].substring(colon+1)));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			try
			{
				if (!v.command(line))
					break;
			}
			catch (Exception x)
			{
				System.out.println("Failed: "+x);
			}
		}
		v.stop();
		System.exit(0);
	}
}
