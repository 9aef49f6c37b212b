/*
 * Checks the two service files as plain data on any OS. First, a launch-agent plist is built whose
 * program path and working directory hold & and < characters. It is parsed with the JDK DOM
 * parser, and the text of the string elements is checked in document order. Second, a Windows
 * .service file is written to a temporary file. Its NAME, WORKINGDIR, CMDLINE, STOP_CMDLINE,
 * LIVENESS_FILE, AUTORESTART and RUNONCE lines are then looked up by exact match.
 */
package com.quanevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanevik.macos.PListCreator;
import com.quanevik.windows.WindowsServiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The files the macOS and Windows service managers hand to their systems (written on any OS). */
public class ServiceFilesTest {

	@Test
	public void launchAgentPlistAndWindowsServiceFile() throws Exception {
		String plist = PListCreator.getPList("SimpleGatewayService", null, new String[] { "/Apps/R&D <1>/start" }, true, "/Apps/R&D", new String[] { "Aqua" });
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// This stops the parser from fetching an external DTD named in a DOCTYPE, so the parse
		// needs no network.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(plist.getBytes("UTF-8")));
		NodeList strings = doc.getElementsByTagName("string");
		assertEquals("SimpleGatewayService", strings.item(0).getTextContent());
		// The path comes back whole only if & and < were escaped in the plist; otherwise the parse
		// fails or the text differs.
		assertEquals("/Apps/R&D <1>/start", strings.item(1).getTextContent());
		assertEquals("/Apps/R&D", strings.item(2).getTextContent());
		assertEquals("Aqua", strings.item(3).getTextContent());

		File service = File.createTempFile("gateway", ".service");
		service.deleteOnExit();
		// The temp folder serves as both working directories and as the home of the liveness file.
		File dir = service.getParentFile();
		new WindowsServiceManager(new File("SimpleService.exe")).writeDotServiceFile(service, "SimpleGatewayService", "Remote Access Service",
				dir, "\"start\"", dir, "\"stop\"", true, false, new File(dir, "sgrunning"));
		List lines = Files.readAllLines(service.toPath());
		assertTrue(lines.contains("NAME:SimpleGatewayService"));
		assertTrue(lines.contains("WORKINGDIR:" + dir));
		assertTrue(lines.contains("CMDLINE:\"start\""));
		assertTrue(lines.contains("STOP_CMDLINE:\"stop\""));
		// The liveness file is expected as a canonical path, while WORKINGDIR is compared with the
		// folder exactly as given.
		assertTrue(lines.contains("LIVENESS_FILE:" + new File(dir, "sgrunning").getCanonicalPath()));
		assertTrue(lines.contains("AUTORESTART:yes"));
		assertTrue(lines.contains("RUNONCE:no"));
	}
}
