/*
 * Checks the gateway configuration window against running code: address parsing in its Server
 * entries and the add/edit protocol panel, live connection tests against a local support server,
 * and the error dialog for a broken configuration file. Each test first calls
 * TestBundle.newMaster(), and tearDown clears the launcher.master property afterwards. The window
 * is built either from an in-memory config or from a file, and the tests read its serversModel.
 */
package com.syrorio.sgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.sgateway.ui.ServerProtocolChoicePanel;
import com.syrorio.shelp.common.Language;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import supportserver.SupportServer;

/** The configuration window's server addresses and how it tests them. */
public class SimpleGatewayServiceConfigureTest {

	@After
	public void tearDown() {
		// Runs after every test so one test's launcher.master value never carries into the next.
		System.clearProperty("launcher.master");
	}

	@Test
	public void serverAddressRules() throws Exception {
		TestBundle.newMaster();
		SimpleGatewayServiceConfigure c = new SimpleGatewayServiceConfigure(new JFrame(), new SimpleGatewayConfig(), null, true, false);
		SimpleGatewayServiceConfigure.Server s = c.new Server();
		// The scheme is lowercased, the port 5401 is read, and isInitialAttempt stays false
		// because a scheme was given.
		s.setURL("UDP://gw.example:5401/access/");
		assertEquals("udp gw.example 5401 false", s.protocol + " " + s.hostname + " " + s.port + " " + s.isInitialAttempt);
		// a udp server's HTTP test goes to the same port
		assertEquals("http://gw.example:5401/version", s.getHttpURLObject("/version").toString());
		// With no scheme and no port, the entry gets http and 80 and is marked as an initial
		// attempt.
		s.setURL("gw.example");
		assertEquals("http gw.example 80 true", s.protocol + " " + s.hostname + " " + s.port + " " + s.isInitialAttempt);
		s.setURL("https://gw.example");
		assertEquals("https://gw.example:443/version", s.getHttpURLObject("/version").toString());
		// A port that is not a number falls back to 80 even for https, as the next two asserts
		// show.
		s.setURL("https://gw.example:x");
		assertEquals("https gw.example 80", s.protocol + " " + s.hostname + " " + s.port);
		assertEquals("https://gw.example:80/version", s.getHttpURLObject("/version").toString());

		// the add/edit dialog: the scheme is chosen in a box, a typed scheme moves into it
		assertEquals("udp://gw.example:5401", new ServerProtocolChoicePanel(true, "udp://gw.example:5401").getFullAddress());
		assertEquals("https://gw.example", new ServerProtocolChoicePanel(false, "https://gw.example").getFullAddress());
		ServerProtocolChoicePanel panel = new ServerProtocolChoicePanel(false);
		JTextField address = findTextField(panel.getRootComponent());
		address.setText("udp://gw.example:5401");
		KeyListener[] keys = address.getKeyListeners();
		// The listeners are called directly with a null event, so they must not read it; releasing
		// a key is what moves the typed scheme out of the field.
		for (int i = 0; i < keys.length; i++) {
			keys[i].keyReleased(null);
		}
		assertEquals("gw.example:5401", address.getText());
		// without UDP support a udp address becomes http
		assertEquals("http://gw.example:5401", panel.getFullAddress());
	}

	/**
	 * Searches only the direct children and returns the first text field, or null if there is
	 * none.
	 */
	private static JTextField findTextField(Container c) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof JTextField) {
				return (JTextField) children[i];
			}
		}
		return null;
	}

	/** Each listed server is tested over UDP or HTTP against the support server; a bare address gets the scheme that worked. */
	@Test
	public void testsTheServers() throws Exception {
		TestBundle.newMaster();
		SupportServer server = new SupportServer(0);
		// A port taken from a socket that is then closed has nothing listening, so the fourth
		// entry cannot connect.
		ServerSocket closed = new ServerSocket(0);
		int closedPort = closed.getLocalPort();
		closed.close();
		try {
			String local = "127.0.0.1:" + server.getPort();
			SimpleGatewayConfig config = new SimpleGatewayConfig();
			config.setURLs(new String[] { "udp://" + local, "http://" + local, local, "http://127.0.0.1:" + closedPort });
			File file = File.createTempFile("gateway", ".xml");
			file.deleteOnExit();
			config.save(file, false);
			final SimpleGatewayServiceConfigure c = new SimpleGatewayServiceConfigure(new JFrame(), file, false);
			// The connection tests run in the background, so the check is polled until it holds or
			// TestBundle.waitFor gives up.
			assertTrue(TestBundle.waitFor(() -> Boolean.valueOf(server(c, 0).canConnectUDP && server(c, 1).canConnectHTTP && server(c, 2).canConnect)));
			// The bare address got the udp scheme because UDP was tried and worked.
			assertEquals("udp://" + local, server(c, 2).fullURL);
			assertFalse(server(c, 3).canConnect);
		} finally {
			server.stop();
		}
	}

	/** A configuration file that can't be read is reported when the window opens, not shown as an empty one. */
	@Test
	public void unreadableConfigIsReported() throws Exception {
		TestBundle.newMaster();
		File file = File.createTempFile("gateway", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<broken".getBytes());
		final String[] title = new String[1];
		// The dialog is watched from another thread, which records its title and disposes it;
		// after 100 checks 100 ms apart, about ten seconds, it stops and the title stays null.
		Thread closer = new Thread(() -> {
			for (int i = 0; i < 100 && title[0] == null; i++) {
				Window[] w = Window.getWindows();
				for (int j = 0; j < w.length; j++) {
					if (w[j] instanceof JDialog && w[j].isShowing()) {
						title[0] = ((JDialog) w[j]).getTitle();
						w[j].dispose();
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException x) {
					return;
				}
			}
		});
		closer.start();
		new SimpleGatewayServiceConfigure(new JFrame(), file, false);
		// Joining first makes sure the closer thread has finished before its recorded title is
		// read.
		closer.join();
		assertEquals(Language.DEFLANG.getString("CONFIG_FILE_ERROR"), title[0]);
	}

	private static SimpleGatewayServiceConfigure.Server server(SimpleGatewayServiceConfigure c, int i) {
		// The index follows the order of the addresses passed to setURLs.
		return (SimpleGatewayServiceConfigure.Server) c.serversModel.get(i);
	}
}
