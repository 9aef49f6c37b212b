package supportserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;

import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;

import utils.udp.util.UDPWrapUtil;

/**
 * Stand-in for the remote support server's UDP service, which is not part of this code: the third
 * party that SHelpUdpNlNatHpMk2 sets up a UDP link through. On one port it
 * - answers a wrapped Message 2001000 ("who am I") with a wrapped Message holding the address and
 *   port the query came from;
 * - echoes a wrapped Message 55430003, the remote access configuration window's reachability test;
 * - relays the peers' unwrapped UdpTransport datagrams (int magic, int forwarding id, ...): one
 *   that carries a rule's id f, or -f, is sent on unchanged to the address last heard with the
 *   opposite id. Rules are made by createForwardingRule (what a session with the server would ask
 *   for); datagrams with other ids are dropped.
 */
public class SupportServerUdp extends Thread {

	static final int SELF_QUERY = 2001000;
	static final int ECHO_TEST = 55430003;

	DatagramSocket sock;
	UDPWrapUtil util = new UDPWrapUtil();
	HashSet rules = new HashSet();
	/** forwarding id (Integer) to the address last heard with it */
	HashMap heard = new HashMap();
	int lastRule = 0;

	/** Listens on the given UDP port (0 for any free one); start() serves it. */
	public SupportServerUdp(int port) throws IOException {
		super("SupportServerUdp");
		sock = new DatagramSocket(port);
		setDaemon(true);
	}

	public int getPort() {
		return sock.getLocalPort();
	}

	/** A new relay rule: the id for one peer, whose negation is the other's. */
	public synchronized int createForwardingRule() {
		lastRule = lastRule % Short.MAX_VALUE + 1;
		rules.add(new Integer(lastRule));
		return lastRule;
	}

	public void close() {
		sock.close();
	}

	public void run() {
		byte[] buf = new byte[65536];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		while (!sock.isClosed()) {
			try {
				p.setLength(buf.length);
				sock.receive(p);
				byte[] dat;
				try {
					dat = util.unwrap(p);
				} catch (IOException x) {
					relay(p);
					continue;
				}
				int type = MessageUtils.bytesToMessage(dat).getType();
				if (type == SELF_QUERY) {
					Message self = new Message(SELF_QUERY);
					self.append(p.getAddress().getHostAddress());
					self.append(p.getPort());
					dat = MessageUtils.messageToBytes(self);
				} else if (type != ECHO_TEST) {
					continue;
				}
				DatagramPacket reply = util.wrap(dat, 0, dat.length);
				reply.setSocketAddress(p.getSocketAddress());
				sock.send(reply);
			} catch (Exception x) {
				if (!sock.isClosed()) System.out.println("[SupportServerUdp] " + x);
			}
		}
	}

	private synchronized void relay(DatagramPacket p) throws IOException {
		if (p.getLength() < 8) return;
		int fid = ByteArrayUtils.readInt(p.getData(), p.getOffset() + 4);
		if (!rules.contains(new Integer(Math.abs(fid)))) return;
		heard.put(new Integer(fid), p.getSocketAddress());
		SocketAddress to = (SocketAddress) heard.get(new Integer(-fid));
		if (to != null) sock.send(new DatagramPacket(p.getData(), p.getOffset(), p.getLength(), to));
	}
}
