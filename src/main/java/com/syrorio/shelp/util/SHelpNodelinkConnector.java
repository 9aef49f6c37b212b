/*
 * Builds a plain text report of how reaching host:port goes, step by step, with the time each step
 * took. Every step after the name lookup catches its own exception and prints it as a FAILED line,
 * so one broken step never hides the later ones. A failed lookup ends the report at once. The
 * report comes back as a string and is not printed here.
 */
package com.syrorio.shelp.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.syrorio.nodelink.utils.ProxyUtil;

import utils.stream.IpQuery;

/**
 * Connection diagnosis for a server that links are made to. CentralDebugging calls it by name for
 * its DIAGNOSE_CONNECTION and DIAGNOSE_CONNECTION_EXTENDED switches.
 */
public class SHelpNodelinkConnector {

	/**
	 * Bounds each TCP connect and TLS handshake, and both the connect and the read of the HTTP
	 * request, so a silent host costs about 10 s per step, not an open-ended wait.
	 */
	static final int TIMEOUT_MS = 10000;

	/**
	 * Reports, one step a line, the name lookup, the proxy that would be used, a TCP connection
	 * and an HTTP request to host:port. The extended diagnosis also lists this machine's
	 * addresses, tries every address of the host and tries a TLS handshake.
	 */
	public static String diagnoseConnectionIssues(String host, int port, boolean extended) {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		out.println("Diagnosing connection to " + host + ":" + port + (extended ? " (extended)" : ""));
		if (extended)
			try {
				out.println("Local addresses: " + IpQuery.getAllLanIPs(true, true));
			} catch (Exception e) {
				out.println("Local addresses: FAILED to list: " + e);
			}
		InetAddress[] addrs;
		// t is reset before each timed step, so every ms figure covers that step alone.
		long t = System.currentTimeMillis();
		try {
			addrs = InetAddress.getAllByName(host);
			out.print("DNS: " + host + " resolves in " + (System.currentTimeMillis() - t) + "ms to");
			for (int i = 0; i < addrs.length; i++)
				out.print(" " + addrs[i].getHostAddress());
			out.println();
		} catch (Exception e) {
			out.println("DNS: FAILED to resolve " + host + ": " + e);
			out.flush();
			// Returns early because the proxy, TCP, HTTP and TLS steps all need the resolved
			// addresses.
			return sw.toString();
		}
		try {
			String[] proxy = ProxyUtil.detectProxy(new URL("http://" + host + ":" + port + "/"));
			// A null result or an empty first element prints "none"; otherwise elements 0 and 1
			// are printed as host:port.
			out.println("Proxy: " + (proxy == null || proxy[0].length() == 0 ? "none" : proxy[0] + ":" + proxy[1]));
		} catch (Exception e) {
			out.println("Proxy: detection FAILED: " + e);
		}
		// The plain diagnosis tries only the first address; with three addresses, the extended one
		// prints three TCP lines.
		for (int i = 0; i < (extended ? addrs.length : 1); i++) {
			t = System.currentTimeMillis();
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(addrs[i], port), TIMEOUT_MS);
				s.close();
				out.println("TCP: connected to " + addrs[i].getHostAddress() + ":" + port + " in " + (System.currentTimeMillis() - t) + "ms");
			} catch (Exception e) {
				out.println("TCP: FAILED to connect to " + addrs[i].getHostAddress() + ":" + port + " after " + (System.currentTimeMillis() - t) + "ms: " + e);
			}
		}
		t = System.currentTimeMillis();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/").openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			// getResponseCode sends the request, so any status, even 404, proves the server
			// answered; only an exception counts as a failure.
			out.println("HTTP: response " + c.getResponseCode() + " " + c.getResponseMessage() + " in " + (System.currentTimeMillis() - t) + "ms");
			c.disconnect();
		} catch (Exception e) {
			out.println("HTTP: FAILED after " + (System.currentTimeMillis() - t) + "ms: " + e);
		}
		if (extended) {
			t = System.currentTimeMillis();
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(addrs[0], port), TIMEOUT_MS);
				s.setSoTimeout(TIMEOUT_MS);
				// TLS is layered on the plain socket already connected to the first address; the
				// final true makes closing ssl close s too.
				SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
				ssl.startHandshake();
				out.println("TLS: handshake done in " + (System.currentTimeMillis() - t) + "ms, " + ssl.getSession().getProtocol() + " " + ssl.getSession().getCipherSuite());
				ssl.close();
			} catch (Exception e) {
				out.println("TLS: FAILED after " + (System.currentTimeMillis() - t) + "ms: " + e);
			}
		}
		out.flush();
		return sw.toString();
	}
}
