package com.syrorio.nodelink.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Properties;

/**
 * Resolves an HTTP proxy as a {host, port} string pair, or null when none is found. Plugin and
 * ProxySelector classes are looked up reflectively, so this class loads on any JRE.
 */
public class ProxyUtil {

	static boolean VERBOSE = false;

	/**
	 * Sentinel meaning "checked, no proxy". It is compared by reference, so helpers must return
	 * this very array and never a copy.
	 */
	private static final String[] NO_PROXY_HOST = new String[] { "", "80" };

	private final static String PLUGIN_PROXY_CONFIG_PROP = "javaplugin.proxy.config.list";

	/**
	 * Filled on first use and reused by later reflective lookups.
	 */
	static Class urlClass;

	static Class uriClass;

	/**
	 * This method attempts to detect the system proxy settings by means of
	 * Java plug-in proxy detection classes and failing that, from system properties.
	 * If no proxy settings are detected, the method returns null (meaning no
	 * need or no possibility of using proxies on this system, as far as we can tell).
	 * Otherwise, it returns a String[] of {proxy-ip, proxy-port}. When the port is
	 * not specified, the method returns port 80.
	 * @return String[] of {proxy-ip, proxy-port}.
	 */
	public static String[] detectProxy(URL url) {
		String[] result = null;
		try {
			// If java.runtime.version is absent, startsWith throws and the catch block falls back
			// to the proxyHost and http.proxyHost properties.
			String javaVers = System.getProperty("java.runtime.version");
			if (VERBOSE)
				System.out
				.println("About to attempt auto proxy detection under Java version:"
						+ javaVers);
			boolean invokeFailover = false; // if we can't detect it using 'good' methods, try getting it out of
			// the plugin proxy config properties.

			if (javaVers.startsWith("1.3")) {
				result = detectProxySettingsJDK13(url);
				if(result==null) {
					invokeFailover = true;
				}
			} else if (javaVers.startsWith("1.4") || javaVers.startsWith("1.5")
					|| javaVers.startsWith("1.6")|| javaVers.startsWith("1.7")
					|| javaVers.startsWith("1.8") || javaVers.startsWith("1.9")) {
				result= detectProxySettingsJDK14_JDK15_JDK16(url);
				if(result==null) {
					invokeFailover = true;
				}
			} else {
				// Version strings such as "11.0.2" match no prefix and go straight to the plugin
				// property list.
				if (VERBOSE)
					System.out
					.println("Sun Plugin reported java version not 1.3.X, 1.4.X, 1.5.X, 1.6.X or 1.7.X - trying failover detection...");
				invokeFailover = true;

			}
			// Failover runs only when a plugin helper returned null because its lookup failed; a
			// NO_PROXY_HOST answer skips it.
			if (invokeFailover) {
				if (VERBOSE)
					System.out.println("Using failover proxy detection...");
				result = getPluginProxyConfigSettings();
			}
			// Reference comparison, true only for the shared sentinel; an array with equal
			// contents from elsewhere would not match.
			if (NO_PROXY_HOST.equals(result)) {
				result = null;
			}

			// ProxySelector is tried last, both after failed detection and after a "no proxy"
			// answer.
			if(result==null) {
				result = detectProxySettingsAnyJreUsingReflectiveProxySelector(url);
			}

			return result;
		} catch (Exception e) {
			result = null;
			// proxy-detect failed, suppress errors....
			if (result == null && System.getProperty("proxyHost") != null) {
				result = new String[] { System.getProperty("proxyHost"),
						System.getProperty("proxyPort") };
			}
			if (result == null && System.getProperty("http.proxyHost") != null) {
				result = new String[] { System.getProperty("http.proxyHost"),
						System.getProperty("http.proxyPort") };
			}
			// A missing or zero port becomes 80, e.g. proxyHost=gw with no proxyPort yields {"gw",
			// "80"}. This happens only on this path.
			if (result != null && (result[1] == null || (result[1]).trim().equals("0")))
				result[1] = "80";
			return result;
		}
	}

