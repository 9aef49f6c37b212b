/*
 * Serves one chat connection on its own thread. It registers the user with the shared controller
 * and forwards each incoming chat message to the controller, tagged with the sender's name and
 * host. A helper thread pushes the registered user list every three seconds. Both threads write to
 * the same MessageWriter, so writes go through a common lock. When either thread ends, it
 * unregisters the user and reports the instance as died.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * The Chat client's counterpart on-the-side-of-the-computer-being-controlled.
 * 
 * 
 */
public class ChatServer extends Thread implements MSG, GC, ServerPart
{
	MessageReader min;
	MessageWriter mout;

	SDesktopServerInstance instance;
	SDesktopServerController controller;
	ServerUserInterface sui;
	String username;
	String hostname;

	/**
	 * Guards mout so that a rebroadcast chat message and a user-list message written from
	 * different threads don't interleave on the stream.
	 */
	Object mout_lock = new Object();

	boolean die = false;
	
	/**
	 * Only sets a flag. The read loop checks it between messages, so a thread blocked in read
	 * keeps waiting until a message arrives or the stream fails.
	 */
	public void die()
	{
		die = true;
	}

	public void log(String str)
	{
		System.out.println(str);
	}

	public ChatServer(
		SDesktopServerInstance instance,
		SDesktopServerController controller,
		ServerUserInterface sui,
		InputStream input,
		OutputStream output,
		String username,
		String hostname)
	{
		super("ChatServerThread");
		this.controller = controller;
		this.username = username;
		this.hostname = hostname;
		this.instance = instance;
		this.sui = sui;
		min = new MessageReader(input);
		mout = new MessageWriter(output);
	}

	public void run()
	{
		Message m = null;
		controller.registerUser(username, hostname);
		try {
			new UserListBroadcaster(this).start();
			while (!die)
			{
				m = min.read();
				handleMessage(m);
			}
		}
		catch (IOException ioe) {
			if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
				System.out.println("(Chat Server) LAST MESSAGE:"+m);
				ioe.printStackTrace();
			} else {
				System.out.println(ioe);
			}
			log("Connection terminated");
		}
		catch(Throwable t) {
			log("An unclassified error occurred in ChatServer: "+Debugger.getStackTrace(t));
			System.out.println("(Chat Server) LAST MESSAGE:"+m);
			t.printStackTrace();
		}
		controller.unregisterUser(username);
		instance.died();
	}

	public void broadcastMessage(Message m) throws IOException {
		synchronized(mout_lock) {
			if(CentralDebugging.MSG_VERBOSE) {
				System.out.println("MESSAGE_SEND (re-broadcast) " + m);
			}
			mout.write(m);
		}
	}

	/**
	 * Uses the same lock as broadcastMessage. It is logged only under the all-messages setting
	 * because it fires every three seconds.
	 */
	public void broadcastUserList(Message m) throws IOException {
		synchronized(mout_lock) {
			if(CentralDebugging.MSG_VERBOSE_ALL) {
				System.out.println("MESSAGE_USERLIST (re-broadcast) " + m);
			}
			mout.write(m);
		}
	}

	public void handleMessage(Message m) throws IOException
	{
		int type = m.getType();
		if (type == MESSAGE_SEND) {
			if(CentralDebugging.MSG_VERBOSE) {
				System.out.println("MESSAGE_SEND (broadcast) " + m);
			}
			// Sender name and host go after the message's own fields, so recipients find them as
			// the last two entries.
			m.append(username);
			m.append(hostname);
			controller.broadcastMessage(m);
		} else {
			log("unrecognised chat server message " + m);
		}
	}

	static class UserListBroadcaster extends Thread {

		final ChatServer chatServer;

		UserListBroadcaster(ChatServer cs) {
			this.chatServer= cs;
		}

		@Override
		public void run() {
			try {
				while (!chatServer.die) {
					try {
						Thread.sleep(3000);
					} catch(InterruptedException ie) { }
					// The message holds the user count, then one "name (host)" string per user.
					// For one user bob on pc1 it is 1, "bob (pc1)". The same strings go to the
					// local interface.
					Message m = new Message(MESSAGE_USERLIST);
					Object[] users = chatServer.controller.getRegisteredUsers();
					// each entry is converted to a string by concatenation rather than a cast
					String [] usernames = new String[users.length];
					m.append(users.length);
					for (int i = 0; i < users.length; i++) {
						String cuser = "" + users[i];
						m.append(cuser + " (" + chatServer.controller.getUserHost(cuser) + ")");
						usernames[i] = cuser + " (" + chatServer.controller.getUserHost(cuser) + ")";
					}

					chatServer.sui.setUserList(usernames);
					chatServer.broadcastUserList(m);
				}
			} catch (Exception e) {
				System.out.println("Userlist Broadcaster died " + e);
				e.printStackTrace();
			}
			// Reached when the loop ends, through either die or an exception, so the user is
			// unregistered here as well as at the end of run.
			chatServer.controller.unregisterUser(chatServer.username);
			chatServer.instance.died();
		}
	}
}
