/*
 * Builds the desktop server's window and passes its actions to the controller. The constructor
 * lays out the name and status labels, the user list, the chat area with its entry field, and the
 * callback button. init stores the controller and shows the window on the Swing event thread.
 * setStatus, setUserList and chatMessage may be called from any thread, because each hands its
 * change to the event thread through invokeLater. Pressing Enter in the entry field broadcasts a
 * chat message, and the button connects out to a viewer on a thread of its own.
 */
package com.syrorio.sdesktop.server.gui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.utils.message.Message;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The desktop server's window: this machine's name, the connection state, the connected users and
 * the chat, and a button to connect out to a viewer (callback).
 */
public class ServerGUI implements ServerUserInterface, MSG
{
	JFrame parent;
	/**
	 * Read only in init: when true, the window is built but never made visible.
	 */
	boolean hidden;
	JFrame frame;
	JLabel name = new JLabel();
	JLabel status = new JLabel("Starting");
	JList users = new JList();
	JTextArea chat = new JTextArea(12, 30);
	JTextField say = new JTextField();
	SDesktopServerController controller;

	/**
	 * parent, title and icon may be null; a hidden window is not shown; unless keepRunningOnClose,
	 * closing the window ends the program.
	 */
	public ServerGUI(JFrame parent, String title, Image icon, boolean hidden, boolean keepRunningOnClose)
	{
		this.parent = parent;
		this.hidden = hidden;
		frame = new JFrame(title == null ? "Desktop Server" : title);
		// With no icon given, the branding logo is used; if that is null too, the frame keeps the
		// platform's default icon.
		if (icon == null)
		{
			ImageIcon logo = ClientBranding.get().getLogo32(true);
			icon = logo == null ? null : logo.getImage();
		}
		if (icon != null)
			frame.setIconImage(icon);
		// HIDE_ON_CLOSE only hides the frame, so the JVM and the server keep running;
		// EXIT_ON_CLOSE ends the JVM.
		frame.setDefaultCloseOperation(keepRunningOnClose ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.EXIT_ON_CLOSE);
		chat.setEditable(false);
		chat.setLineWrap(true);

		JPanel top = new JPanel(new GridLayout(2, 1));
		top.add(name);
		top.add(status);
		top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		JPanel left = new JPanel(new BorderLayout());
		left.add(new JLabel("Connected users"), BorderLayout.NORTH);
		left.add(new JScrollPane(users));
		JPanel right = new JPanel(new BorderLayout());
		right.add(new JLabel("Chat"), BorderLayout.NORTH);
		right.add(new JScrollPane(chat));
		right.add(say, BorderLayout.SOUTH);

		JButton callback = new JButton("Connect to a viewer...");
		callback.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				requestCallbackConnection();
			}
		});
		say.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				sendChat();
			}
		});

		frame.getContentPane().add(top, BorderLayout.NORTH);
		frame.getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right));
		frame.getContentPane().add(callback, BorderLayout.SOUTH);
		frame.pack();
	}

	/** shows the window for the controller, with this machine's name */
	public void init(SDesktopServerController controller, final String myName)
	{
		this.controller = controller;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				name.setText("This machine: "+myName);
				frame.setLocationRelativeTo(parent);
				// The location is set before the frame is shown so it opens centred on parent, or
				// on the screen when parent is null.
				frame.setVisible(!hidden);
			}
		});
	}

	/**
	 * Also called from the callback thread when a connection fails; the label changes later, on
	 * the event thread.
	 */
	public void setStatus(final String text)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				status.setText(text);
			}
		});
	}

	public void setUserList(final String[] list)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				users.setListData(list);
			}
		});
	}

	public void chatMessage(final String user, final String text)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				chat.append(user+": "+text+"\n");
			}
		});
	}

	/** sends what is typed to every viewer, as this machine's user */
	void sendChat()
	{
		String text = say.getText();
		// The field is cleared before the check, so empty text, or text typed before init, is
		// simply discarded.
		say.setText("");
		if (text.length() == 0 || controller == null)
			return;
		// The fields go in this order: the text, the OS login name, then the controller's machine
		// name.
		Message m = new Message(MESSAGE_SEND);
		m.append(text);
		m.append(System.getProperty("user.name"));
		m.append(controller.myname);
		controller.broadcastMessage(m);
	}

	/**
	 * Asks for the address (host:port) of a viewer that waits for this server, unless the setting
	 * sdesktop.callback gives it, and connects to it.
	 */
	public void requestCallbackConnection()
	{
		// When the sdesktop.callback property is set, it is used and no dialog appears.
		String address = System.getProperty("sdesktop.callback");
		if (address == null)
			address = JOptionPane.showInputDialog(frame, "Address of the viewer to connect to (host:port)");
		if (address == null || address.trim().length() == 0)
			return;
		// Splitting at the last colon keeps any earlier colons in the host. "viewer:5500" gives
		// host "viewer" and port 5500; with no colon, colon is -1, so "5500" gives host "" and
		// port 5500.
		int colon = address.lastIndexOf(':');
		final String host = address.substring(0, Math.max(colon, 0)).trim();
		final int port;
		try
		{
			port = Integer.parseInt(address.substring(colon+1).trim());
		}
		catch (NumberFormatException x)
		{
			// A port that does not parse as an int, or an empty one, only reports this in the
			// status and connects nowhere.
			setStatus("Not an address (host:port): "+address);
			return;
		}
		setStatus("Connecting to "+host+":"+port);
		// connectOut runs off the event thread so the window stays responsive; a failure goes to
		// stdout and to the status label.
		new Thread("CallbackConnection")
		{
			public void run()
			{
				try
				{
					controller.connectOut(host, port);
				}
				catch (Exception x)
				{
					System.out.println("[ServerGUI] Callback to "+host+":"+port+" failed: "+x);
					setStatus("Unable to connect to "+host+":"+port+": "+x.getMessage());
				}
			}
		}.start();
	}
}