	/**
	 * This method detects system proxy settings for the JDK 1.3 installations
	 * using Sun Plugin classes. If it is not running under Sun JDK 1.3.X, it
	 * returns null.
	 *
	 * @return String[] of {proxy-ip, proxy-port}
	 * @throws Exception
	 */
	private static String[] detectProxySettingsJDK13(URL sampleURL) throws Exception {
		// Null on any reflective failure, which triggers failover; NO_PROXY_HOST when the plugin
		// reports no proxy.
		String[] result = null;
		try {
			Class pluginProxyHandler = Class
					.forName("sun.plugin.protocol.PluginProxyHandler");
			Method getDefaultProxyHandlerMethod = pluginProxyHandler
					.getDeclaredMethod("getDefaultProxyHandler", new Class[0]);
			Object proxyHandlerObj = getDefaultProxyHandlerMethod.invoke(null,
					new Object[0]);
			if (proxyHandlerObj == null) {
				throw new Exception("Sun Plugin 1.3.X failed to provide a default proxy handler");
			}
			Class proxyHandlerClass = proxyHandlerObj.getClass();
			Method getProxyInfoMethod = proxyHandlerClass.getDeclaredMethod(
					"getProxyInfo",
					new Class[] { urlClass == null ? (urlClass = Class.forName("java.net.URL")) : urlClass });
			Object proxyInfoObject = getProxyInfoMethod.invoke(proxyHandlerObj,
					new Object[] { sampleURL });
			if (proxyInfoObject != null) {
				Class proxyInfoClass = proxyInfoObject.getClass();
				Method getProxyMethod = proxyInfoClass.getDeclaredMethod(
						"getProxy", new Class[0]);
				// A non-null getProxy() means a proxy is configured; it is invoked again below to
				// read the host.
				boolean useProxy = getProxyMethod.invoke(proxyInfoObject,
						new Object[0]) != null;
				if (useProxy) {
					String proxyIP = (String) getProxyMethod.invoke(
							proxyInfoObject, new Object[0]);
					Method getProxyPortMethod = proxyInfoClass
							.getDeclaredMethod("getPort", new Class[0]);
					int proxyPort = ((Integer) getProxyPortMethod.invoke(proxyInfoObject,
							new Object[0])).intValue();
					if (VERBOSE)
						System.out.println("1.3.X: proxy="+proxyIP+" port="+proxyPort);
					result = new String[] { proxyIP,
							(new StringBuffer()).append(proxyPort).toString() };
				} else {
					if (VERBOSE)
						System.out
						.println("1.3.X reported NULL for proxyInfo.getProxy (no proxy assumed)");
					result = NO_PROXY_HOST;
				}
			} else {
				if (VERBOSE)
					System.out
					.println("NULL proxyInfo in 1.3.X auto proxy detection, (no proxy assumed)");
				result = NO_PROXY_HOST;
			}
		} catch (Exception e) {
			if (VERBOSE)
				System.out
				.println("Sun Plugin 1.3.X proxy detection class not found, will try failover detection, e:"
						+ e);
			if (VERBOSE)
				e.printStackTrace();
		}
		return result;
	}

	/**
	 * This method detects an HTTP proxy via java.net.ProxySelector, accessed
	 * reflectively so that it also loads on JREs without that class. Returns
	 * null if no HTTP proxy is found or detection fails.
	 *
	 * @return String[] of {proxy-host, proxy-port}
	 */
	private static String[] detectProxySettingsAnyJreUsingReflectiveProxySelector(URL sampleURL)  {
		// Only the first HTTP-type entry is returned; DIRECT and SOCKS entries are skipped. A null
		// URL or one toURI rejects ends in the Throwable catch and yields null. Output is printed
		// whatever VERBOSE says.
		try {
			System.out.println("Attempting ProxySelector proxy detection");
			// 1.6 Mechanism is to use java.net.ProxySelector
			Class pselC = Class.forName("java.net.ProxySelector");
			Class proxyC = Class.forName("java.net.Proxy");
			Object pselO = pselC.getDeclaredMethod("getDefault").invoke(null);
			List proxies = (List) pselC.getDeclaredMethod("select",new Class[]{uriClass==null? (uriClass = Class.forName("java.net.URI")):uriClass})
					.invoke(pselO, new Object[] {sampleURL.toURI()});
			System.out.println(proxies.size()+" proxies listed by ProxySelector");
			for(int i=0; i<proxies.size();i++) {
				Object proxyO = proxies.get(i);
				System.out.println(proxyO);
				String proxyType = proxyC.getDeclaredMethod("type").invoke(proxyO).toString();
				if(proxyType == null ||
						!proxyType.equalsIgnoreCase("HTTP")) {
					continue;
				}
				System.out.println("HTTP Proxy found");
				SocketAddress proxyAddr = (SocketAddress)proxyC.getDeclaredMethod("address").invoke(proxyO);
				System.out.println("Detected HTTP proxy via ProxySelector - "+proxyAddr+" ("+proxyAddr.getClass()+")");
				// Any SocketAddress other than InetSocketAddress throws here, and the method
				// returns null without looking at later entries.
				InetSocketAddress inetAddr = (InetSocketAddress)proxyAddr;


				return new String[] {inetAddr.getHostName(), ""+inetAddr.getPort()};
			}

		} catch (ClassNotFoundException x) {

			System.out.println("Unable to determinte proxy based on ProxySelector - JRE too old");
		} catch (Throwable x) {

			System.out.println("Unable to determinte proxy based on ProxySelector...");
			x.printStackTrace();

		}
		return null;
	}

