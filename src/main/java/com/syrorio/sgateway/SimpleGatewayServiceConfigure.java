/*
 * Builds a Swing panel that edits the gateway service settings (computer name with a group prefix,
 * a list of server addresses, an optional machine password and proxy), and either saves them
 * through a forked helper app or hands control back to a listener. The constructor lays out the
 * widgets, writes a starter config file if none exists, loads the settings, checks whether the
 * service holds its port-file lock, and starts URLTester threads that probe each server over UDP
 * and/or HTTP and repaint the list. Save, install and remove each fork a helper virtual app, open
 * a mapped-file channel to it, and wait on INSTALL_REMOVE_LOCK for up to 30 seconds until
 * ServiceMessageHandler records the reply in serviceInstallUninstallResult and notifies. The
 * static main either performs a silent install or uninstall from command-line arguments or launch
 * properties and exits, or opens the panel in a frame whose close handler offers to save while the
 * static dirty flag is set.
 */
package com.syrorio.sgateway;

import com.syrorio.ClientManagement;
import com.syrorio.VersionUtil;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.sgateway.ui.ServerProtocolChoicePanel;
import com.syrorio.sgateway.ui.SimpleGatewayGroupUI;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import utils.stream.StreamUtils;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;
import com.syrorio.utils.message.mappedfiles.MFMessageHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jwrapper.JWParameteriser;
import jwrapper.jwutils.JWGenericOS;
import jwrapper.jwutils.JWInstallApp;
import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.JWUninstallApp;
import jwrapper.logging.ProcessResult;
import jwrapper.updater.JWLaunchProperties;

import utils.files.PermissionsUtil;
import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.stream.MappedChannel;
import utils.string.HexData;
import utils.swing.JFixedWidthPasswordField;
import utils.swing.JFixedWidthTextField;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.TitleBorderPanel;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLiquidLnfFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

/** The <code>SimpleGatewayServiceConfigure</code> panel.
 * Panel used to configure the SimpleGateway service. */
public class SimpleGatewayServiceConfigure extends JPanel implements ActionListener, ItemListener {
	// property definitions for silent uninstall and install
	public static final String PROP_SILENT_INSTALL = "sg_silent_install";
	/**
	 * Read by main through JWSystem.getAppLaunchProperty; the value "true" in any case selects the
	 * uninstall path, which exits the process before any install or UI work.
	 */
	public static final String PROP_SILENT_UNINSTALL = "sg_silent_uninstall";
	/**
	 * Holds the whole config as a hex string; main turns it into bytes with
	 * HexData.hexStringToByteArray and parses those bytes as the config XML.
	 */
	public static final String PROP_SILENT_INSTALL_CONFIG_XML = "sg_silent_install_config_xml";
	/**
	 * Accepted as the first command-line argument, case-insensitively, alongside "/S"; all later
	 * arguments are then read as KEY=VALUE options.
	 */
	public static final String ARG0_SILENT_INSTALL = "silent";
	/**
	 * When this launch property is "false", main skips the standard shortcuts for a silent install
	 * and places them in the shared app folder instead.
	 */
	public static final String PROP_INSTALL_SHORTCUTS = "sg_install_shortcuts";
	
	/** Strips the silent and headless properties */
	public static void stripSilentAndHeadlessInstallProperties(Properties lprops) {
		// The launch properties copied into a configuration shortcut must not repeat the silent,
		// headless run, so each key is overwritten with an inert value that keeps the key present.
		lprops.setProperty(PROP_SILENT_INSTALL, "false");
		lprops.setProperty(PROP_SILENT_INSTALL_CONFIG_XML, "");
		lprops.setProperty(PROP_INSTALL_SHORTCUTS, "");
		lprops.setProperty("show_no_ui", "false");
	}
	
	// whether to install shortcuts, as chosen in the UI
	boolean installShortcuts = true;
	
	/** The actual list of servers. */
	DefaultListModel serversModel = new DefaultListModel();

	/** The config file. */
	File configFile;

	/**
	 * The field holds only the last segment of the computer name; the group prefix lives in
	 * simpleGatewayGroupUI and the two are joined in createConfigFromSettings.
	 */
	JPanel namep;
	JTextField name;
	
	JPanel urlPanel;
	/**
	 * Shows serversModel, whose elements are Server objects drawn by ServerRenderer; the row under
	 * the mouse supplies the tooltip.
	 */
	JList urlList;
	
	JButton add;
	JButton del;
	
	/**
	 * Its enabled state is driven by setDirty, which also takes the machine password match into
	 * account.
	 */
	JButton save;
	
	/**
	 * Done and Cancel are laid out only when a config object was passed in, and they report to the
	 * listener instead of writing a file.
	 */
	JButton done;
	JButton cancel;
	
	/**
	 * Added to the button column only in file mode, and enabled by updateList only while the list
	 * has entries.
	 */
	JButton test;
	
	/**
	 * Quit replays a window-closing event to every listener on the frame, so it goes through the
	 * same save prompt as the window's close box.
	 */
	JButton quit;
	
	/**
	 * Created only outside batch mode; the password and proxy widgets are built only then, which
	 * is why usempass and proxy are checked for null elsewhere.
	 */
	JTabbedPane extra;

	/**
	 * Machine password widgets; save stays disabled while the two password fields differ and the
	 * box is ticked.
	 */
	GbPanel machinePasswordTab;
	JWrapCheckBox usempass;
	JLabel mpasslFirst;
	JLabel mpasslSecond;
	JPasswordField mpassFirst;
	JPasswordField mpassSecond;
	
	/**
	 * Proxy widgets; the host, port and login fields are enabled only while the proxy box is
	 * ticked, and the user and password fields only while login is also ticked.
	 */
	GbPanel proxyTab;
	JWrapCheckBox proxy;
	JLabel hostl;
	JTextField host;
	JLabel portl;
	JTextField port;
	JCheckBox login;
	JLabel userl;
	JTextField user;
	JLabel passl;
	JTextField pass;

	JPanel main;
	GbPanel buttonsPanel;

	/**
	 * Null when the file-based constructor is used; only Done and Cancel call it, and those
	 * buttons exist only when a config object was supplied.
	 */
	ServiceConfigureListener listener;
	/**
	 * One entry in the server list: the address as written, its parsed scheme, host and port, and
	 * the probe results that URLTester threads write into it.
	 */
	class Server implements Comparable {
		/**
		 * True when the address had no scheme; the tester then tries UDP first and, on the first
		 * transport that answers, rewrites fullURL with that scheme and clears the flag.
		 */
		boolean isInitialAttempt = false;
		boolean canConnect = false;
		/**
		 * The address exactly as stored and saved; it keeps any path, while hostname and port drop
		 * it.
		 */
		String fullURL;
		/**
		 * Read and written inside synchronized(this) by testURLs and URLTester so that a server
		 * already under test is skipped.
		 */
		boolean isBeingChecked = false;
		boolean canConnectHTTP = false;
		boolean canConnectUDP = false;
		boolean testedHTTP = false;
		boolean testedUDP = false;
		
		String protocol;
		String hostname;
		int port;
		public void setURL(String url) {
			fullURL = url;
			
			// find the protocol
			int doubleSlash = url.indexOf("://");
			// No "://" means the address carries no scheme, so the whole string is host, port and
			// path.
			if (doubleSlash == -1) {
				// default to http
				protocol = "http";
				isInitialAttempt = true;
			} else {
				protocol = url.substring(0, doubleSlash);
				// From here url is host[:port][/path] without the scheme.
				url = url.substring(doubleSlash + 3);
			}
			
			// remove trailing slash
			if (url.endsWith("/")) {
				// Only one trailing slash is removed; "h//" becomes "h/", and that slash is then
				// cut with the path below.
				url = url.substring(0, url.length() - 1);
			}
			
			// remove late slash (any path)
			port = 80;
			int nextSlash = url.indexOf('/');
			if (nextSlash != -1) {
				// Cutting at the first slash drops any path, so "h:5401/a/b" leaves "h:5401";
				// fullURL still keeps the path.
				url = url.substring(0, nextSlash);
			}
			
			// set host and port
			int colon = url.indexOf(':');
			// Without a colon the port comes from the scheme: https gives 443, and any other
			// scheme, udp included, gives 80.
			if (colon == -1) {
				port = protocol.equalsIgnoreCase("https") ? 443 : 80;
				hostname = url;
			} else {
				// The split is at the first colon, so "host.example:5401" yields hostname
				// "host.example" and the text "5401" for the port.
				hostname = url.substring(0, colon);
				// otherwise it's a port set
				try {
					// A port that is not a number falls back to 80. Without a written port, https
					// uses 443.
					port = Integer.parseInt(url.substring(colon + 1));
				} catch (Throwable t) {
					port = 80;
				}
			}
					
			protocol = protocol.toLowerCase();
		}
		
		/**
		 * Orders servers by their full address text; the raw Comparable cast throws
		 * ClassCastException if handed anything other than a Server.
		 */
		public int compareTo(Object o) {
			Server s = (Server)o;
			return fullURL.compareTo(s.fullURL);
		}
		
		/**
		 * Relies on setURL having lowercased the protocol.
		 */
		public boolean isUDP() {
			return protocol.equals("udp");
		}
		
		public String toString() {
			return fullURL;
		}
		
		public URL getHttpURLObject(String file) throws MalformedURLException {
			if (this.isUDP()) {
				return new URL("http", hostname, port, file);
			} else {
				return new URL(protocol, hostname, port, file);
			}
		}
		
		/**
		 * While a test runs the tooltip is just the address; after a failure it is a localized
		 * prefix plus the address; after a success it is HTML listing only the transports that
		 * were actually tested.
		 */
		public String getToolTipText() {
			if (isBeingChecked) {
				return fullURL;
			} else {
				// canConnect holds the result of the last transport tried; when both UDP and HTTP
				// run, the HTTP result replaces the UDP one.
				if (!canConnect) {
					return new StringBuffer(String.valueOf(Language.get("UNABLE_TO_CONNECT"))).append(": ").append(fullURL).toString();
				} else {
					String udp = canConnectUDP ? Language.get("SUCCESSFULLY_CONNECTED") : Language.get("CONNECTION_FAILED");
					String http =canConnectHTTP ?  Language.get("SUCCESSFULLY_CONNECTED") : Language.get("CONNECTION_FAILED");
					StringBuffer buffer = new StringBuffer();
					buffer.append("<html>");
					buffer.append(fullURL).append("<BR><BR>");
					if (testedUDP) {
						buffer.append(new StringBuffer("UDP: ").append(udp).append("<BR>").toString());
					}
					if (testedHTTP) {
						buffer.append(new StringBuffer("HTTP: ").append(http).append("<BR>").toString());
					}
					buffer.append("</html>");
					return buffer.toString();
				}
			}
		}
	}

