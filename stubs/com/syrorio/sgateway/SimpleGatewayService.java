package com.syrorio.sgateway;

import com.syrorio.sgateway.common.SGPortUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import utils.files.FileLockUtil;
import utils.stream.StreamUtils;

/**
 * Stand-in for the remote access service, the program the OS service runs (its main class is
 * named by the launchers and installers; the service itself is not part of this code). It keeps
 * no connection to any server: it only shows that it runs, as SGPortUtil describes. It holds the
 * lock of the sgport file in the shared folder, listens on a loopback port written into that
 * file, and answers "SimpleGatewayService:Shutdown" with "SimpleGatewayService:OK", then removes
 * the port file and exits. A second copy finds the lock taken and exits with 1.
 */
public class SimpleGatewayService {

	public static void main(String[] args) throws Exception {
		File portFile = SGPortUtil.getSGPortFile(true);
		FileLockUtil.LockResult lock = SGPortUtil.tryGetLockForSGPort(portFile);
		if (lock == null) {
			System.out.println("[SimpleGatewayService] Already running (" + portFile + " is locked)");
			System.exit(1);
		}
		try {
			SimpleGatewayConfig config = new SimpleGatewayConfig(SimpleGatewayConfig.getConfigLocation(), false);
			System.out.println("[SimpleGatewayService] Configured as '" + config.getName() + "' for " + java.util.Arrays.asList(config.getURLs()));
		} catch (Exception x) {
			System.out.println("[SimpleGatewayService] No usable configuration: " + x);
		}
		ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		FileOutputStream fout = new FileOutputStream(portFile);
		fout.write(String.valueOf(server.getLocalPort()).getBytes("ISO-8859-1"));
		fout.close();
		System.out.println("[SimpleGatewayService] Running, shutdown port " + server.getLocalPort());
		while (true) {
			Socket sock = server.accept();
			try {
				InputStream in = sock.getInputStream();
				OutputStream out = sock.getOutputStream();
				if (StreamUtils.readNStringISO88591(in, 10000).equals("SimpleGatewayService:Shutdown")) {
					StreamUtils.writeStringISO88591(out, "SimpleGatewayService:OK");
					out.flush();
					sock.close();
					break;
				}
			} catch (Exception x) {
				System.out.println("[SimpleGatewayService] Bad request: " + x);
			}
			sock.close();
		}
		portFile.delete();
		FileLockUtil.releaseLock(lock);
		System.out.println("[SimpleGatewayService] Shut down");
		System.exit(0);
	}
}
