package com.syrorio.sgateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jwrapper.jwutils.JWSystem;

/**
 * The remote access service's configuration: this computer's name (prefixed with its group path,
 * e.g. "Sales/London/PC1"), the servers to connect to, the proxy and the machine password. It is
 * kept as XML:
 * <pre>
 * &lt;SimpleGatewayService&gt;
 *   &lt;Name&gt;...&lt;/Name&gt; &lt;ConnectTo&gt;udp://host:port&lt;/ConnectTo&gt; (one per server)
 *   &lt;ProxyHost/&gt; &lt;ProxyPort/&gt; &lt;ProxyUser/&gt; &lt;ProxyPass/&gt; &lt;Password/&gt;
 * &lt;/SimpleGatewayService&gt;
 * </pre>
 * Empty values (and a proxy port of 0) are left out on save and read back as absent: null, or 0
 * for the port. The boolean of the load and save methods changes nothing in this format.
 */
public class SimpleGatewayConfig {

	private static final String ROOT = "SimpleGatewayService";

	private String name = "";
	private String[] urls = new String[0];
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPass;
	private String password;

	/** The configuration file, in the folder shared by all versions of the bundle. */
	public static File getConfigLocation() {
		return new File(JWSystem.getAllAppVersionsSharedFolder(), "SimpleGatewayService.xml");
	}

	/**
	 * Applies the configuration's proxy to Java's URL connections (http and https), or clears it
	 * when there is none. A null configuration changes nothing.
	 */
	public static void setJavaUrlProxyFromConfig(SimpleGatewayConfig config) {
		if (config == null) {
			return;
		}
		// Both schemes get the same proxy.
		String[] schemes = new String[] { "http", "https" };
		for (int i = 0; i < schemes.length; i++) {
			if (config.getProxyHost() != null) {
				System.setProperty(schemes[i] + ".proxyHost", config.getProxyHost());
				System.setProperty(schemes[i] + ".proxyPort", String.valueOf(config.getProxyPort()));
			} else {
				System.clearProperty(schemes[i] + ".proxyHost");
				System.clearProperty(schemes[i] + ".proxyPort");
			}
		}
		if (config.getProxyHost() != null && config.getProxyUser() != null) {
			final String user = config.getProxyUser();
			// No proxy password gives an empty one.
			final char[] pass = config.getProxyPass() == null ? new char[0] : config.getProxyPass().toCharArray();
			// The Authenticator is JVM-wide; it answers only proxy requests and returns null for
			// all others.
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() == RequestorType.PROXY) {
						return new PasswordAuthentication(user, pass);
					}
					return null;
				}
			});
		} else {
			// Removes any earlier default Authenticator, wherever it came from.
			Authenticator.setDefault(null);
		}
	}

	public SimpleGatewayConfig() {
	}

	public SimpleGatewayConfig(File file, boolean flag) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	public SimpleGatewayConfig(byte[] xml, boolean flag) throws Exception {
		load(new ByteArrayInputStream(xml));
	}

	/**
	 * Fields are not reset first, so load suits only a new object; the constructors are its only
	 * callers.
	 */
	private void load(InputStream in) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		Element root = doc.getDocumentElement();
		// Any other root element is rejected before any field is set.
		if (!root.getNodeName().equals(ROOT)) {
			throw new IOException("Not a remote access service configuration: <" + root.getNodeName() + ">");
		}
		ArrayList found = new ArrayList();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String key = n.getNodeName();
			// Text is trimmed, so whitespace-only elements count as absent and values come back
			// trimmed.
			String value = n.getTextContent().trim();
			if (value.length() == 0) {
				continue;
			}
			// A repeated single-valued element keeps its last value; unknown elements are ignored.
			if (key.equals("Name")) {
				name = value;
			} else if (key.equals("ConnectTo")) {
				// ConnectTo values keep their document order.
				found.add(value);
			} else if (key.equals("ProxyHost")) {
				proxyHost = value;
			} else if (key.equals("ProxyPort")) {
				// A non-numeric port throws NumberFormatException.
				proxyPort = Integer.parseInt(value);
			} else if (key.equals("ProxyUser")) {
				proxyUser = value;
			} else if (key.equals("ProxyPass")) {
				proxyPass = value;
			} else if (key.equals("Password")) {
				password = value;
			}
		}
		urls = (String[]) found.toArray(new String[found.size()]);
	}

	/** The configuration as XML (UTF-8). */
	public byte[] save(boolean flag) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			add(root, "Name", name);
			for (int i = 0; i < urls.length; i++) {
				add(root, "ConnectTo", urls[i]);
			}
			add(root, "ProxyHost", proxyHost);
			// Port 0 is not written, so it reads back as 0.
			add(root, "ProxyPort", proxyPort == 0 ? null : String.valueOf(proxyPort));
			add(root, "ProxyUser", proxyUser);
			add(root, "ProxyPass", proxyPass);
			add(root, "Password", password);
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Indenting only adds whitespace, which load trims away.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(bout));
			return bout.toByteArray();
		} catch (Exception x) {
			// the JDK's own XML classes fail only when misconfigured
			throw new IllegalStateException(x.toString());
		}
	}

	public void save(File file, boolean flag) throws IOException {
		FileOutputStream fout = new FileOutputStream(file);
		try {
			fout.write(save(flag));
		} finally {
			fout.close();
		}
	}

	private static void add(Element root, String key, String value) {
		// Absent and empty values are both left out, matching how load reads them back.
		if (value == null || value.length() == 0) {
			return;
		}
		Element e = root.getOwnerDocument().createElement(key);
		e.setTextContent(value);
		root.appendChild(e);
	}

	/** Never null: "" when no name is set. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** Never null. */
	public String[] getURLs() {
		// The stored array itself, not a copy; changing it changes the configuration.
		return urls;
	}

	public void setURLs(String[] urls) {
		// Stored as given, not copied.
		this.urls = urls == null ? new String[0] : urls;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = emptyAsNull(proxyHost);
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		// Not checked; 0 means no port and is left out on save.
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = emptyAsNull(proxyUser);
	}

	public String getProxyPass() {
		return proxyPass;
	}

	public void setProxyPass(String proxyPass) {
		this.proxyPass = emptyAsNull(proxyPass);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = emptyAsNull(password);
	}

	/**
	 * Optional strings store "" as null, so getters give the same after set as after a save and
	 * load.
	 */
	private static String emptyAsNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}
}
