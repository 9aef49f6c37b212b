package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;

/**
 * Carries each Node frame in one datagram: int magic, int forwarding id, the sender's uid
 * (DataUtils string), then the frame. Senders are registered with the node as they are heard,
 * answering through the socket and address they came from (and the negated forwarding id, so a
 * relay sends the answer back). Several transports may share one socket: one reader thread per
 * socket hands each datagram once to every node reading it.
 */
public class UdpTransport implements Transport
{
	public static boolean VERBOSE_LIVENESS = false;

	/** A keepalive to a target not heard from for this long fails. */
	public static long LIVENESS_TIMEOUT = 15000;

	/**
	 * The reader skips every datagram that does not start with this int.
	 */
	static final int MAGIC = 0x4E4C5544;
	/**
	 * Leaves room for the header inside the reader's 65536-byte buffer.
	 */
	static final int MAX_FRAME = 60000;

	Object LOCK = new Object();
	volatile Node mynode;
	/** The socket made by this transport, when no endpoint gave one. */
	DatagramSocket own;
	/** Sockets this transport reads. */
	HashSet sockets = new HashSet();
	/** InetSocketAddress to the time (Long) a datagram last came from it. */
	HashMap heard = new HashMap();
	/** Sender uid to the address it was registered with at mynode. */
	HashMap known = new HashMap();
	/** Sender uid to the uid reported in its place (after swapTargetsWith). */
	HashMap aliases = new HashMap();
	/** Target uid to the address last sent to. */
	HashMap targets = new HashMap();
	volatile boolean dropping = false;

	public UdpTransport(Node mynode)
	{
		this.mynode = mynode;
	}

	public void sendPacketTo(Node target, Endpoint ep, byte[] frame, boolean rarelyVerifyLiveness) throws Exception
	{
		if (frame.length > MAX_FRAME) throw new IOException("Frame of " + frame.length + " bytes is too large for UDP");
		UdpEndpoint ue = (UdpEndpoint) ep;
		DatagramSocket s = socketFor(ue);
		InetSocketAddress to = ue.getAddress();
		// While dropping, nothing is sent and neither targets nor the liveness clock is touched.
		if (dropping) return;

		ByteArrayOutputStream bout = new ByteArrayOutputStream(frame.length + 64);
		DataUtils.writeInt(bout, MAGIC);
		DataUtils.writeInt(bout, ue.fid);
		DataUtils.writeString(bout, mynode.getUID());
		bout.write(frame);
		byte[] dgram = bout.toByteArray();
		s.send(new DatagramPacket(dgram, dgram.length, to));

		long now = System.currentTimeMillis();
		long last;
		synchronized(LOCK)
		{
			targets.put(target.getUID(), to);
			Long l = (Long) heard.get(to);
			if (l == null) heard.put(to, l = new Long(now));		// the clock starts with the first send
			last = l.longValue();
		}
		if (rarelyVerifyLiveness)
		{
			// Example: last heard 16000 ms ago against the default 15000 throws, after the
			// datagram has gone out.
			long silent = now - last;
			if (VERBOSE_LIVENESS) System.out.println("[UdpTransport] " + to + " last heard " + silent + "ms ago");
			// sent all the same, so the far side still hears us while we report the link down
			if (silent > LIVENESS_TIMEOUT) throw new IOException("Nothing heard from " + to + " for " + silent + "ms");
		}
	}

	public void ensureAcceptingOn(Endpoint e) throws Exception
	{
		UdpEndpoint ue = (UdpEndpoint) e;
		DatagramSocket s = ue.sock;
		synchronized(LOCK)
		{
			// With no given socket, ue.port is bound on all local addresses. That socket becomes
			// own, which socketFor also sends through.
			if (s == null) s = own = newSocket(new DatagramSocket(ue.port));
			// sockets.add is false for a socket already read, so a transport attaches to each
			// socket once.
			if (sockets.add(s)) SocketReader.attach(s, this);
		}
	}

	private DatagramSocket socketFor(UdpEndpoint ue) throws IOException
	{
		synchronized(LOCK)
		{
			DatagramSocket s = ue.sock;
			if (s == null)
			{
				// A free local port, made once and then used for every endpoint without its own
				// socket.
				if (own == null) own = newSocket(new DatagramSocket());
				s = own;
			}
			if (sockets.add(s)) SocketReader.attach(s, this);
			return s;
		}
	}

	private static DatagramSocket newSocket(DatagramSocket s) throws IOException
	{
		// 1 MiB lets bursts wait in the kernel until the reader takes them; the OS may grant less.
		s.setReceiveBufferSize(1 << 20);
		return s;
	}

	/**
	 * Checked for every datagram. After cleanupAllConnections a transport gets nothing more, even
	 * though it stays in the reader's list.
	 */
	boolean reads(DatagramSocket s)
	{
		synchronized(LOCK)
		{
			return sockets.contains(s);
		}
	}

	/** One datagram of ours, on the reader thread of socket s. */
	void received(DatagramSocket s, InetSocketAddress from, int fid, String uid, byte[] frame)
	{
		if (dropping) return;
		Node home;
		String reported;
		boolean register;
		synchronized(LOCK)
		{
			// Keyed by address, so a keepalive to that address sees the sender as alive.
			heard.put(from, new Long(System.currentTimeMillis()));
			reported = (String) aliases.get(uid);
			if (reported == null) reported = uid;
			// Registers only a new sender or one whose address changed; otherwise every datagram
			// would register again.
			register = !from.equals(known.get(reported));
			if (register) known.put(reported, from);
			// Read together with the registration, so one datagram goes to exactly one node even
			// while setMyNode runs.
			home = mynode;
		}
		if (register)
		{
			// Replies leave through the socket the datagram arrived on, so they come from the port
			// the sender reached.
			UdpEndpoint back = new UdpEndpoint(from.getAddress().getHostAddress(), from.getPort());
			back.setExistingDatagramSocket(s);
			back.setForwardingID((short) -fid);
			// LOCK is not held while the node runs, so node code may call back into this
			// transport.
			home.setRemoteNodeAddress(new Node(reported), back, this);
		}
		home.processPacket(frame, reported);
	}