	/**
	 * True when a config object was supplied: the panel then neither reads nor writes the file,
	 * runs no server tests and shows no status icons.
	 */
	boolean noFileAccess = false;
	/**
	 * Static, so every instance shares it; ExitListener reads it to decide whether to prompt for
	 * saving.
	 */
	static boolean dirty = false;
	
	/**
	 * Passed to ServerProtocolChoicePanel when adding or editing a server.
	 */
	boolean supportsUDP;
	
	/**
	 * Shared by the password and proxy fields and the group UI; each key release marks the panel
	 * dirty and re-runs the password match check.
	 */
	KeyListener dirtyListener = new KeyListener() {
		public void keyPressed(KeyEvent e) {}
		public void keyReleased(KeyEvent e) {
			setDirty(true);
		}
		public void keyTyped(KeyEvent e) {}
	};
	
	/**
	 * Save is enabled only when the panel is dirty and, if a machine password is required, both
	 * fields hold the same characters. Example: "abc" and "abd" keep save disabled even though
	 * dirty is stored as true.
	 */
	final void setDirty(boolean dirty) {
		SimpleGatewayServiceConfigure.dirty = dirty;
		if (usempass != null && usempass.isSelected()) {
			if (Arrays.equals(mpassFirst.getPassword(), mpassSecond.getPassword())) {
				save.setEnabled(dirty);
			} else {
				save.setEnabled(false);
			}
		} else {
			save.setEnabled(dirty);
		}
	}
	
    /**
     * Walks up the parent chain to the first JFrame and returns null if there is none, for
     * instance when the root pane sits in a dialog.
     */
    private static JFrame getFrameFrom(Component c) {
    	if (c == null) {
    		return null;
    	}
    	if (c instanceof JFrame) {
    		return (JFrame)c;
    	} else {
    		return getFrameFrom(c.getParent());
    	}
    }
	
