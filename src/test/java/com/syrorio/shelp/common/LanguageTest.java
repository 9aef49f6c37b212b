/*
 * Each test points Language at a temporary translations folder through launcher.* system
 * properties and then reloads its static state, so reset clears those properties and
 * translations.server after every test. The server test serves a replacement file from a local
 * HttpServer, lets Language.main merge and cache it, then reloads to show that the cached copy is
 * applied only on request. The fallback test covers a missing language file, a missing key,
 * argument substitution, a declared charset and the substitution bundle of SafeResourceBundle.
 */
package com.syrorio.shelp.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.syrorio.SafeResourceBundle;

/**
 * Translations: the language file with its fallbacks, and the secondary translations that
 * Language.main downloads from a server.
 */
public class LanguageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void reset() {
		System.clearProperty("launcher.appFolder");
		System.clearProperty("launcher.language");
		System.clearProperty("launcher.languages");
		System.clearProperty("translations.server");
	}

	static void write(File f, byte[] b) throws IOException {
		OutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
	}

	@Test
	public void mainUsesSecondaryTranslationsFromServer() throws Exception {
		// appFolder is set to the parent, so translations are looked up in its translations
		// subfolder.
		File translations = tmp.newFolder("app", "translations");
		write(new File(translations, "en.txt"), "SAVE=Save\nEXIT=Exit\n".getBytes());
		// Port 0 takes a free port, read back below to build the server address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/translations_user/en.txt", x -> {
			byte[] b = "SAVE=Store\n".getBytes();
			x.getResponseHeaders().add("Last-Modified", "Tue, 03 Sep 2013 10:00:00 GMT");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		try {
			System.setProperty("launcher.appFolder", translations.getParent());
			System.setProperty("translations.server", "http://127.0.0.1:" + server.getAddress().getPort());
			Language.main(new String[0]);
		} finally {
			server.stop(0);
		}
		assertEquals("Store", Language.get("SAVE"));
		assertEquals("Exit", Language.get("EXIT"));
		File cached = new File(translations, "en_alt.txt");
		// The cached en_alt.txt takes its modification time from the Last-Modified header that the
		// handler sent.
		assertEquals(1378202400000L, cached.lastModified());

		// the cached copy is used without the server
		Language.loadTranslations();
		assertEquals("Save", Language.get("SAVE"));
		Language.loadCachedSecondaryTranslations();
		assertEquals("Store", Language.get("SAVE"));
	}

	@Test
	public void fallbacks() throws Exception {
		File translations = tmp.newFolder("translations");
		write(new File(translations, "en.txt"), "SAVE=Save\nGREETING=Hello {0}\n".getBytes());
		// The file's bytes are UTF-8 and its first line declares that charset, so the umlaut and
		// sharp s must decode intact.
		write(new File(translations, "de.txt"), "charset=UTF-8\nSAVE=Größe speichern\n".getBytes("UTF-8"));
		System.setProperty("launcher.languages", "en,de,fr");

		// a missing language file falls back to en.txt
		Language.loadTranslationsFrom(tmp.getRoot(), "fr");
		assertEquals("en", Language.DEFLANG_ID);
		assertEquals("Save", Language.get("SAVE"));
		// a missing key comes back as the key
		assertEquals("NO_SUCH_KEY", Language.get("NO_SUCH_KEY"));
		// {0} in the value is replaced by the first argument.
		assertEquals("Hello you", Language.get("GREETING", new Object[] { "you" }));

		// the chosen language, decoded with the file's charset
		System.setProperty("launcher.language", "de");
		System.setProperty("launcher.appFolder", tmp.getRoot().getPath());
		Language.loadTranslations();
		assertEquals("de", Language.DEFLANG_ID);
		assertEquals("Größe speichern", Language.get("SAVE"));

		// the substitution bundle wins; what it lacks comes from the main bundle
		SafeResourceBundle def = new SafeResourceBundle(new java.io.ByteArrayInputStream("A=a\nB=b\n".getBytes()));
		def.setSubstitutionBundle(new SafeResourceBundle(new java.io.ByteArrayInputStream("B=subst\n".getBytes())));
		assertEquals("a", def.getString("A"));
		assertEquals("subst", def.getString("B"));
		assertEquals("C", def.getString("C"));
	}
}
