package supportserver;

import com.syrorio.VersionUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the remote support server (not part of this code), as far as the remote access
 * configuration window tests it, on one port: its UDP service (SupportServerUdp, which echoes the
 * window's test message) and, over HTTP on 127.0.0.1, GET /version answered with this build's
 * version. It serves no sessions. Usage: SupportServer [port] (none or 0: a free port; printed).
 */
public class SupportServer {

	private final SupportServerUdp udp;
	private final HttpServer http;

	public SupportServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 10);
		udp = new SupportServerUdp(http.getAddress().getPort());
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
		udp.start();
	}

	public int getPort() {
		return udp.getPort();
	}

	public void stop() {
		http.stop(0);
		udp.close();
	}

	public static void main(String[] args) throws IOException {
		SupportServer server = new SupportServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("[SupportServer] Listening on 127.0.0.1:" + server.getPort() + " (UDP and HTTP)");
	}
}