	/**
	 * Passes "." as the file; because the config is not null, the panel uses the config instead of
	 * reading that file.
	 */
	public SimpleGatewayServiceConfigure(final RootPaneContainer rpc, SimpleGatewayConfig config, final ServiceConfigureListener listener, boolean supportsUDP, boolean isBatch) {
		this(rpc, new File("."), config, listener, supportsUDP, isBatch);
	}
	/**
	 * File-based form: no listener, no preset config, UDP allowed.
	 */
	public SimpleGatewayServiceConfigure(final RootPaneContainer rpc, File configFile, boolean isBatch) {
		this(rpc, configFile, null, null, true, isBatch);
	}
	/**
	 * Steps run in this order: fields, owning frame, starter file if missing, widgets, settings
	 * load, service state check, dirty reset, button listeners, then server tests. The static
	 * frame is overwritten by each new instance and serves as the parent of later dialogs.
	 */
	public SimpleGatewayServiceConfigure(final RootPaneContainer rpc, File configFile, SimpleGatewayConfig config, final ServiceConfigureListener listener, boolean supportsUDP, boolean isBatch) {
		this.configFile = configFile;
		this.listener = listener;
		this.supportsUDP = supportsUDP;
		this.isBatch = isBatch;

		// Looks for the JFrame that holds the given root pane and stores it in the shared static
		// frame.
		frame = getFrameFrom(rpc.getRootPane());

		// Records that the starter file was written here, so its one server can be marked for a
		// UDP-first test below.
		boolean generatedConfiguration = false; // if we created a configuration file to run from
		if (config != null) {
			// if we're given a config then we do not have read/write file access
			noFileAccess = true;
		} else {
			// Writes a minimal XML file holding the name AUTODETECT and one ConnectTo entry
			// derived from the update URL.
			if (!configFile.exists()) {
				try { 
					System.out.println("[SimpleGatewayServiceConfigure] No existing SG configuration file, will create one");
					// Reduces the update URL to host and path, without its scheme or last path
					// element; see getServerPingAddressFromUpdateURL.
					String hostnameToPing = getServerPingAddressFromUpdateURL();
					// in case the above fails, fall back to a default server
					if (hostnameToPing.startsWith("ERROR")) {
						hostnameToPing = "gateway.example:5401";
					}
					// The ConnectTo value carries no scheme, so on load its Server gets http and
					// is marked as an initial attempt.
					FileOutputStream fout = new FileOutputStream(configFile);
					PrintStream pout = new PrintStream(fout);
					pout.println("<SimpleGatewayService>");
					pout.println("<Name>AUTODETECT</Name>");
					// An empty result writes no ConnectTo at all, leaving the server list empty.
					if (hostnameToPing != null && hostnameToPing.length() > 0) {
						pout.println(new StringBuffer("<ConnectTo>").append(hostnameToPing).append("</ConnectTo>").toString());
					}
					pout.println("</SimpleGatewayService>");
					pout.close();
					generatedConfiguration = true;
					
					JWGenericOS.setReadableForAllUsers(configFile, false);
					
				} catch (IOException x) {
					// Only printed; construction carries on whether or not the file was written.
					x.printStackTrace();
				}
			}
		}
		// The buttons sit in the south and the settings in the centre; both panels fill later
		// depending on mode.
		buttonsPanel = new GbPanel(new Insets(3, 3, 3, 3));
		main = new JPanel();
		
		
		setLayout(new BorderLayout());
		add(main, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.SOUTH);
		
		
		
		main.setLayout(new BorderLayout());
		
		JPanel servers = new JPanel();
		servers.setLayout(new BorderLayout());

		// Holds the name field, plus a batch checkbox on its west side in batch mode.
		namep = new TitleBorderPanel(Language.DEFLANG.getString("THIS_COMPUTERS_NAME"));
		namep.setLayout(new BorderLayout());
		
		// The initial text is replaced by load when the config has a name.
		name = new JFixedWidthTextField("My Computer");
		
		// keyTyped records the text and checks it after the key has been handled; if the text did
		// not change, the key made no edit and the whole field is selected.
		name.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				setDirty(true);
			}
			public void keyTyped(KeyEvent e) {
				final String currentName = name.getText();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (name.getText().equals(currentName)) {
							name.selectAll();
						}
					}
				});
			}
		});
		namep.add(name, BorderLayout.CENTER);
		
		// In batch mode a checkbox is placed beside the name, the server list and the group
		// section.
		if (isBatch) {
			batchNameBox = new JCheckBox();
			namep.add(batchNameBox, BorderLayout.WEST);
		}
		
		servers.add(BorderLayout.NORTH, namep);
		
		
		urlPanel = new TitleBorderPanel(Language.DEFLANG.getString("SIMPLEGATEWAY_SERVERS"));
		GbPanelWrapper urlp = new GbPanelWrapper(urlPanel);

		
		// Backed directly by serversModel, so adding to or removing from the model updates the
		// list.
		urlList = new JList(serversModel);
		urlList.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent mouseEvent) {
				
			}

			// Sets the tooltip to the hovered server's text, so the tooltip follows the mouse from
			// row to row.
			public void mouseMoved(MouseEvent mouseEvent) {
				Object o = mouseEvent.getSource();
				if (o instanceof JList) {
					JList list = (JList) o;
					// locationToIndex returns the nearest row, so the space below the last row
					// shows the last server's tooltip.
					int mouselocation = list.locationToIndex(mouseEvent.getPoint());
					// -1: the list is empty
					if (mouselocation == -1) return;
					Server server = (Server) list.getModel().getElementAt(mouselocation);
					list.setToolTipText(server.getToolTipText());
				}
			}
		});
		urlList.setCellRenderer(new ServerRenderer(this));
		
		// Remove is enabled only while a row is selected.
		urlList.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (urlList.getSelectedIndex() != -1) {
						del.setEnabled(true);
					} else {
						del.setEnabled(false);
					}
				}
			}
		);
		// A double-click opens the edit dialog for the selected server.
		urlList.addMouseListener(new EditAdapter(this));
			
		// All seven buttons are built, but which of them are laid out depends on noFileAccess.
		add = new JButton(Language.DEFLANG.getString("ADD"),ImageLoader.getImageIcon("images/16/general/plus.png"));
		del = new JButton(Language.DEFLANG.getString("REMOVE"),ImageLoader.getImageIcon("images/16/general/cross.png"));
		save = new JButton(Language.DEFLANG.getString("SAVE"),ImageLoader.getImageIcon("images/16/computer/disk.png"));
		test = new JButton(Language.DEFLANG.getString("TEST"),ImageLoader.getImageIcon("images/16/general/play.png"));
		done = new JButton(Language.DEFLANG.getString("CONTINUE"),ImageLoader.getImageIcon("images/16/general/play.png"));
		cancel = new JButton(Language.DEFLANG.getString("CANCEL"),ImageLoader.getImageIcon("images/16/general/cross.png"));
		quit = new JButton(Language.DEFLANG.getString("EXIT"),ImageLoader.getImageIcon("images/16/general/tick.png"));

		add.setHorizontalAlignment(JButton.LEFT);
		del.setHorizontalAlignment(JButton.LEFT);
		test.setHorizontalAlignment(JButton.LEFT);
		
		GbPanel rightButtonPanel = new GbPanel();
		rightButtonPanel.setBackground(SHStyle.BACKGROUND_COLOR);
		
		// Row counter for the button column; in file mode Test is added as a third row further
		// down.
		int Y = 0;
		rightButtonPanel.add(add, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0));
		rightButtonPanel.add(del, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0));
		// Both start disabled; updateList later enables Test when the list has entries, and
		// selection enables Remove.
		del.setEnabled(false);
		test.setEnabled(false);
		
		add.setHorizontalAlignment(JButton.LEFT);
		del.setHorizontalAlignment(JButton.LEFT);
		test.setHorizontalAlignment(JButton.LEFT);
		save.setHorizontalAlignment(JButton.CENTER);
		done.setHorizontalAlignment(JButton.CENTER);
		cancel.setHorizontalAlignment(JButton.CENTER);
		quit.setHorizontalAlignment(JButton.CENTER);
		
		
		int X = 0;
		if (isBatch) {
			batchURLBox = new JCheckBox();
			urlp.add(batchURLBox, X++, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE);
		}
		
		// The large weights give the list almost all spare space beside the narrow button column.
		urlp.add(new JScrollPane(urlList), X++, 0, 1, 1, 1000, 1000, GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0, 0, 0, 3));
		urlp.add(rightButtonPanel, X++, 0, 1, 1, 0, 10, GridBagConstraints.NORTH,GridBagConstraints.NONE,new Insets(0, 3, 0, 0));

		// Listener mode shows Cancel and Continue; file mode shows Save, Exit and Test instead.
		if (noFileAccess) {
			buttonsPanel.add(cancel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
			buttonsPanel.add(done, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			SwingUtil.setSizesToWidest(done,cancel);
			SHButtonUI.makeButtonBlue(done);
		} else {
			buttonsPanel.add(save, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
			buttonsPanel.add(quit, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			SwingUtil.setSizesToWidest(save,quit);
			
			rightButtonPanel.add(test, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(10, 0, 3, 0));
			SHButtonUI.makeButtonBlue(save);
		}
		
		servers.add("Center",urlPanel);

		// group panel
		JPanel southPanel = new JPanel(new BorderLayout());
		// The group section is fixed at 120 pixels high.
		groupPanel = new TitleBorderPanel(Language.DEFLANG.getString("GROUP_PANEL_TITLE"));
		SwingUtil.setHeight(groupPanel, 120);
		GbPanelWrapper groupWrapper = new GbPanelWrapper(groupPanel, new Insets(0, 0, 0, 0));
		// Starts with an empty group string; load sets the real prefix, and key edits mark the
		// panel dirty through dirtyListener.
		simpleGatewayGroupUI = new SimpleGatewayGroupUI(rpc, "", dirtyListener);
		
		int groupColumn = 0;
		if (isBatch) {
			batchGroupBox = new JCheckBox();
			groupWrapper.add(batchGroupBox, groupColumn++, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE);
		}
		
		groupWrapper.add(simpleGatewayGroupUI.getRootComponent(), groupColumn++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		// Shows the service state and a start or stop button; it is laid out only in standalone
		// mode.
		onOffPanel = new TitleBorderPanel();
		GbPanelWrapper onOffWrapper = new GbPanelWrapper(onOffPanel,new Insets(0, 0, 0, 0));
		serviceStatusLabel = new JLabel();
		switchStatusButton = new JButton();
		// Sets the not-running text for now; updateStateLabel corrects it once the port file has
		// been checked.
		setStatusNotRunning();
		switchStatusButton.addActionListener(this);
		onOffWrapper.add(serviceStatusLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		onOffWrapper.add(switchStatusButton, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
	
		TitleBorderPanel installShortcutsPanel = new TitleBorderPanel();
		GbPanelWrapper shortcutsWrapper = new GbPanelWrapper(installShortcutsPanel,new Insets(0, 0, 0, 0));
		// Its state is copied into installShortcuts, which callers read through
		// installShortcuts().
		final JCheckBox shortcutsBox = new JCheckBox(Language.get("INSTALL_SHORTCUTS_CHECKBOX"));
		shortcutsBox.setSelected(true);
		shortcutsBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				installShortcuts = shortcutsBox.isSelected();
			}
		});
		shortcutsWrapper.add(shortcutsBox, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// complete arrangement of panels
		southPanel.add(BorderLayout.CENTER, groupPanel);
		// Listener and batch modes offer the shortcuts choice; the standalone tool offers service
		// start and stop instead.
		if (noFileAccess || isBatch) {
			southPanel.add(BorderLayout.SOUTH, installShortcutsPanel);
		} else {
			southPanel.add(BorderLayout.SOUTH, onOffPanel);
		}
		
		servers.add("South", southPanel);
		
		// The status button and the list buttons get the width of the widest of them.
		SwingUtil.setSizesToWidest(new JComponent[] {switchStatusButton, add, del, test});
		
		// Batch mode shows the servers section alone, with no password or proxy tab.
		if (isBatch) {
			main.add("Center", servers);
		} else {
			extra = new JTabbedPane();
			main.add("Center", extra);
			extra.addTab(Language.DEFLANG.getString("PREFERENCES"), ImageLoader.getImageIcon("images/16/computer/screenweb.png"), servers);
			machinePasswordTab = new GbPanel(new Insets(3, 3, 3, 3));
			
			usempass = new JWrapCheckBox(Language.DEFLANG.getString("REQUIRE_MACHINE_PASSWORD"));
			
			GbPanel passwordPanel = new GbPanel(new Insets(3, 3, 3, 3));
			passwordPanel.setBorder(SHStyle.ROUNDRECTBORDER);
			
			mpasslFirst = new JLabel(new StringBuffer("   ").append(Language.DEFLANG.getString("PASSWORD")).toString());
			mpasslSecond = new JLabel(new StringBuffer("   ").append(Language.DEFLANG.getString("CONFIRM_PASSWORD")).toString());
			// Both password fields feed setDirty on each key release, so Save turns on only when
			// they match.
			mpassFirst = new JFixedWidthPasswordField();
			mpassFirst.setBackground(Color.white);
			mpassSecond = new JFixedWidthPasswordField();
			mpassSecond.setBackground(Color.white);

			mpassFirst.addKeyListener(dirtyListener);
			mpassSecond.addKeyListener(dirtyListener);
			
			passwordPanel.add(mpasslFirst, 0, 0, 1, 1, 0, 10, GridBagConstraints.EAST, GridBagConstraints.NONE);
			passwordPanel.add(mpassFirst, 1, 0, 1, 1, 30, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 50));
			passwordPanel.add(mpasslSecond, 0, 1, 1, 1, 0, 10, GridBagConstraints.EAST, GridBagConstraints.NONE);
			passwordPanel.add(mpassSecond, 1, 1, 1, 1, 30, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 50));
			
			machinePasswordTab.add(usempass.getRootComponent(), 0, 0, 1, 1, 10, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			machinePasswordTab.add(passwordPanel, 0, 1, 2, 1, 10, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			machinePasswordTab.add(new JPanel(), 0, 2, 2, 1, 10, 10000, GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			
			extra.addTab(Language.DEFLANG.getString("PASSWORD"), ImageLoader.getImageIcon("images/16/general/padlock.png"), machinePasswordTab);
			
			proxyTab = new GbPanel(new Insets(3, 3, 3, 3));
			proxy = new JWrapCheckBox(Language.DEFLANG.getString("USE_HTTPS_IF_NECESSARY"));
			// The initial host and port texts are overwritten by load.
			host = new JTextField("192.168.1.1");
			port = new JTextField("8080");
			login = new JCheckBox(Language.DEFLANG.getString("USE_PROXY_LOGIN_CREDS"),false);
			user = new JTextField("");
			// Declared as a JTextField, so createConfigFromSettings reads it with getText.
			pass = new JFixedWidthPasswordField();

			host.addKeyListener(dirtyListener);
			port.addKeyListener(dirtyListener);
			user.addKeyListener(dirtyListener);
			pass.addKeyListener(dirtyListener);
			
			hostl = new JLabel(new StringBuffer("   ").append(Language.DEFLANG.getString("PROXY")).append(" ").toString());
			portl = new JLabel(new StringBuffer("   ").append(Language.DEFLANG.getString("PORT")).append(" ").toString());
			userl = new JLabel(new StringBuffer("   ").append(Language.DEFLANG.getString("USERNAME")).append(" ").toString());
			passl = new JLabel(new StringBuffer("   ").append(Language.DEFLANG.getString("PASSWORD")).append(" ").toString());
			
			
			GbPanel proxyPanel = new GbPanel(new Insets(3, 3, 3, 3));
			proxyPanel.setBorder(SHStyle.ROUNDRECTBORDER);

			proxyPanel.add(hostl, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			proxyPanel.add(host, 1, 0, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			proxyPanel.add(portl, 2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			proxyPanel.add(port, 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			SwingUtil.setWidth(port, 70);
			proxyPanel.add(login, 0, 2, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			proxyPanel.add(userl, 0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			proxyPanel.add(user, 1, 3, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

			proxyPanel.add(passl, 0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			proxyPanel.add(pass, 1, 4, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			
			proxyTab.add(proxy.getRootComponent(), 0, 0, 1, 1, 10, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			proxyTab.add(proxyPanel, 0, 1, 1, 1, 10, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			proxyTab.add(new JPanel(), 0, 2, 1, 1, 10, 10000, GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			
			extra.addTab(Language.DEFLANG.getString("PROXY"), ImageLoader.getImageIcon("images/16/general/internet.png"), proxyTab);

			// Item events from the two wrap checkboxes and action events from the login box all go
			// to action().
			usempass.addItemListener(this);
			proxy.addItemListener(this);
			login.addActionListener(this);

		}

		// File mode parses configFile; listener mode copies the supplied config into the widgets.
		if (!noFileAccess) {
			load();
		} else {
			load(config);
		}
		
		// The service counts as running when its port file exists and is locked.
		serviceRunning = isSGServiceRunning();
		updateStateLabel();
		
		// Comes after load, so any dirty marking caused while filling the widgets is cleared and
		// Save starts disabled.
		setDirty(false);
		updateEnabled();

		// Button listeners are added after loading and the dirty reset.
		save.addActionListener(this);
		done.addActionListener(this);
		cancel.addActionListener(this);
		add.addActionListener(this);
		del.addActionListener(this);
		test.addActionListener(this);
		quit.addActionListener(this);

		// Generated configs get their single server, if any, flagged so the tester tries UDP first.
		if (!noFileAccess) {
			// Only a starter file written by this constructor gets its single server flagged.
			if (generatedConfiguration && serversModel.size() > 0) {
				// try udp first on the generated server
				Server s = (Server) serversModel.get(0);
				s.isInitialAttempt = true;
			}
			// Starts one tester thread for each server not already under test; in listener mode it
			// returns at once.
			testURLs();
		}

		updateList();

	}

	private String getServerPingAddressFromUpdateURL() {
		String updateURL = JWSystem.getUpdateURL();
		if (updateURL == null || updateURL.length() == 0) {
			return updateURL;
		}
		
		// strip the protocol
		int doubleSlash = updateURL.indexOf("//");
		if (doubleSlash != -1) {
			updateURL = updateURL.substring(doubleSlash + 2);
		}
		
		// remove trailing slash
		if (updateURL.endsWith("/")) {
			updateURL = updateURL.substring(0, updateURL.length() - 1);
		}
		
		// remove last path element
		int nextSlash = updateURL.lastIndexOf('/');
		if (nextSlash != -1) {
			updateURL = updateURL.substring(0, nextSlash);
		}
		
		// that's the result
		return updateURL;
	}

	private TitleBorderPanel groupPanel;
	private TitleBorderPanel onOffPanel;
	private JLabel serviceStatusLabel;
	JButton switchStatusButton;
	
	/**
	 * Written by the constructor and the install and remove threads; ServiceMessageHandler reads
	 * it to choose the error header.
	 */
	boolean serviceRunning = false;
	
	/**
	 * Picks the label for the current serviceRunning value; both setters post their work to the
	 * event thread.
	 */
	final void updateStateLabel() {
		if (serviceRunning) {
			setStatusRunning();
		} else {
			setStatusNotRunning();
		}
	}
	/**
	 * Posted with invokeLater because the install and remove threads call this from outside the
	 * event thread.
	 */
	private void setStatusRunning() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String label = Language.get("SG_SERVICE_STATUS_LABEL");
				// Builds an HTML label: the localized prefix followed by the state word in bold
				// colour.
				label = new StringBuffer(String.valueOf(label)).append(" <font color=#28AB00><B>").append(Language.get("SG_SERVICE_RUNNING")).append("</B></font>").toString();
				serviceStatusLabel.setText(new StringBuffer("<html>").append(label).append("</html>").toString());
				switchStatusButton.setText(Language.get("SG_SERVICE_STOP_LABEL"));
				switchStatusButton.setEnabled(true);
				serviceStatusLabel.repaint();
				switchStatusButton.repaint();
			}
		});
	}
	private void setStatusNotRunning() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String label = Language.get("SG_SERVICE_STATUS_LABEL");
				label = new StringBuffer(String.valueOf(label)).append(" <font color=#A22A0A><B>").append(Language.get("SG_SERVICE_NOT_RUNNING")).append("</B></font>").toString();
				serviceStatusLabel.setText(new StringBuffer("<html>").append(label).append("</html>").toString());
				switchStatusButton.setText(Language.get("SG_SERVICE_START_LABEL"));
				switchStatusButton.setEnabled(true);
				serviceStatusLabel.repaint();
				switchStatusButton.repaint();
			}
		});
	}
	
	/**
	 * Each section has its own try, so the error dialog names the part that failed; the first
	 * failure returns null, and callers must check for null.
	 */
	public SimpleGatewayConfig createConfigFromSettings() {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		
		try {
			// prefix the name with the group path
			String prefix = simpleGatewayGroupUI.getGroupsAsString();
			// load reverses this join by splitting the stored name at its last '/'.
			config.setName(new StringBuffer(String.valueOf(prefix)).append(name.getText()).toString());

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					Language.DEFLANG.getString("CONFIG_ERROR_COMPUTER_NAME"),
					Language.DEFLANG.getString("CONFIG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		try {
			// Copies fullURL in list order, including any scheme that a tester has written back.
			ListModel model = urlList.getModel();
			String[] urls = new String[model.getSize()];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = ((Server)model.getElementAt(i)).fullURL;
			}
			config.setURLs(urls);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					Language.DEFLANG.getString("CONFIG_ERROR_SG_SERVERS"),
					Language.DEFLANG.getString("CONFIG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		try {
			// With the proxy off, the host, user and password are saved empty and the port as 0.
			if (proxy != null && proxy.isSelected()) {
				config.setProxyHost(host.getText());
				// The port text is trimmed before parsing, so " 8080 " gives 8080, while "80a"
				// throws NumberFormatException and shows the proxy port dialog.
				config.setProxyPort(Integer.parseInt(port.getText().trim()));
				// With login unticked the credentials are saved empty even if the fields hold
				// text.
				if (login.isSelected()) {
					config.setProxyUser(user.getText());
					config.setProxyPass(pass.getText());
				} else {
					config.setProxyUser("");
					config.setProxyPass("");
				}
			} else {
				config.setProxyHost("");
				config.setProxyPort(0);
				config.setProxyUser("");
				config.setProxyPass("");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					Language.DEFLANG.getString("CONFIG_ERROR_PROXY_PORT"),
					Language.DEFLANG.getString("CONFIG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					Language.DEFLANG.getString("CONFIG_ERROR_PROXY_CONFIG"),
					Language.DEFLANG.getString("CONFIG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		try {
			// Only the first field is read; setDirty keeps Save off until both fields match.
			if (usempass != null && usempass.isSelected()) {
				config.setPassword(new String(mpassFirst.getPassword()));
			} else {
				config.setPassword("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					Language.DEFLANG.getString("CONFIG_ERROR_MACHINE_PASS"),
					Language.DEFLANG.getString("CONFIG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return config;
		
	}
	
	/**
	 * Builds the config, sends its XML and the canonical file path to the helper app, and waits
	 * for the reply; serviceInstallUninstallResult tells the caller whether the helper reported
	 * success.
	 */
	public void save() {
		// The result is cleared before the lock is taken, so a stale true from an earlier
		// action cannot be read, not even when the settings are refused below.
		serviceInstallUninstallResult = false;
		SimpleGatewayConfig config = createConfigFromSettings();
		if (config == null) {
			// there was an error
			return;
		}
		
		try {
			synchronized(INSTALL_REMOVE_LOCK) {
				
				Properties lprops = new Properties();
				// The helper receives both the target path and the full XML, so it writes the file
				// itself.
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE, configFile.getCanonicalPath());
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE_XML, new String(config.save(true)));
				
				System.out.println("[SimpleGatewayServiceConfigure] Initialising manage service virtual app");
				initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_SAVECONFIG, new ServiceMessageHandler());
				// wait releases the lock and returns on notify or after 30000 ms; a timeout leaves
				// the result false. Because the fork runs inside this block, a reply handled on
				// another thread before wait is reached blocks on the lock instead of notifying
				// early.
				INSTALL_REMOVE_LOCK.wait(30000);
			}
		} catch (Exception e) {
			// Any failure, from the canonical path or the fork included, is reported as a
			// permissions error.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					Language.DEFLANG.getString("CONFIG_ERROR_PERMISSIONS"),
					Language.DEFLANG.getString("CONFIG_SAVE_ERROR"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Parses configFile and fills the widgets; on any failure it shows a read error and still
	 * refreshes the buttons.
	 */
	public void load() {
		try {
			SimpleGatewayConfig config = new SimpleGatewayConfig(configFile,false);
			load(config);
		} catch(Throwable t) {
			t.printStackTrace();
			JOptionPane.showMessageDialog(this,
					Language.DEFLANG.getString("CONFIG_ERROR_READ_FILE"),
					Language.DEFLANG.getString("CONFIG_FILE_ERROR"),
					JOptionPane.ERROR_MESSAGE);
			updateList();
		}
	}
	
	/**
	 * In listener mode no tests run. Otherwise each server not already under test gets its own
	 * tester thread.
	 */
	private void testURLs() {
		if (noFileAccess) {
			return;
		}
		for(int i = 0; i < serversModel.size(); i++) {
			Server s = (Server)serversModel.get(i);
			synchronized(s) {
				if (!s.isBeingChecked) {
					new URLTester(this,s).start();
				}
			}
		}
	}

	/**
	 * One thread per probe: marks the server as under test, tries UDP and/or HTTP, stores the
	 * results in the Server, and asks the owner to refresh the list.
	 */
	static class URLTester extends Thread {
		/** The server we're testing for. */
		private Server server;
		
		/** Number of tests running in this tester. */
		private int totalTesters;
		
		/**
		 * The panel whose list is repainted and whose dirty flag is set when a tester rewrites an
		 * address.
		 */
		final SimpleGatewayServiceConfigure owner;
		
		public URLTester(SimpleGatewayServiceConfigure configure, Server server) {
			owner = configure;
			totalTesters = 0;
			this.server = server;
		}

		/**
		 * Runs a UDP probe for udp addresses and initial attempts, then an HTTP probe for http or
		 * https addresses and for initial attempts whose UDP probe failed.
		 */
		public void run() {
			totalTesters++;
			synchronized(server) {
				server.isBeingChecked = true;
			}
			owner.urlList.repaint();
			try {
				
				// Constructing UDPTestWait sends the probe at once; this thread then only polls
				// its finished flag.
				if (server.isInitialAttempt || server.isUDP()) {
					// for server's with first attempt - try ot use udp, in preference
					UDPTestWait tester = owner.new UDPTestWait(server.hostname, server.port);

					// 1 second
					for(int i = 0; i < 10; i++) {
						// Ten polls of 100 ms cover the first second.
						try {Thread.sleep(100);} catch(Exception e) {}
						if (tester.finished) break;
					}
					// another to 4 seconds
					if (!tester.finished) {
						// Sixteen polls of 250 ms add four more seconds, so the wait lasts at most
						// about five seconds; workedOK is read only once after that.
						for(int i = 0; i < 16; i++) {
							try {Thread.sleep(250);} catch(Exception e) {}
							if (tester.finished) break;
						}
					}
					
					// It's either ok or not
					server.canConnect = tester.workedOK;
					// A timeout leaves workedOK false, so a silent server counts as unreachable
					// over UDP.
					server.canConnectUDP = tester.workedOK;
					server.testedUDP = true;
					
					System.out.println(new StringBuffer("[Http Test] Can Connect via UDP is ").append(server.canConnectUDP).toString());
					
					// it is worth updating the protocol to udp if udp succeeded on the initial attempt
					if (server.canConnect && server.isInitialAttempt) {
						server.isInitialAttempt = false;
						server.setURL(new StringBuffer("udp://").append(server.fullURL).toString());
						owner.setDirty(true);
					}
					
				}
				
				// Reached for http or https addresses, and for initial attempts whose UDP probe
				// failed.
				if (server.isInitialAttempt || !server.isUDP()) {
					// if the protocol is udp then don't do a test via http...
					System.out.println(new StringBuffer("[URLTest] URL: ").append(server.fullURL).toString());
					System.out.println(new StringBuffer("[URLTest] Proxy Host: ").append(System.getProperty("http.proxyHost")).toString());
					System.out.println(new StringBuffer("[URLTest] Proxy Port: ").append(System.getProperty("http.proxyPort")).toString());
					System.out.println(new StringBuffer("[URLTest] Non Proxy Hosts: ").append(System.getProperty("http.nonProxyHosts")).toString());
					// Requests /version at the server's own host and port.
					URL httpURLObject = server.getHttpURLObject("/version");
					URLConnection conn = httpURLObject.openConnection();
					HttpURLConnection hc = (HttpURLConnection) conn;
					conn.setUseCaches(false);
					// Five-second limits on both connect and read stop a dead server from holding
					// this thread for long.
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					// getInputStream throws for HTTP error statuses, which jumps to the catch, so
					// the error-stream branch is reached only for responses that did not throw.
					InputStream in = conn.getInputStream();
					String version = StreamUtils.readAllAsStringUTF8(in);
					String error;
					if (hc.getErrorStream() != null) {
						error = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
					} else {
						error = "";
					}
					
					version = version.trim();
					// Success depends on the reply being a valid version text, not on the status
					// code alone; this overwrites any UDP result from above.
					server.canConnect = VersionUtil.isVersionValid(version);
					server.canConnectHTTP = server.canConnect;
					server.testedHTTP = true;
					
					System.out.println(new StringBuffer("[Http Test] Can Connect via HTTP is ").append(server.canConnectHTTP).toString());
					
					// it is worth updating the protocol to http if http succeeded on the initial attempt
					if (server.canConnect && server.isInitialAttempt) {
						server.isInitialAttempt = false;
						server.setURL(new StringBuffer("http://").append(server.fullURL).toString());
						owner.setDirty(true);
					}
					
					// The status line and any error page are logged only when the version check
					// failed.
					if (!server.canConnect) {
						System.out.println(new StringBuffer("[URLTest] Response Code: ").append(hc.getResponseCode()).toString());
						System.out.println(new StringBuffer("[URLTest] Response Message: ").append(hc.getResponseMessage()).toString());
						if (error != null && error.length() > 0) {
							System.out.println("[URLTest] [Error Page Start]");
							System.out.println(error);
							System.out.println("[URLTest] [Error Page End]");
						}
					}
				}
			} catch (Throwable t) {
				// Any failure, timeouts included, ends with canConnect false, while the HTTP and
				// UDP detail flags keep their earlier values.
				System.out.println(new StringBuffer("[URLTest] Error Message: ").append(t.getMessage()).toString());
				System.out.println(new StringBuffer("[URLTest] Full Error: ").append(owner.getStackTrace(t)).toString());
				t.printStackTrace();
				server.canConnect = false;
			} finally {
				totalTesters--;
				if(totalTesters == 0) {	
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
						}
					});
				}
				// Cleared under the server's lock so the next testURLs call can start a new tester
				// for this server.
				synchronized(server) {
					server.isBeingChecked = false;
				}
			}
			// Refreshes the buttons and repaints the list on the event thread so the icon shows
			// the new result.
			owner.updateList();
		}
	}

	/**
	 * Rebuilds the list from the config's URLs, splits the name into group and last segment, and
	 * outside batch mode fills the proxy and password tabs. A null proxy host or password means
	 * that feature is off.
	 */
	public void load(SimpleGatewayConfig config) {
		try {
			// The list is cleared first, so loading twice does not duplicate servers.
			serversModel.clear();
			
			if (config != null) {
				String[] configURLs = config.getURLs();
				for(int i = 0; i < configURLs.length; i++) {
					Server s = new Server();
					s.setURL(configURLs[i]);
					serversModel.addElement(s);
				}
			}

			updateList();

			// Example: "Office/Desk/PC1" is split into the group "Office/Desk" and the name "PC1".
			String machineName = config.getName();
			if (machineName.indexOf('/') == -1) { // no group
				name.setText(machineName);
			} else { // group
				int lastSlash = machineName.lastIndexOf('/');
				String groupPrefix = machineName.substring(0,lastSlash);
				String nameSuffix = machineName.substring(lastSlash+1);
				
				name.setText(nameSuffix);
				simpleGatewayGroupUI.setGroupString(groupPrefix);
			}

			if (!isBatch) {
				// Proxy and password widgets exist only outside batch mode, hence this guard.
				if (config.getProxyHost() != null) {
					proxy.setSelected(true);
					try {
						host.setText(config.getProxyHost());
					} catch (Exception e) {}
					try {
						// The int port is turned into text; on failure the field falls back to
						// 8080.
						port.setText(new StringBuffer().append(config.getProxyPort()).toString());
					} catch (Exception e) {
						port.setText("8080");
					}
					if (config.getProxyUser() != null) {
						login.setSelected(true);
						try {
							user.setText(config.getProxyUser());
						} catch (Exception e) {}
						try {
							pass.setText(config.getProxyPass());
						} catch (Exception e) {}
					} else {
						login.setSelected(false);
						user.setText("");
						pass.setText("");
					}

				} else {
					// Resets every proxy field to the defaults shown when no proxy is configured.
					proxy.setSelected(false);
					host.setText("");
					port.setText("8080");
					login.setSelected(false);
					user.setText("");
					pass.setText("");
				}
				
				// Both password fields get the same value, so setDirty sees them as matching.
				if (config.getPassword() != null) {
					usempass.setSelected(true);
					try {
						mpassFirst.setText(config.getPassword());
						mpassSecond.setText(config.getPassword());
					} catch (Exception e) {
						mpassFirst.setText("");
						mpassSecond.setText("");
					}
				} else {
					usempass.setSelected(false);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			JOptionPane.showMessageDialog(this,
					Language.DEFLANG.getString("CONFIG_ERROR_READ_FILE"),
					Language.DEFLANG.getString("CONFIG_FILE_ERROR"),
					JOptionPane.ERROR_MESSAGE);
		}
		// Refreshes the buttons after both success and failure.
		updateList();
	}
		
	/** Ensures the done, test and service buttons respect the contents of the list. */
	public void updateList() {
		// Runs on the event thread, so it may be called from tester and save threads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized(urlList) {
					// Continue, Test and the service button are enabled only while at least one
					// server is listed; installService relies on this when it reads the first
					// entry.
					done.setEnabled(serversModel.getSize() != 0);
					
					test.setEnabled(serversModel.getSize() > 0);
					switchStatusButton.setEnabled(serversModel.size() > 0);
					
					urlList.repaint();
					test.repaint();
					done.repaint();
					
					switchStatusButton.repaint();
					
				}
			}
		});
	}
	
	/** Updates the enabled stated except the test button. */
	public void updateEnabled() {
		// The password and proxy checks are separate because in batch mode both sets of widgets
		// are absent.
		if (usempass != null) { // optional - not used in every setting
			if (usempass.isSelected()) {
				mpasslFirst.setEnabled(true);
				mpasslSecond.setEnabled(true);
				mpassFirst.setEnabled(true);
				mpassSecond.setEnabled(true);
			} else {
				mpasslFirst.setEnabled(false);
				mpasslSecond.setEnabled(false);
				mpassFirst.setEnabled(false);
				mpassSecond.setEnabled(false);
			}
		}
		if (proxy != null) { // optional
			if (proxy.isSelected()) {
				host.setEnabled(true);
				hostl.setEnabled(true);
				port.setEnabled(true);
				portl.setEnabled(true);
				login.setEnabled(true);
				// User and password fields need both the proxy box and the login box ticked.
				if (login.isSelected()) {
					user.setEnabled(true);
					userl.setEnabled(true);
					pass.setEnabled(true);
					passl.setEnabled(true);
				} else {
					user.setEnabled(false);
					pass.setEnabled(false);
					userl.setEnabled(false);
					passl.setEnabled(false);
				}
			} else {
				host.setEnabled(false);
				port.setEnabled(false);
				hostl.setEnabled(false);
				portl.setEnabled(false);
				login.setEnabled(false);
				user.setEnabled(false);
				pass.setEnabled(false);
				userl.setEnabled(false);
				passl.setEnabled(false);
			}
		}
	}

	/**
	 * Command-line and launch-property silent modes finish with System.exit; only the interactive
	 * case builds the frame and panel.
	 */
	public static void main(String[] args) {
		
		boolean doSilentInstall = false;
		boolean doSilentUninstall = false;
		boolean siInstallShortcuts = true;
		SimpleGatewayConfig siConfig = null;
		
		if (args.length > 0 && (args[0].equalsIgnoreCase(ARG0_SILENT_INSTALL) || args[0].equalsIgnoreCase("/S"))) {
			doSilentInstall = true;
			System.out.println("[SimpleGatewayServiceConfigure] Silent install (command line args)");
			siConfig = new SimpleGatewayConfig();
			
			String siName = null;
			String siHost = null;
			String siPassword = null;
			String siProxyHost = null;
			String siProxyPort = null;
			String siProxyUsername = null;
			String siProxyPassword = null;
			
			// Starts at 1 because the first argument only selects silent mode.
			for(int i = 1; i < args.length; i++) {
				
				// never log password values
				String shownArg = args[i].toUpperCase().indexOf("PASSWORD") != -1 ? "(hidden)" : args[i];
				System.out.println(new StringBuffer("[SimpleGatewayServiceConfigure] ARG ").append(i).append(" [").append(shownArg).append("]").toString());
				
				// The split is at the first '=', so "PASSWORD=a=b" gives the value "a=b".
				int eq = args[i].indexOf('=');
				if (eq != -1) {
					String key = args[i].substring(0, eq);
					String value = args[i].substring(eq + 1);
					if (key.startsWith("/")) {
						key = key.substring(1);
					}
					
					if (key.equalsIgnoreCase("NAME")) {
						siName = value;
					} else if (key.equalsIgnoreCase("HOST")) {
						siHost = value;
					} else if (key.equalsIgnoreCase("PASSWORD")) {
						siPassword = value;
					} else if (key.equalsIgnoreCase("PROXYPORT")) {
						siProxyPort = value;
					} else if (key.equalsIgnoreCase("PROXYHOST")) {
						siProxyHost = value;
					} else if (key.equalsIgnoreCase("PROXYUSERNAME")) {
						siProxyUsername = value;
					} else if (key.equalsIgnoreCase("PROXYPASSWORD")) {
						siProxyPassword = value;
					}
				} else {
					// no equals sign
					String key = args[i];
					if (key.startsWith("/")) {
						key = key.substring(1);
					}
					if (key.equalsIgnoreCase("NOSHORTCUTS")) {
						siInstallShortcuts = false;
					}
					
				}
				
			}
			
			// Only options that were given are set; the rest keep the defaults of a new
			// SimpleGatewayConfig.
			if (siName != null) siConfig.setName(siName);
			if (siHost != null) siConfig.setURLs(new String[] { siHost } );
			if (siPassword != null) siConfig.setPassword(siPassword);
			if (siProxyHost != null) {
				siConfig.setProxyHost(siProxyHost);
				// The proxy port is parsed only when a proxy host was given.
				siConfig.setProxyPort(Integer.parseInt(siProxyPort));
			}
			if (siProxyUsername != null) siConfig.setProxyUser(siProxyUsername);
			if (siProxyPassword != null) siConfig.setProxyPass(siProxyPassword);
			
		}
		// A config supplied through launch properties replaces any config built from the command
		// line.
		if (JWSystem.getAppLaunchProperty(PROP_SILENT_INSTALL).equalsIgnoreCase("true")) {
			doSilentInstall = true;
			System.out.println("[SimpleGatewayServiceConfigure] Silent install (launch properties)");
			byte[] xml = HexData.hexStringToByteArray(JWSystem.getAppLaunchProperty(PROP_SILENT_INSTALL_CONFIG_XML));
			try {
				siConfig = new SimpleGatewayConfig(xml,false);
			} catch (Exception x) {
				x.printStackTrace();
				// An unreadable config ends the process with status 1 before anything is
				// installed.
				System.exit(1);
			}
		}
		if (JWSystem.getAppLaunchProperty(PROP_SILENT_UNINSTALL).equalsIgnoreCase("true")) {
			doSilentUninstall = true;
			System.out.println("[SimpleGatewayServiceConfigure] Silent uninstall (launch properties)");
		}
		
		// Dock and foreground calls run only in the interactive case; elsewhere they may throw,
		// and that is ignored.
		if (!(doSilentInstall || doSilentUninstall)) {
			try {
				NativeScreenUtil.showMacOSXDockApplication();
				OSXAdapter.requestForeground(true);

				ImageIcon image = ImageLoader.getImageIcon("images/logos/logo/SH_Green_256x256.png");
				OSXAdapter.setDockIcon(image.getImage());
			} catch (Throwable t) {
				// just ignore on all but OSX
			}
		}
		
		// Sets the User-Agent header sent with URL connections, the tester's /version requests
		// included.
		System.setProperty("http.agent",
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");

		// Each native helper is optional; failures to load are ignored.
		try {
			NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());
		} catch (Throwable e) {
			
		}
		try {
			NativeUtils.getInstance();
		} catch (Throwable t) {
			
		}

		try {
			NativeScreenUtil.getInstance();
		} catch (Throwable t) {
			
		}
		
		try {
			// Translation load failures are printed but do not stop start-up, since the UI falls
			// back to whatever Language provides.
			Language.loadTranslations();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// These static flags are set before any panel or service action runs.
		ClientManagement.SIMPLEGATEWAY = true;
		ClientManagement.QUANEVIK = false;
		
		// Uninstall is checked before install, so if both are requested only the uninstall runs
		// before exit.
		if (doSilentUninstall) {
			try {
				ProcessResult processResult = UninstallRemoteAccessService.elevateProcessToRequestUninstall(null);
				System.out.println(processResult);
				System.out.println("[SimpleGatewayServiceConfigure] Silent uninstall complete");
				System.exit(0);
			} catch (Exception x) {
				x.printStackTrace();
				System.exit(1);
			}
		}
		
		// The launch property can turn shortcuts off for either silent-install source.
		if (JWSystem.getAppLaunchProperty(PROP_INSTALL_SHORTCUTS).equalsIgnoreCase("false")) {
			siInstallShortcuts = false;
		}
		
		// Writes the config, installs the service and sets up shortcuts, then exits with 0; any
		// exception exits with 1.
		if (doSilentInstall) {
			try {
				System.out.println("[SimpleGatewayServiceConfigure] Performing silent service install");
				System.out.println("[SimpleGatewayServiceConfigure] Using supplied config");
				silentlyInstallService(siConfig);
				System.out.println("[SimpleGatewayServiceConfigure] Silent service install finished");
			
				// Without shortcuts, standard ones are removed and a set is placed in the shared
				// app folder instead.
				if (siInstallShortcuts) {
					System.out.println("[SimpleGatewayServiceConfigure] Setting up install shortcuts");
					silentlySetupShortcuts();
				} else {
					System.out.println("[SimpleGatewayServiceConfigure] NOT setting up install shortcuts");
					// make sure no shortcuts are left lying around
					JWInstallApp.removeAllStandardShortcuts();
					// instead put the shortcuts into the shared app folder
					silentlySetupShortcuts(JWSystem.getAllAppVersionsSharedFolder());
				}
				System.out.println("[SimpleGatewayServiceConfigure] Silent install and config adjustments complete");
				
				System.exit(0);
			} catch (Exception x) {
				x.printStackTrace();
				System.exit(1);
			}
		}
		
		// The frame is shown before the panel is added, so the content pane is revalidated
		// afterwards.
		frame = new QuaneVikLiquidLnfFrame("Remote Access Service v4.1");
		frame.setIconImage(ImageLoader.getImage("images/logos/logo/SH_Blue_32x32.png"));

		frame.setBounds(10,10,500,500);
		frame.setLocationRelativeTo(null); // center
		frame.setVisible(true);
		frame.addWindowListener(new ExitListener());

		// Kept in a static field so ExitListener can call save on it.
		configure = new SimpleGatewayServiceConfigure(frame, SimpleGatewayConfig.getConfigLocation().getAbsoluteFile(), false);
		frame.getContentPane().add(configure);
		try {
			((JComponent)frame.getContentPane()).revalidate();			
		} catch (Exception x) {
			((JComponent)frame.getContentPane()).invalidate();
		}
		// Repaints the content pane after the panel has been added.
		frame.getContentPane().repaint();
	}

	/**
	 * Also overwritten by each constructor through getFrameFrom; dialogs and the quit action use
	 * it as their parent.
	 */
	static JFrame frame;
	static SimpleGatewayServiceConfigure configure;

	/**
	 * When dirty, Yes saves and exits, No exits, and Cancel keeps the window open. Closing the
	 * prompt itself returns CLOSED_OPTION, which is not CANCEL_OPTION, so the app then exits
	 * without saving.
	 */
	static class ExitListener implements WindowListener {
		public void windowActivated(WindowEvent e) {}
		public void windowClosed(WindowEvent e) {}
		public void windowClosing(WindowEvent e) {
			if (dirty) {
				int option = JOptionPane.showConfirmDialog(frame,
						Language.DEFLANG.getString("SAVE_ANY_CHANGES"),
						Language.DEFLANG.getString("SAVE_CHANGES"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE,
						ImageLoader.getImageIcon("images/48/general/warning.png"));
				if (option == JOptionPane.YES_OPTION) {
					// save returns only after the helper replies or the 30-second wait ends, and
					// the exit follows after that.
					configure.save();
				}
				
				if (option != JOptionPane.CANCEL_OPTION) {
					System.exit(0);
				}
			} else {
				// Nothing unsaved, so the process ends at once.
				System.exit(0);
			}
		}
		public void windowDeactivated(WindowEvent e) {}
		public void windowDeiconified(WindowEvent e) {}
		public void windowIconified(WindowEvent e) {}
		public void windowOpened(WindowEvent e) {}
	}
	
	
	private String sanitise(String url) {
		char[] cs = url.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			if (!Character.isLetterOrDigit(cs[i]) && cs[i] != '-') {
				cs[i] = '_';
			}
		}
		return new String(cs);
	}
	
	/**
	 * Writes the info and page texts to files named after the sanitised address in the working
	 * directory. It returns the info file's path, which is set before writing, so a failed write
	 * still returns that path.
	 */
	private String dumpError(String urlstr, String error_info, String error_content) {
		
		String info = "(no further information)";
		
		try {
			if (error_info != null) {
				String path = new File(new StringBuffer("TEST_ERROR_INFO_").append(sanitise(urlstr)).append(".txt").toString()).getCanonicalPath();
				info = path;
				FileOutputStream fout = new FileOutputStream(path);
				fout.write(error_info.getBytes("UTF8"));
				fout.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			if (error_content != null) {
				String path = new File(new StringBuffer("TEST_ERROR_PAGE_").append(sanitise(urlstr)).append(".html").toString()).getCanonicalPath();
				FileOutputStream fout = new FileOutputStream(path);
				fout.write(error_content.getBytes("UTF8"));
				fout.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * One UDP probe: the constructor sends a single message, and a reply of the same type sets
	 * workedOK and finished, which the tester polls.
	 */
	class UDPTestWait implements UDPListener {
		
		UDPClient client;
		boolean finished = false;
		boolean workedOK = false;
		
		public UDPTestWait(String host, int port) {
			try {
				// Any failure while creating the client or sending marks the probe as finished and
				// failed, so the tester stops polling at once.
				client = new UDPClient(host, port, this);
				// test message, echoed back by the server
				Message m = new Message(55430003);
				// send the message
				client.send(MessageUtils.messageToBytes(m));
			} catch (Exception x) {
				// for some reason the UDP client did not work
				workedOK = false;
				finished = true;
			}
		}
		
		public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
			Message m = MessageUtils.bytesToMessage(dat);
			// Only a reply of the probe's own type counts; any other message leaves both flags
			// unchanged.
			if (m.getType() == 55430003) {
				workedOK = true;
				finished = true;
			}
		}
		
		/**
		 * Stops the client created in the constructor.
		 */
		public void die() {
			client.die();
		}
		
	}
	
	/**
	 * Action events and item events both go through action(), so all widget logic lives in one
	 * place.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		action(o);
	}

	/**
	 * Matches the event source against each widget; the password and proxy boxes are matched
	 * through their inner checkbox components, and only when they exist.
	 */
	public void action(Object o) {
		if (o == switchStatusButton) {
			// Disabled while the worker runs; the worker thread enables it again in its finally
			// block.
			switchStatusButton.setEnabled(false);
			if (serviceRunning) {
				removeServiceThread();
			} else {
				installServiceThread();
			}
		} else if (proxy != null && o == proxy.getCheckBoxComponent()) {
			setDirty(true);
			updateEnabled();
		} else if (o == login) {
			setDirty(true);
			updateEnabled();
		} else if (usempass != null && o == usempass.getCheckBoxComponent()) {
			setDirty(true);
			updateEnabled();
		} else if (o == add) {
			// Asks for an address; an accepted, non-empty address becomes a new Server that is
			// tested at once in file mode.
			ServerProtocolChoicePanel spcp = new ServerProtocolChoicePanel(supportsUDP);
			int ret = JOptionPane.showConfirmDialog(frame, spcp.getRootComponent(), Language.DEFLANG.getString("SIMPLEGATEWAY_SERVER"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (ret == JOptionPane.OK_OPTION) {
				String output = spcp.getFullAddress();
				if (output.length() > 0) {
					if (!(output.startsWith("http://") || output.startsWith("https://") || output.startsWith("udp://"))) {
						output = new StringBuffer("http://").append(output).toString();
					}
					Server s = new Server();
					s.setURL(output);
					serversModel.addElement(s);
					updateList();
					if (!noFileAccess) {
						new URLTester(this, s).start();
					}
				}
			}
			// Marked dirty even if the dialog was cancelled.
			setDirty(true);
		} else if (o == del) {
			int index = urlList.getSelectedIndex();
			// Removes the selected row if there is one, then refreshes the buttons.
			if (index != -1) serversModel.remove(index);
			updateList();
			setDirty(true);
		} else if (o == save) {
			// off the event thread: save waits for the helper, whose error dialog needs that thread
			saveThread();
		} else if (o == done) {
			listener.done();
		} else if (o == cancel) {
			listener.cancelled();
		} else if (o == quit) {
			// closing
			WindowListener[] listeners = frame.getWindowListeners();
			WindowEvent e = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
			for(int i = 0; i < listeners.length; i++) {
				listeners[i].windowClosing(e);
			}
		} else if (o == test) {
			// Applies the panel's proxy settings to Java's URL proxy before testing, so the HTTP
			// probes use them.
			SimpleGatewayConfig.setJavaUrlProxyFromConfig(createConfigFromSettings());
			test.setEnabled(false);
			testURLs();
		}
	}
	
	/**
	 * Runs save on its own thread and clears the dirty flag only when the helper reported success.
	 */
	private void saveThread() {
		new Thread("SaveConfigThread") {
			public void run() {
				save();
				if (serviceInstallUninstallResult) {
					setDirty(false);
				}
			}
		}.start();
	}
	
	/**
	 * Guards serviceInstallUninstallResult; save, install and remove wait on it, and
	 * ServiceMessageHandler notifies it.
	 */
	private Object INSTALL_REMOVE_LOCK = new Object();
	private boolean serviceInstallUninstallResult;
	
	/**
	 * Runs installService off the event thread; only a true result flips serviceRunning and the
	 * label.
	 */
	private void installServiceThread() {
		new Thread("InstallServiceThread") {
			public void run() {
				try {
					boolean result = installService();
					if (result) {
						serviceRunning = true;
						updateStateLabel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					switchStatusButton.setEnabled(true);
				}
			}
		}.start();
	}
	/**
	 * Runs removeService off the event thread; only a true result marks the service stopped.
	 */
	private void removeServiceThread() {
		new Thread("RemoveServiceThread") {
			public void run() {
				try {
					boolean result = removeService();
					if (result) {
						serviceRunning = false;
						updateStateLabel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					switchStatusButton.setEnabled(true);
				}
			}
		}.start();
	}					
	
	/**
	 * Renders a throwable's stack trace as a string for the tester's log line.
	 */
	private String getStackTrace(Throwable t) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}
	/**
	 * Double-click editor for list entries, kept as a static class with an explicit owner
	 * reference.
	 */
	static class EditAdapter extends MouseAdapter {
		
		final SimpleGatewayServiceConfigure owner;
		
		EditAdapter(SimpleGatewayServiceConfigure configure) {
			owner = configure;
		}
		public void mouseClicked(MouseEvent e) {
			// Double-click edits the selected server in place, with the same scheme rule as Add,
			// and re-tests it. With nothing selected (an empty list) there is nothing to edit.
			if (e.getClickCount() == 2 && owner.urlList.getSelectedValue() != null) {
				Server server = (Server) owner.urlList.getSelectedValue();
				// The dialog opens pre-filled with the server's current address.
				ServerProtocolChoicePanel spcp = new ServerProtocolChoicePanel(owner.supportsUDP, server.fullURL);
				int ret = JOptionPane.showConfirmDialog(frame, spcp.getRootComponent(), Language.DEFLANG.getString("SIMPLEGATEWAY_SERVER"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (ret == JOptionPane.OK_OPTION) {
					String output = spcp.getFullAddress();
					if (output.length() > 0) {
						if (!(output.startsWith("http://") || output.startsWith("https://") || output.startsWith("udp://"))) {
							output = new StringBuffer("http://").append(output).toString();
						}
						// The existing Server object is updated in place, so it keeps its position
						// in the list.
						server.setURL(output);
						if (!owner.noFileAccess) {
							new URLTester(owner, server).start();
						}
						owner.updateList();
					} 
				}
				owner.setDirty(true);
			}
		}
	}
	
	/**
	 * Port file used to determine if the SimpleGateway service is running by locking the file
	 */
	public boolean isSGServiceRunning() {
		File sgPortFile = SGPortUtil.getSGPortFile(true);
		System.out.println(new StringBuffer("[RunningCheck] ").append(sgPortFile).toString());
		if (!sgPortFile.exists()) {
			return false;
		}
		System.out.println("[RunningCheck] File exists...");
		// try to lock it - see if we can
		boolean result = SGPortUtil.isSGPortFileLocked(sgPortFile);
		return result;
	}
	
	/**
	 * Forks the stop app with no UI and does not wait for it to finish.
	 */
	final void stopRunningSGService() throws Exception {
		System.out.println("[SimpleGatewayServiceConfigure] Stopping running service now");
		Properties properties = new Properties();
		properties.setProperty("show_no_ui", "true");
		JWSystem.forkVirtualApp("Stop Remote Access Service", properties, null, false, false);
	}
	
	/**
	 * Start and stop launchers live in a "SimpleGatewayService" folder under the folder shared by
	 * all app versions.
	 */
	private static File getServiceLauncherShortcutDirectory() {
		File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
		File targetDirectory = new File(parentDirectory,"SimpleGatewayService");
		return targetDirectory;
	}
	
	/**
	 * Creates the start launcher for the service virtual app.
	 */
	private static File getOrCreateSgServiceStartLauncher() throws IOException {
		return getOrCreateSgServiceLauncher("SimpleGatewayService","Remote Access Service");
	}
	/**
	 * Creates the stop launcher for the stop virtual app.
	 */
	private static File getOrCreateSgServiceStopLauncher() throws IOException {
		return getOrCreateSgServiceLauncher("StopSimpleGatewayService","Stop Remote Access Service");
	}
	
	/**
	 * Creates the folder, writable for all users, if it is missing, then writes a launcher that
	 * runs the named virtual app with show_no_ui set, readable by all users.
	 */
	private static File getOrCreateSgServiceLauncher(String shortcutName, String vapp) throws IOException {
		File targetDirectory = getServiceLauncherShortcutDirectory();
		if (!targetDirectory.exists()) {
			// execute shortcut directory creation
			targetDirectory.mkdirs();
			
			// make writable for all users
			JWGenericOS.setWritableForAllUsers(targetDirectory, true);
		}
		
		// this launcher should not show UI
		Properties serviceProperties = new Properties();
		serviceProperties.setProperty("show_no_ui", "true");
		// create the launcher shortcut for the virtual app
		System.out.println(new StringBuffer("[SimpleGatewayServiceConfigure] Creating ").append(shortcutName).append(" launcher shortcut for Remote Access Service virtual app (").append(vapp).append(")").toString());
		File launcher = JWSystem.saveLauncherShortcutForVirtualApp(targetDirectory, shortcutName, vapp, serviceProperties, false);
	
		// Make it readable by all users
		JWGenericOS.setReadableForAllUsers(launcher, true);
		
		return launcher;
	}
	
	/**
	 * Silently Uninstalls the service, throwing exceptions if it fails
	 */
	public static void silentlyUninstallService() throws Exception {
		System.out.println("[SimpleGatewayServiceConfigure] Uninstall service requested");
		File targetDirectory = getServiceLauncherShortcutDirectory();
		ManageRemoteAccessService.uninstallSgService(targetDirectory.getCanonicalPath());
	}
	
	/**
	 * Removes the standard shortcuts through JWUninstallApp.
	 */
	public static void silentlyDeleteShortcuts() throws IOException {
		JWUninstallApp.removeAllStandardShortcuts(true);
	}
	
	/**
	 * Sets up the jwrapper standard shortcuts in the specified directory and a configuration launcher
	 */
	private static void silentlySetupShortcuts(File targetFolder) throws IOException {
		
		// get the current launch properties and remove the silent and headless install properties
		Properties lprops = JWLaunchProperties.getAsProperties();
		// The configuration launcher must start the normal UI, so the silent and headless keys are
		// reset first.
		stripSilentAndHeadlessInstallProperties(lprops);
		
		JWInstallApp.setupAllStandardShortcutsInFolder(true,targetFolder);
		
		if (OS.isMacOS()) {
			// make config launcher in applications folder (or the target folder)
			System.out.println("[SimpleGatewayServiceConfigure] Setting up config launcher in /Applications");
			if (targetFolder == null) {
				JWSystem.saveLauncherShortcutForVirtualApp(new File("/Applications"),"Remote Access Configure", JWSystem.getMyAppName(),lprops,false);
			} else {
				JWSystem.saveLauncherShortcutForVirtualApp(targetFolder,"Remote Access Configure", JWSystem.getMyAppName(),lprops,false);
			}
		} else {
			// Override the Windows/Linux default shortcut with the config launch properties
			System.out.println("[SimpleGatewayServiceConfigure] Overwriting default shortcut launcher with config launcher (vs silent install) launch properties");
			// On Windows and Linux the default shortcut launcher's parameters are replaced with
			// the stripped properties, so it opens the configuration UI.
			File deflauncher = JWInstallApp.getWindowsOrLinuxShortcutLauncherFile();
			JWParameteriser jwp = new JWParameteriser();
			jwp.setParameters(lprops, deflauncher, true);
		}
	}
	
	/**
	 * Uses the default shortcut locations.
	 */
	private static void silentlySetupShortcuts() throws IOException {
		silentlySetupShortcuts(null);
	}
	
	/**
	 * Order matters: the config file is written before the launchers are made and the service is
	 * installed, so the service finds its settings when it starts.
	 */
	private static void silentlyInstallService(SimpleGatewayConfig config) throws Exception {
		
		System.out.println("[SimpleGatewayServiceConfigure] Install service requested");
		
		File configFile = SimpleGatewayConfig.getConfigLocation().getAbsoluteFile();
		// write the config file
		config.save(configFile,true);
		System.out.println("[SimpleGatewayServiceConfigure] Config saved");
		
		System.out.println("[SimpleGatewayServiceConfigure] Creating launcher");
		File targetDirectory = getServiceLauncherShortcutDirectory();
		File starter = getOrCreateSgServiceStartLauncher();
		File stopper = getOrCreateSgServiceStopLauncher();
		
		String updateURL = JWSystem.getUpdateURL();
		// An update URL of one character or none counts as unset, and the first configured server
		// supplies it through getUpdateUrlFromShUrl.
		if (updateURL.length() <= 1) {
			String url = config.getURLs()[0]; // use the first URL
			System.out.println(new StringBuffer("[SimpleGatewayServiceConfigure] Overriding bundle update URL with ").append(url).toString());
			JWSystem.overrideSourceLauncherUpdateURL(getUpdateUrlFromShUrl(url));
		} 
		
		System.out.println("[SimpleGatewayServiceConfigure] Installing SG service");
		// Hands both launcher paths, the folder and the liveness file to the service installer.
		ManageRemoteAccessService.installSgService(starter.getCanonicalPath(),stopper.getCanonicalPath(),targetDirectory.getCanonicalPath(),ManageRemoteAccessService.getLivenessFile());
		System.out.println("[SimpleGatewayServiceConfigure] Done installing SG service");
	}
	
	public static URL getUpdateUrlFromShUrl(String shurl) throws MalformedURLException {
		if (shurl.startsWith("udp:")) {
			shurl = new StringBuffer("http:").append(shurl.substring(4)).toString();
		} 
		if (!shurl.endsWith("/")) {
			shurl = new StringBuffer(shurl).append("/").toString();
		}
		shurl = new StringBuffer(shurl).append("access").toString();
		return new URL(shurl);
	}
	
	/**
	 * Makes both launchers, sets the update URL from the first listed server if none is set, then
	 * asks the helper app to install and waits up to 30 seconds for its reply.
	 */
	final boolean installService() throws Exception {
		
		System.out.println("[SimpleGatewayServiceConfigure] Install service requested");
		
		File starter = getOrCreateSgServiceStartLauncher();
		File stopper = getOrCreateSgServiceStopLauncher();
		
		String updateURL = JWSystem.getUpdateURL();
		if (updateURL.length() <= 1) {
			// The service button is enabled only while the list is non-empty, so an entry exists
			// here.
			Server s = (Server) serversModel.get(0); // use the first URL
			String url = s.fullURL;
			System.out.println(new StringBuffer("[SimpleGatewayServiceConfigure] Overriding bundle update URL with ").append(url).toString());
			JWSystem.overrideSourceLauncherUpdateURL(getUpdateUrlFromShUrl(url));
		}
		
		// Cleared before the lock is taken, so a stale true from an earlier action cannot be
		// returned.
		serviceInstallUninstallResult = false;
		synchronized(INSTALL_REMOVE_LOCK) {
			System.out.println("[SimpleGatewayServiceConfigure] Initialising manage service virtual app");
			Properties lprops = new Properties();
			lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
			lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
			
			initManageServiceVirtualApp(lprops,ManageRemoteAccessService.VALUE_ACTION_INSTALL,new ServiceMessageHandler());
			INSTALL_REMOVE_LOCK.wait(30000);
		}
		
		return serviceInstallUninstallResult;
	}

	/**
	 * Looks up the existing launcher locations instead of creating them, then asks the helper to
	 * remove the service and waits like installService.
	 */
	final boolean removeService() throws Exception {
		serviceInstallUninstallResult = false;
		File targetDirectory = getServiceLauncherShortcutDirectory();
		File starter = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "SimpleGatewayService");
		File stopper = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "StopSimpleGatewayService");
		synchronized(INSTALL_REMOVE_LOCK) {
			Properties lprops = new Properties();
			lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
			lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
			
			initManageServiceVirtualApp(lprops,ManageRemoteAccessService.VALUE_ACTION_REMOVE,new ServiceMessageHandler());
			INSTALL_REMOVE_LOCK.wait(30000);
		}
		return serviceInstallUninstallResult;
	}
	
	/**
	 * Initialise the service install virtual app
	 */
	public static void initManageServiceVirtualApp(Properties properties, String action, MFMessageHandler.MessageHandler handler) throws Exception {
		
		File targetDirectory = getServiceLauncherShortcutDirectory();	
		
		// set up extensions as properties for the child process
		properties.setProperty(ManageRemoteAccessService.PROPERTY_ACTION, action);
		properties.setProperty(ManageRemoteAccessService.PROPERTY_SERVICE_DIR, targetDirectory.getCanonicalPath());
		// The helper runs with no UI of its own; failures come back as messages.
		properties.setProperty("show_no_ui", "true");
		
		// create the server file for the service mapped file layer
		File serverFile = File.createTempFile("managera", "server");
		
		// make it readable for all users
		PermissionsUtil.setReadableForAll(serverFile.getAbsolutePath());
		
		// create the client file for the service mapped file layer
		File clientFile = File.createTempFile("managera", "client");
		
		// make it readable for all users
		PermissionsUtil.setReadableForAll(clientFile.getAbsolutePath());
		
		// create properties for all temp files created
		properties.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_SERVER, serverFile.getAbsolutePath());
		// The helper learns which temp file is the server side and which is the client side
		// through these two properties.
		properties.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_CLIENT, clientFile.getAbsolutePath());
		
		System.out.println("[SimpleGatewayServiceConfigure] Forking manage remote access service virtual app");
		
		JWSystem.forkVirtualApp("Manage Remote Access Service", properties, null, true, false);

		System.out.println("[SimpleGatewayServiceConfigure] Opening communication channel as server");
		
		// open the channel as server
		MappedChannel openAsServer = MappedChannel.openAsServer(serverFile, clientFile, 30000);
		
		System.out.println("[SimpleGatewayServiceConfigure] Initialising message handler");
		
		// create the handler
		new MFMessageHandler(openAsServer,handler);
	}
	
	/**
	 * Turns the helper's reply into serviceInstallUninstallResult and wakes whichever thread is
	 * waiting on INSTALL_REMOVE_LOCK.
	 */
	class ServiceMessageHandler implements MFMessageHandler.MessageHandler {
		public void handleMessage(Message m) {
			switch(m.getType()) {
			// Success sets the result and notifies while holding the lock.
			case ManageRemoteAccessService.MESSAGE_OK:
				// action completed successfully
				synchronized(INSTALL_REMOVE_LOCK) {
					serviceInstallUninstallResult = true;
					INSTALL_REMOVE_LOCK.notify();
				}
				break;
			case ManageRemoteAccessService.MESSAGE_FAILED:
				// action failed
				String message = m.getAsString(0);
				String details = m.getAsString(1);
				
				// serviceRunning still holds the state before the action, because the worker
				// changes it only after a true result; so a failure shows the install header when
				// the service was stopped and the remove header when it was running.
				boolean amInstalling = !serviceRunning;
				
				ErrorDialogs.ErrorGlassDialog egd;
				
				if (amInstalling) {
					// The dialog's parent is the container above this panel's root pane.
					egd = new ErrorDialogs.ErrorGlassDialog((RootPaneContainer)getRootPane().getParent(),Language.get("SERVICE_INSTALL_TITLE"));
					egd.setText(Language.get("ERROR_INSTALLING_SERVICE_HEADER"),message,details);
				} else {
					egd = new ErrorDialogs.ErrorGlassDialog((RootPaneContainer)getRootPane().getParent(),Language.get("SERVICE_INSTALL_TITLE"));
					egd.setText(Language.get("ERROR_REMOVING_SERVICE_HEADER"),message,details);
				}
				egd.showDialog();
				// The result stays false, and the waiter is released once the dialog call returns.
				synchronized(INSTALL_REMOVE_LOCK) {
					serviceInstallUninstallResult = false;
					INSTALL_REMOVE_LOCK.notify();
				}
				break;
			default: break;
			}
		}
		
		/**
		 * A closed channel wakes the waiter. The helper closes it right after its reply, so the
		 * result is left as that reply set it: false unless it reported success.
		 */
		public void closed() {
			synchronized(INSTALL_REMOVE_LOCK) {
				System.out.println("[ServiceMessageHandler] Closing channel");
				INSTALL_REMOVE_LOCK.notify();
			}
		}
	}
	
	/**
	 * Ticking or unticking the proxy or password box goes through the same dispatch as button
	 * clicks.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object o = e.getSource();
		action(o);
	}
	
	/**
	 * Shows a tick or warning icon by test result and one shared animated icon while a test runs;
	 * in listener mode no icon is drawn.
	 */
	static class ServerRenderer extends DefaultListCellRenderer {
		
		ArrowAnimatedIcon icon;
		
		final SimpleGatewayServiceConfigure owner;
		
		ServerRenderer(SimpleGatewayServiceConfigure configure) {
			owner = configure;
			this.icon = new ArrowAnimatedIcon();
		}
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			JLabel l = (JLabel)c;
			Server s = (Server)value;
			// Without file access no tests run, so the icon is cleared.
			if (!owner.noFileAccess) {
				if (!s.isBeingChecked) {
					if (s.canConnect) {
						l.setIcon(ImageLoader.getImageIcon("images/16/general/tick.png"));
					} else {
						l.setIcon(ImageLoader.getImageIcon("images/16/general/warning.png"));
					}
				} else {
					l.setIcon(icon);
				}
			} else {
				l.setIcon(null);
			}
			return c;
		}
	}
	/**
	 * Reports the shortcuts checkbox state to the code that hosts this panel.
	 */
	public boolean installShortcuts() {
		return installShortcuts;
	}
	
	/** Configuration elements */
	private SimpleGatewayGroupUI simpleGatewayGroupUI;
	
	private JCheckBox batchNameBox;
	private JCheckBox batchURLBox;
	private JCheckBox batchGroupBox;
	/**
	 * Set by the constructor; batch mode hides the tabs and adds the batch checkboxes.
	 */
	private boolean isBatch;
}
