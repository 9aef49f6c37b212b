/*
 * Saves a SimpleGatewayConfig to a temporary file and to bytes, reads each back through the
 * matching constructor, and compares the getters. It then checks that cleared proxy and password
 * settings leave no elements in the XML and read back as null or 0. Last, a file holding only a
 * name must parse with an empty URL array.
 */
package com.syrorio.sgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SimpleGatewayConfigTest {

	/** What the window saves comes back the same, and empty values come back absent. */
	@Test
	public void xmlRoundTrip() throws Exception {
		SimpleGatewayConfig c = new SimpleGatewayConfig();
		// The slash, angle brackets and ampersand must be escaped on save and restored on load for
		// the equality below to hold.
		c.setName("Sales/London/PC <1> & co");
		c.setURLs(new String[] { "udp://127.0.0.1:5401", "http://127.0.0.1:80" });
		c.setProxyHost("proxy.local");
		c.setProxyPort(3128);
		c.setProxyUser("bob");
		c.setProxyPass("s3cret");
		c.setPassword("machine pw");
		File f = File.createTempFile("sgconfig", ".xml");
		f.deleteOnExit();
		c.save(f, true);
		SimpleGatewayConfig r = new SimpleGatewayConfig(f, false);
		assertEquals("Sales/London/PC <1> & co", r.getName());
		assertArrayEquals(c.getURLs(), r.getURLs());
		assertEquals("proxy.local", r.getProxyHost());
		assertEquals(3128, r.getProxyPort());
		assertEquals("bob", r.getProxyUser());
		assertEquals("s3cret", r.getProxyPass());
		assertEquals("machine pw", r.getPassword());

		// the window's "proxy off, no password": empty strings and port 0
		c.setProxyHost("");
		c.setProxyPort(0);
		c.setProxyUser("");
		c.setProxyPass("");
		c.setPassword("");
		String xml = new String(c.save(true), "UTF-8");
		// The XML text is the assertion message, so a failure shows what was written.
		assertTrue(xml, xml.indexOf("Proxy") == -1 && xml.indexOf("<Password") == -1);
		r = new SimpleGatewayConfig(xml.getBytes("UTF-8"), false);
		assertNull(r.getProxyHost());
		assertNull(r.getProxyUser());
		assertNull(r.getPassword());
		assertEquals(0, r.getProxyPort());

		// the file the window generates when there is none
		r = new SimpleGatewayConfig("<SimpleGatewayService>\n<Name>AUTODETECT</Name>\n</SimpleGatewayService>\n".getBytes(), false);
		assertEquals("AUTODETECT", r.getName());
		assertEquals(0, r.getURLs().length);
	}
}