	/**
	 * This method detects system proxy settings for the JDK 1.4 installations
	 * using Sun Plugin classes. If it is not running under Sun JDK 1.4.X, it
	 * returns null.
	 *
	 * @return String[] of {proxy-ip, proxy-port}
	 */
	private static String[] detectProxySettingsJDK14_JDK15_JDK16(URL sampleURL) {
		// Null on failure; NO_PROXY_HOST for a null or empty ProxyInfo array.
		String[] result = null;
		try {
			Class ProxyServiceClass = Class.forName("com.sun.java.browser.net.ProxyService");

			Method getProxyInfoMethod = ProxyServiceClass.getDeclaredMethod(
					"getProxyInfo",
					new Class[] { urlClass == null ? (urlClass = Class.forName("java.net.URL")) : urlClass });
			Object proxyInfoArrayObj = getProxyInfoMethod.invoke(null,
					new Object[] { sampleURL });
			if ((proxyInfoArrayObj != null)
					&& (Array.getLength(proxyInfoArrayObj) != 0)) {
				// Only the first ProxyInfo is used.
				Object proxyInfoObject = Array.get(proxyInfoArrayObj, 0);
				Class proxyInfoClass = proxyInfoObject.getClass();
				Method getHostMethod = proxyInfoClass.getDeclaredMethod(
						"getHost", new Class[0]);
				String proxyIP = (String) getHostMethod.invoke(proxyInfoObject,
						new Object[0]);
				Method getPortMethod = proxyInfoClass.getDeclaredMethod(
						"getPort", new Class[0]);
				int proxyPort = ((Integer) getPortMethod.invoke(
						proxyInfoObject, new Object[0])).intValue();
				if (VERBOSE)
					System.out.println("1.4.X Proxy info geProxy:" + proxyIP
							+ " get Port:" + proxyPort);
				result = new String[] { proxyIP,
						(new StringBuffer()).append(proxyPort).toString() };
			} else {
				if (VERBOSE)
					System.out.println("1.4.X reported NULL proxy (no proxy assumed)");
				result = NO_PROXY_HOST;
			}
		} catch (Exception e) {
			if (VERBOSE) {
				System.out
				.println("Sun Plugin 1.4.X proxy detection class not found, will try failover detection, e:"
						+ e);
			}
			if (VERBOSE)
				e.printStackTrace();
		}
		return result;
	}

	/**
	 * This utility method fetches system properties to find a plugin proxy
	 * configuration list
	 */
	private static String[] getPluginProxyConfigSettings() throws Exception {
		// Null when parsing throws (no ':' or a non-numeric port); NO_PROXY_HOST when the property
		// is unset.
		String[] result = null;
		try {

			Properties properties = System.getProperties();
			String proxyList = properties.getProperty(PLUGIN_PROXY_CONFIG_PROP);
			if (VERBOSE)
				System.out.println("Plugin Proxy Config List Property:"
						+ proxyList);
			boolean useProxy = (proxyList != null);

			if (useProxy) {
				// ok ... let's parse for the expected format string of
				// HTTP=proxy:1234
				//
				proxyList = proxyList.toUpperCase();
				// let's archaeologically parse this cryptic proxy list....
				String proxyIP = proxyList;
				// The list is upper-cased first, so the host comes back upper-case. The host runs
				// from after "HTTP=" to the first ':' in the whole string, e.g.
				// "http=gw:8080,https=gw:8443" gives "GW".
				if (proxyList.indexOf("HTTP=") > -1) {
					proxyIP = proxyList
							.substring(
									proxyList.indexOf("HTTP=")
									+ "HTTP=".length(), proxyList
									.indexOf(":"));
				} else {
					proxyIP = proxyList.substring(0, proxyList.indexOf(":"));
				}
				// The port runs from the first ':' to the first ','. A comma at index 0, or no
				// comma, means the end of the string. The example above gives "8080"; "gw:3128"
				// gives {"GW", "3128"}.
				int endOfPort = proxyList.indexOf(",");
				if (endOfPort < 1) {
					endOfPort = proxyList.length();
				}
				String portString = proxyList.substring(
						proxyList.indexOf(":") + 1, endOfPort);
				int proxyPort = Integer.parseInt(portString);

				if (VERBOSE)
					System.out.println("proxy " + proxyIP + " port " + proxyPort);
				result = new String[] { proxyIP,
						(new StringBuffer()).append(proxyPort).toString() };
			} else {
				if (VERBOSE)
					System.out.println("No configured plugin proxy list");
				result = NO_PROXY_HOST;
			}

		} catch (Exception e) {
			if (VERBOSE) {
				System.out
				.println("Exception during failover auto proxy detection, , e:"
						+ e);
			}
			if (VERBOSE)
				e.printStackTrace();
		}
		return result;
	}
}
