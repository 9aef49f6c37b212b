package com.syrorio.sdesktop.server.controller;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.gui.ServerGUI;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

/**
 * The desktop server: accepts viewers over NodeLink on a TCP port (the setting sdesktop.port,
 * default DEFAULT_PORT), or connects out to a listening viewer (callback), and runs one
 * SDesktopServerInstance per viewer. It keeps the chat users and relays chat and whiteboard
 * messages to every session.
 */
public class SDesktopServerController implements NodeLinkFactoryHandler, ServerUserInterface, MSG
{
	public static final int DEFAULT_PORT = 5950;

	/** this machine's name */
	public String myname;
	ServerGUI gui;
	int port;
	Node me = new Node();
	/**
	 * Ids start at 1 and are handed out under LOCK. The viewer gets its id in SESSION_WELCOME and
	 * sends it back in each SESSION_CHANNEL.
	 */
	int nextId = 1;

	/**
	 * Guards nextId, pending, instances and userHosts.
	 */
	Object LOCK = new Object();
	/**
	 * Integer id to session, for sessions still missing channel links. A session moves to
	 * instances once it starts.
	 */
	HashMap pending = new HashMap();
	ArrayList instances = new ArrayList();
	/** chat users: name to host, in the order they came */
	LinkedHashMap userHosts = new LinkedHashMap();

	/** main passes no lang (null); the texts are English either way */
	public SDesktopServerController(ResourceBundle lang)
	{
		try
		{
			myname = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException x)
		{
			myname = "localhost";
		}
		// Reads the system property, as in -Dsdesktop.port. A missing or non-numeric value gives
		// DEFAULT_PORT.
		port = Integer.getInteger("sdesktop.port", DEFAULT_PORT).intValue();
		try
		{
			// Listens on every network interface.
			me.acceptIncomingOn(new TcpEndpoint("0.0.0.0", port));
			new NodeLinkFactoryServer(me, this);
			System.out.println("[SDesktopServerController] Waiting for viewers on port "+port);
		}
		catch (Exception x)
		{
			System.out.println("[SDesktopServerController] Unable to wait for viewers on port "+port+": "+x);
			// -1 means not listening, and showStatus says so. connectOut still works.
			port = -1;
		}
	}

	public void setGUI(ServerGUI gui)
	{
		this.gui = gui;
		showStatus();
	}

	/**
	 * A link from a viewer. Its first message says what it is: a new session (SESSION_HELLO) or a
	 * channel of one (SESSION_CHANNEL).
	 */
	public void nodeLinkConnected(NodeLink nl)
	{
		try
		{
			Message m = new MessageReader(nl.getInputStream()).read();
			if (m.getType() == SESSION_HELLO)
				newSession(nl, m.getAsString(0), m.getAsString(1));
			else if (m.getType() == SESSION_CHANNEL)
				addChannel(m.getAsInt(0), m.getAsInt(1), nl);
			else
				throw new IOException("Unexpected first message "+m);
		}
		catch (Exception x)
		{
			// Any failure, such as an odd first message or an unknown id, drops only this link.
			System.out.println("[SDesktopServerController] Dropping a link: "+x);
			nl.stop();
		}
	}

	private SDesktopServerInstance newSession(NodeLink nl, String user, String host) throws IOException
	{
		SDesktopServerInstance instance;
		synchronized (LOCK)
		{
			// Made under LOCK so ids stay unique. Making the session already starts warming up the
			// grabber.
			instance = new SDesktopServerInstance(this, nextId++, nl, user, host);
			pending.put(new Integer(instance.id), instance);
		}
		// Written only after the session is in pending, so channels sent straight after the
		// welcome find it.
		Message m = new Message(SESSION_WELCOME);
		m.append(instance.id);
		m.append(myname);
		new MessageWriter(nl.getOutputStream()).write(m);
		return instance;
	}

	private void addChannel(int id, int channel, NodeLink nl)
	{
		SDesktopServerInstance instance;
		synchronized (LOCK)
		{
			instance = (SDesktopServerInstance)pending.get(new Integer(id));
		}
		// An id that is unknown, already started or dead is not in pending, so its link is
		// stopped.
		if (instance == null)
			nl.stop();
		else
			instance.addChannel(channel, nl);
	}

