package standin;

import com.syrorio.VersionUtil;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPReader;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.util.UDPWrapUtil;

/**
 * Stand-in for the remote support server (not part of this code), as far as the remote access
 * configuration window tests it: on one port of 127.0.0.1, over UDP it echoes the test message
 * (type 55430003) and over HTTP it answers GET /version with this build's version. It serves no
 * sessions. Usage: RemoteSupportServer [port] (default or 0: a free port, printed at start).
 */
public class RemoteSupportServer implements UDPListener, UDPResponder {

	static final int TEST_MESSAGE = 55430003;

	private final DatagramSocket udp;
	private final HttpServer http;
	private final UDPWrapUtil wrap = new UDPWrapUtil();

	public RemoteSupportServer(int port) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, port), 10);
		udp = new DatagramSocket(http.getAddress().getPort(), loopback);
		http.createContext("/version", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = VersionUtil.getVersion().getBytes("ISO-8859-1");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		http.start();
		new UDPReader(new Object(), udp, UDPReader.DEF_MAX_READ, this, this).start();
	}

	public int getPort() {
		return udp.getLocalPort();
	}

	public void stop() {
		http.stop(0);
		udp.close();
	}

	public void handleMessage(byte[] dat, Object from, UDPResponder re, String remoteIPAddress) {
		try {
			Message m = MessageUtils.bytesToMessage(dat);
			if (m.getType() == TEST_MESSAGE) {
				re.send(MessageUtils.messageToBytes(new Message(TEST_MESSAGE)), from);
			}
		} catch (Exception x) {
			System.out.println("[RemoteSupportServer] Ignored a datagram from " + remoteIPAddress + ": " + x);
		}
	}

	public void send(byte[] buf, Object to) throws IOException {
		send(buf, 0, buf.length, to);
	}

	public synchronized void send(byte[] buf, int off, int len, Object to) throws IOException {
		DatagramPacket p = wrap.wrap(buf, off, len);
		p.setSocketAddress((SocketAddress) to);
		udp.send(p);
	}

	public void sendUnwrapped(byte[] buf, int off, int len, Object to) throws IOException {
		DatagramPacket p = new DatagramPacket(buf, off, len);
		p.setSocketAddress((SocketAddress) to);
		udp.send(p);
	}

	public String getHostFor(Object from) {
		return ((InetSocketAddress) from).getAddress().getHostAddress();
	}

	public int getPortFor(Object from) {
		return ((InetSocketAddress) from).getPort();
	}

	public static void main(String[] args) throws IOException {
		RemoteSupportServer server = new RemoteSupportServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("[RemoteSupportServer] Listening on 127.0.0.1:" + server.getPort() + " (UDP and HTTP)");
	}
}
