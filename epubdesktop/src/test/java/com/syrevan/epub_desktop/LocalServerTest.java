/*
 * Checks the local HTTP server over the folder that holds the zipped reflow book. Each test starts
 * a server on a random port, sends one GET and compares the body with the book's resource files. A
 * listener records every requested URI and supplies built-in content for chapter2.xhtml only.
 */
package com.syrevan.epub_desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocalServerTest {
	private final String epub = TestBooks.epub("reflow");
	private final List<String> requested = new ArrayList<>();
	private LocalServer server;
	private int port;

	/**
	 * The tests expect a non-empty answer to replace the book's entry, and an empty one to leave
	 * the entry served from the book.
	 */
	private final ConnectionListener listener = new ConnectionListener() {
		public void connectionRequested(String uri) {
			requested.add(uri);
		}

		public String getBuiltInContent(String name) {
			return name.endsWith("chapter2.xhtml") ? "<p>built in</p>" : "";
		}
	};

	private HttpResponse<byte[]> get(boolean fixedLayout, String path) throws Exception {
		// Every call starts a new server, so stop in AfterEach assumes exactly one get per test; a
		// test without a get would stop a null server.
		port = Setting.getRandomPort();
		server = new LocalServer(port, new File(epub).getParent(), new SkyProvider(), listener, fixedLayout);
		server.start();
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	private static byte[] entry(String path) throws Exception {
		return Files.readAllBytes(Paths.get(TestBooks.class.getResource("/books/reflow/" + path).toURI()));
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void missingEntryIs404() throws Exception {
		assertEquals(404, get(false, "/reflow/META-INF/encryption.xml").statusCode());
	}

	@Test
	void percentEncodedPathIsDecoded() throws Exception {
		// %31 decodes to '1', so the server must answer with chapter1.xhtml, and the listener sees
		// the decoded path.
		HttpResponse<byte[]> r = get(false, "/reflow/OEBPS/chapter%31.xhtml");
		assertEquals(200, r.statusCode());
		assertArrayEquals(entry("OEBPS/chapter1.xhtml"), r.body());
		assertEquals("application/xhtml+xml", r.headers().firstValue("Content-Type").orElse(""));
		assertEquals(List.of("/reflow/OEBPS/chapter1.xhtml"), requested);
	}

	@Test
	void builtInContentComesBeforeTheBook() throws Exception {
		assertEquals("<p>built in</p>", new String(get(false, "/reflow/OEBPS/chapter2.xhtml").body(), "UTF-8"));
	}

	@Test
	void fixedLayoutServerDropsNormalSuffix() throws Exception {
		HttpResponse<byte[]> r = get(true, "/reflow/OEBPS/chapter3.xhtml-normal");
		assertArrayEquals(entry("OEBPS/chapter3.xhtml"), r.body());
		assertEquals(List.of("/reflow/OEBPS/chapter3.xhtml-normal"), requested);
	}
}