	/**
	 * Callback: connects to a viewer that listens at host:port and opens the session's links to it.
	 */
	public void connectOut(String host, int port) throws Exception
	{
		Node viewer = new Node("viewer@"+host+":"+port);
		me.setRemoteNodeAddress(viewer, new TcpEndpoint(host, port));
		NodeLink main = new NodeLink(me, viewer);
		SDesktopServerInstance instance;
		try
		{
			// When connecting out, the viewer still speaks first, with SESSION_HELLO.
			Message m = new MessageReader(main.getInputStream()).read();
			if (m.getType() != SESSION_HELLO)
				throw new IOException("Unexpected first message "+m);
			instance = newSession(main, m.getAsString(0), m.getAsString(1));
		}
		catch (Exception x)
		{
			main.stop();
			throw x;
		}
		try
		{
			// Channels are opened in order. Each is announced to the viewer before the session
			// gets it, and the last one starts the session.
			for (int i = 1; i <= SDesktopServerInstance.CHANNELS; i++)
			{
				NodeLink nl = new NodeLink(me, viewer);
				Message m = new Message(SESSION_CHANNEL);
				m.append(instance.id);
				m.append(i);
				new MessageWriter(nl.getOutputStream()).write(m);
				instance.addChannel(i, nl);
			}
		}
		catch (Exception x)
		{
			// Stops the links opened so far and removes the session from pending.
			instance.died();
			throw x;
		}
	}

	void instanceStarted(SDesktopServerInstance instance)
	{
		synchronized (LOCK)
		{
			pending.remove(new Integer(instance.id));
			instances.add(instance);
		}
		showStatus();
	}

	void instanceDied(SDesktopServerInstance instance)
	{
		synchronized (LOCK)
		{
			pending.remove(new Integer(instance.id));
			instances.remove(instance);
		}
		showStatus();
	}

	private SDesktopServerInstance[] getInstances()
	{
		synchronized (LOCK)
		{
			// A copy, so broadcasts run without holding LOCK.
			return (SDesktopServerInstance[])instances.toArray(new SDesktopServerInstance[0]);
		}
	}

	private void showStatus()
	{
		if (gui == null)
			return;
		String where = port == -1 ? "not waiting for viewers" : "waiting for viewers on port "+port;
		synchronized (LOCK)
		{
			int n = instances.size();
			// Example: "2 viewers connected, waiting for viewers on port 5950".
			gui.setStatus((n == 0 ? "No viewer connected" : n+" viewer"+(n == 1 ? "" : "s")+" connected")+", "+where);
		}
	}

	public void registerUser(String user, String host)
	{
		synchronized (LOCK)
		{
			// A name already present keeps its place and gets the new host.
			userHosts.put(user, host);
		}
	}

	/** does nothing for a user not registered */
	public void unregisterUser(String user)
	{
		synchronized (LOCK)
		{
			userHosts.remove(user);
		}
		if (gui != null)
			setUserList(getUserList());
	}

	public Object[] getRegisteredUsers()
	{
		synchronized (LOCK)
		{
			// A copy of the names in arrival order.
			return userHosts.keySet().toArray();
		}
	}

	public String getUserHost(String user)
	{
		synchronized (LOCK)
		{
			return (String)userHosts.get(user);
		}
	}

	private String[] getUserList()
	{
		Object[] u = getRegisteredUsers();
		String[] list = new String[u.length];
		for (int i = 0; i < u.length; i++)
			list[i] = u[i]+" ("+getUserHost((String)u[i])+")";
		return list;
	}

	/** shows the users in the window, if there is one */
	public void setUserList(String[] users)
	{
		if (gui != null)
			gui.setUserList(users);
	}

	/**
	 * A chat message, [text, user, host], to every session and the window.
	 */
	public void broadcastMessage(Message m)
	{
		if (gui != null)
			gui.chatMessage(m.getAsString(m.length()-2), m.getAsString(0));
		SDesktopServerInstance[] all = getInstances();
		for (int i = 0; i < all.length; i++)
		{
			try
			{
				// A session that fails to take the message does not stop the others.
				all[i].chat.broadcastMessage(m);
			}
			catch (IOException x)
			{
				System.out.println("[SDesktopServerController] Unable to pass on chat: "+x);
			}
		}
	}

	/** a whiteboard message to every session */
	public void broadcastWhiteboard(Message m)
	{
		SDesktopServerInstance[] all = getInstances();
		for (int i = 0; i < all.length; i++)
		{
			try
			{
				all[i].whiteboard.broadcastWhiteboard(m);
			}
			catch (IOException x)
			{
				System.out.println("[SDesktopServerController] Unable to pass on whiteboard: "+x);
			}
		}
	}
}
