package com.syrorio.nodelink.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import utils.stream.StreamUtils;

/**
 * Runs the NodeLink TCP protocol inside TLS on the same port as plain connections. The server's
 * certificate is self-signed, made by the JDK's keytool the first time it is needed; clients
 * accept any certificate, since peers prove who they are at application level.
 */
public class SslToTcp
{
	/** When set, plain (non-TLS) NodeLink connections are refused. */
	public static boolean ACCEPT_ONLY_SSL_CONNECTIONS = false;

	/**
	 * The first int a NodeLink client sends. Checked after the handshake to tell NodeLink from
	 * other TLS clients on the port.
	 */
	private static final int MAGIC_NODELINK = 1313098827;
	private static final int CONNECT_TIMEOUT = 10000;

	private static SSLContext serverContext;
	private static SSLContext clientContext;

	/** Connects to host:port and runs the TLS handshake as client. */
	public static Socket createSslMappedTcpSocket(String host, int port) throws Exception
	{
		Socket plain = new Socket();
		plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		// autoClose true: closing ssl also closes plain.
		SSLSocket ssl = (SSLSocket) getClientContext().getSocketFactory().createSocket(plain, host, port, true);
		ssl.startHandshake();
		return ssl;
	}

	/** Prepares the server side (key and context) once; later calls return at once. */
	public static synchronized void startListening() throws Exception
	{
		// Synchronized, so the key and the context are made only once.
		if (serverContext != null) return;
		// The password lives only in memory for this run; with the keystore file deleted, each
		// process start makes a new key and certificate.
		char[] pass = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(selfSignedKeyStore(pass), pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Default trust managers and randomness; no client certificate is asked for.
		ctx.init(kmf.getKeyManagers(), null, null);
		serverContext = ctx;
	}

	/**
	 * Takes an accepted socket whose first 4 bytes (already read) began a TLS handshake, and
	 * completes it as server (after startListening). If the first 4 bytes inside are the NodeLink
	 * magic, returns a socket whose input replays them; otherwise throws
	 * NotNodelinkSslConnectionException with them.
	 */
	public static Socket mapTcpToSsl(Socket plain, byte[] alreadyRead) throws NotNodelinkSslConnectionException, Exception
	{
		// startListening must have run before this, or serverContext is null and this throws
		// NullPointerException. alreadyRead is replayed in front of the stream so the handshake
		// sees the bytes used for sniffing.
		SSLSocket ssl = (SSLSocket) serverContext.getSocketFactory().createSocket(plain, new ByteArrayInputStream(alreadyRead), true);
		ssl.startHandshake();
		byte[] first = StreamUtils.readBytes(ssl.getInputStream(), 4);
		if (ByteArrayUtils.readInt(first, 0) != MAGIC_NODELINK)
			throw new NotNodelinkSslConnectionException(first, ssl);
		return new ReplaySocket(ssl, first);
	}

	private static synchronized SSLContext getClientContext() throws Exception
	{
		if (clientContext == null)
		{
			TrustManager[] any = new TrustManager[] { new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String type) {}
				public void checkServerTrusted(X509Certificate[] chain, String type) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} };
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, any, null);
			clientContext = ctx;
		}
		return clientContext;
	}

	/** A fresh RSA key with a self-signed certificate, made by keytool in a temporary keystore. */
	private static KeyStore selfSignedKeyStore(char[] pass) throws Exception
	{
		File f = File.createTempFile("nodelink", ".p12");
		// Only the name is kept, so keytool creates the keystore itself; an empty existing file is
		// not a valid keystore.
		f.delete();
		try
		{
			// keytool of the running JRE.
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			String pw = new String(pass);
			// EC key on secp256r1, valid for 3650 days.
			Process p = new ProcessBuilder(new String[] { keytool, "-genkeypair", "-alias", "nodelink",
				"-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=NodeLink",
				"-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", pw, "-keypass", pw })
				.redirectErrorStream(true).start();
			// Output is read before waitFor, so a full pipe cannot stall keytool. Errors are
			// merged in for the message.
			byte[] out = StreamUtils.readAll(p.getInputStream());
			if (p.waitFor() != 0) throw new IOException("keytool failed: " + new String(out));

			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(f);
			try { ks.load(in, pass); } finally { in.close(); }
			return ks;
		}
		finally
		{
			// Deleted in every case; the key is kept only in the loaded KeyStore.
			f.delete();
		}
	}

	/** The TLS socket, with the peeked bytes put back in front of its input. */
	static class ReplaySocket extends Socket
	{
		final Socket s;
		final InputStream in;

		ReplaySocket(Socket s, byte[] first) throws IOException
		{
			// Reads give the peeked bytes first and then the TLS stream.
			this.s = s;
			in = new SequenceInputStream(new ByteArrayInputStream(first), s.getInputStream());
		}

		/**
		 * Only these methods are forwarded. Any other Socket method acts on this base Socket,
		 * which is never connected.
		 */
		public InputStream getInputStream() { return in; }
		public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
		public void setTcpNoDelay(boolean on) throws SocketException { s.setTcpNoDelay(on); }
		public SocketAddress getRemoteSocketAddress() { return s.getRemoteSocketAddress(); }
		public SocketAddress getLocalSocketAddress() { return s.getLocalSocketAddress(); }
		public void close() throws IOException { s.close(); }
		public String toString() { return s.toString(); }
	}
}