	/** Drops everything sent and received until stopDroppingAllPackets. */
	public void dropAllPackets()
	{
		dropping = true;
	}

	public void stopDroppingAllPackets()
	{
		dropping = false;
	}

	/** Delivers to (and registers senders with) another node from now on. */
	public void setMyNode(Node n)
	{
		synchronized(LOCK)
		{
			mynode = n;
			// Each sender registers again with the new node on its next datagram.
			known.clear();
		}
	}

	/**
	 * Exchanges targets with another UDP transport: from now on the other one reports
	 * otherTarget's traffic as target's, and this one target's as otherTarget's.
	 */
	public void swapTargetsWith(Node target, Transport other, Node otherTarget) throws Exception
	{
		UdpTransport o = (UdpTransport) other;
		o.alias(otherTarget.getUID(), target.getUID());
		alias(target.getUID(), otherTarget.getUID());
	}

	private void alias(String from, String to)
	{
		synchronized(LOCK)
		{
			aliases.put(from, to);
			Object addr = targets.get(from);
			// Carries over the address last used for from, so
			// getHumanReadableTransportIdentifierFor(to) can report it.
			if (addr != null) targets.put(to, addr);
			// The next datagram reported as to then registers again with the node.
			known.remove(to);
		}
	}

	/** Closes every socket this transport reads, its own and adopted ones. */
	public void cleanupAllConnections() throws Exception
	{
		Object[] all;
		synchronized(LOCK)
		{
			// Sockets are closed outside LOCK. A closed socket makes its reader's receive throw,
			// and the reader loop then ends.
			all = sockets.toArray();
			sockets.clear();
			own = null;
			heard.clear();
			known.clear();
			targets.clear();
		}
		for (int i = 0; i < all.length; i++)
			((DatagramSocket) all[i]).close();
	}

	public void cleanupAllConnectionsTo(Node target) throws Exception
	{
		synchronized(LOCK)
		{
			Object addr = targets.remove(target.getUID());
			// Only this target's state is forgotten; the sockets stay open for other targets.
			if (addr != null) heard.remove(addr);
			known.remove(target.getUID());
		}
	}

	public String getHumanReadableTransportIdentifierFor(Node target) throws Exception
	{
		InetSocketAddress a;
		synchronized(LOCK)
		{
			a = (InetSocketAddress) targets.get(target.getUID());
		}
		// "udp" until something has been sent to target.
		return a == null ? "udp" : a.getAddress().getHostAddress();
	}

	/** The one reader of a socket; ends when the socket is closed. */
	static class SocketReader extends Thread
	{
		/**
		 * Maps each socket to its one reader. The map is also the lock for every reader's
		 * transports list.
		 */
		static final HashMap readers = new HashMap();

		final DatagramSocket sock;
		final ArrayList transports = new ArrayList();

		static void attach(DatagramSocket s, UdpTransport t)
		{
			synchronized(readers)
			{
				SocketReader r = (SocketReader) readers.get(s);
				if (r == null)
				{
					r = new SocketReader(s);
					readers.put(s, r);
					r.start();
				}
				r.transports.add(t);
			}
		}

		SocketReader(DatagramSocket sock)
		{
			super("UdpTransport$SocketReader-" + sock.getLocalPort());
			this.sock = sock;
			setDaemon(true);
			// Daemon, so a reader never keeps the JVM alive.
			setPriority(MAX_PRIORITY);
		}

		public void run()
		{
			// Holds any UDP datagram, whose payload is at most 65507 bytes.
			byte[] buf = new byte[65536];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			while (!sock.isClosed())
			{
				int fid;
				String uid;
				byte[] frame;
				try
				{
					// receive shrinks the packet length to the last datagram, so the length is
					// reset or later datagrams would be cut.
					p.setLength(buf.length);
					sock.receive(p);
					ByteArrayInputStream in = new ByteArrayInputStream(buf, 0, p.getLength());
					if (DataUtils.readInt(in) != MAGIC) continue;		// not ours (e.g. a wrapped message)
					fid = DataUtils.readInt(in);
					// A uid over 1000 bytes, or a datagram too short for the header, throws and is
					// skipped.
					uid = DataUtils.readNString(in, 1000);
					frame = DataUtils.readAll(in);
				}
				catch (IOException x)
				{
					// Bad datagrams are dropped. After close, receive throws and the loop
					// condition ends the thread.
					continue;
				}

				Object[] ts;
				synchronized(readers)
				{
					// Copied under the lock and delivered without it, so attach never waits on a
					// slow node.
					ts = transports.toArray();
				}
				IdentityHashMap served = new IdentityHashMap();
				for (int i = 0; i < ts.length; i++)
				{
					UdpTransport t = (UdpTransport) ts[i];
					// Transports that share one node deliver once per node. Every node gets the
					// same frame array.
					if (!t.reads(sock) || served.put(t.mynode, t) != null) continue;
					t.received(sock, (InetSocketAddress) p.getSocketAddress(), fid, uid, frame);
				}
			}
			synchronized(readers)
			{
				// Keeps closed sockets out of the map.
				readers.remove(sock);
			}
		}
	}
}
