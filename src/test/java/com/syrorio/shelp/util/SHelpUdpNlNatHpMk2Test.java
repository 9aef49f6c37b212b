package com.syrorio.shelp.util;

import static org.junit.Assert.*;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.utils.ByteArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import supportserver.SupportServerUdp;

/**
 * Two peers on 127.0.0.1 set up a UDP link at the same time through the support server stand-in,
 * coordinating over a central channel (a TCP connection).
 */
public class SHelpUdpNlNatHpMk2Test {

	static SupportServerUdp server;
	Socket[] central = new Socket[2];
	/**
	 * Starts empty so that stopLinks can run after any test.
	 */
	NodeLink[] links = new NodeLink[0];

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SupportServerUdp(0);
		server.start();
		NodeLink.setDebugPacketLoss(1); // the direct link's packet loss check runs 1 s, not 15
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	@After
	public void stopLinks() throws Exception {
		// The flag is static, so it is reset to keep the failure simulation from reaching later
		// tests.
		NodeLink.PACKET_LOSS_SIMULATE_FAILURE = false;
		for (int i = 0; i < links.length; i++) if (links[i] != null) links[i].stop();
		for (int i = 0; i < 2; i++) if (central[i] != null) central[i].close();
	}

	/** Direct link through the server's address discovery, with a port scan. */
	@Test
	public void directLinkCarriesData() throws Exception {
		links = establish(true, false);
		// 4 is the stats type of a direct link; the relayed link below has type 3.
		assertLinked(4);
	}

	/** The direct link fails its packet loss check, so both sides fall back to the relay. */
	@Test
	public void relayedLinkCarriesDataWhenDirectFails() throws Exception {
		NodeLink.PACKET_LOSS_SIMULATE_FAILURE = true;
		links = establish(true, false);
		assertNull(links[0]);
		assertNull(links[1]);
		links = establish(false, false);
		assertLinked(3);
	}

	/** Each side's key reaches the other altered, so neither echo over the direct link matches. */
	@Test
	public void peerWithWrongKeyIsRefused() throws Exception {
		links = establish(true, true);
		assertNull(links[0]);
		assertNull(links[1]);
	}

	/** Both peers at once; peer 0 makes the relay rule. Returns their links (null when refused). */
	NodeLink[] establish(final boolean direct, final boolean forgeKeys) throws Exception {
		// The central channel is made once per test and reused, so the relayed attempt after a
		// failed direct one uses the same connection.
		if (central[0] == null) {
			// The socket is bound to loopback and lives only for the single accept.
			ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			central[0] = new Socket("127.0.0.1", ss.getLocalPort());
			central[1] = ss.accept();
			ss.close();
		}
		// Only peer 0 gets the forwarding interface, so only it asks the server for a relay rule.
		final SHelpUdpNlNatHPFwdInterface fwd = new SHelpUdpNlNatHPFwdInterface() {
			public int createForwardingRule() {
				return server.createForwardingRule();
			}
		};
		final NodeLink[] made = new NodeLink[2];
		Thread[] peers = new Thread[2];
		// Both peers must run at once, since each waits for the other on the central channel.
		for (int i = 0; i < 2; i++) {
			final int k = i;
			peers[i] = new Thread() {
				public void run() {
					try {
						InputStream in = central[k].getInputStream();
						OutputStream out = central[k].getOutputStream();
						if (forgeKeys) out = new ForgedKey(out);
						if (direct) made[k] = SHelpUdpNlNatHpMk2.establishDirectUDP(null, "127.0.0.1", server.getPort(), in, out, true);
						else made[k] = SHelpUdpNlNatHpMk2.establishProxiedUDP(k == 0 ? fwd : null, "127.0.0.1", server.getPort(), in, out);
					} catch (IOException x) {
						x.printStackTrace();
					}
				}
			};
			peers[i].start();
		}
		// Each peer gets up to 60 s. A peer that is refused or still running leaves its slot null.
		for (int i = 0; i < 2; i++) peers[i].join(60000);
		return made;
	}

	/** Both ends linked with the given stats type, carrying 100 KB each way byte-exact. */
	void assertLinked(int type) throws Exception {
		for (int i = 0; i < 2; i++) {
			assertNotNull(links[i]);
			assertEquals(type, links[i].getStats().type);
		}
		for (int i = 0; i < 2; i++) {
			// Seeds 0 and 1 give each direction different data.
			final byte[] dat = new byte[100000];
			new Random(i).nextBytes(dat);
			final OutputStream out = links[i].getOutputStream();
			// Writing on another thread lets the other side read at the same time, so a full link
			// buffer cannot stall the test.
			new Thread() {
				public void run() {
					try {
						out.write(dat);
						out.flush();
					} catch (IOException x) {
						x.printStackTrace();
					}
				}
			}.start();
			byte[] got = new byte[dat.length];
			InputStream in = links[1 - i].getInputStream();
			for (int n = 0; n < got.length;) {
				int r = in.read(got, n, got.length - n);
				// End of stream before all bytes arrive fails the test.
				assertTrue(r > 0);
				n += r;
			}
			assertTrue(Arrays.equals(dat, got));
		}
	}

	/** Flips the last byte of each MSG_AUTH (500) frame written to the central channel: its key. */
	static class ForgedKey extends FilterOutputStream {
		/**
		 * Writes are held until flush, so each flush is treated as one frame.
		 */
		ByteArrayOutputStream frame = new ByteArrayOutputStream();

		ForgedKey(OutputStream out) {
			super(out);
		}

		public void write(int b) {
			frame.write(b);
		}

		public void write(byte[] b, int off, int len) {
			frame.write(b, off, len);
		}

		public void flush() throws IOException {
			byte[] f = frame.toByteArray();
			frame.reset();
			// The message type is the int at offset 4. Only frames longer than 8 bytes of type 500
			// get their last byte flipped.
			if (f.length > 8 && ByteArrayUtils.readInt(f, 4) == 500) f[f.length - 1] ^= 1;
			out.write(f);
			out.flush();
		}
	}
}
