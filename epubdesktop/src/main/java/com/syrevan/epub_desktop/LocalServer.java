/*
 * Runs a JDK HttpServer on the loopback address and routes every request through handle. Each
 * request is first offered to the listener as built-in text. Otherwise the listener is notified,
 * the fixed-layout suffix is trimmed, and the provider's bytes are streamed back typed by their
 * extension. start and stop share the server and executor fields under the instance lock.
 */
package com.syrevan.epub_desktop;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a book on http://localhost:PORT/&lt;book name&gt;/&lt;path in the book&gt;. Built-in content
 * from the listener goes first, then the content provider; anything else is a 404.
 */
public class LocalServer {
	private final int port;
	private final String baseDirectory;
	private final ContentProvider contentProvider;
	/**
	 * Either listener or contentProvider may be null: handle then skips the listener steps, and a
	 * null provider makes every request without built-in content a 404.
	 */
	private final ConnectionListener listener;
	// The fixed-layout control marks its page loads with this suffix; the book holds the path without it.
	private final boolean fixedLayout;
	private HttpServer server;
	private ExecutorService executor;

	public LocalServer(int port, String baseDirectory, ContentProvider contentProvider, ConnectionListener listener) {
		this(port, baseDirectory, contentProvider, listener, false);
	}

	public LocalServer(int port, String baseDirectory, ContentProvider contentProvider, ConnectionListener listener, boolean fixedLayout) {
		this.port = port;
		this.baseDirectory = baseDirectory;
		this.contentProvider = contentProvider;
		this.listener = listener;
		this.fixedLayout = fixedLayout;
	}

	public synchronized void start() throws IOException {
		// Loopback only, so the port is not reachable from other hosts; a backlog of 0 leaves the
		// queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Daemon threads named after the port, so request handling never keeps the JVM alive on
		// its own.
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "LocalServer-" + port);
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Calling stop twice, or before start, does nothing; stop(0) does not wait for exchanges in
	 * progress, and shutdownNow asks their threads to stop.
	 */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// getPath() gives the percent-decoded path.
			String path = exchange.getRequestURI().getPath();
			if (listener != null) {
				String builtIn = listener.getBuiltInContent(path);
				// Only a non-null, non-empty result is served here; anything else falls through to
				// the provider.
				if (builtIn != null && !builtIn.isEmpty()) {
					byte[] bytes = builtIn.getBytes(StandardCharsets.UTF_8);
					send(exchange, mimeType(path), bytes.length, new ByteArrayInputStream(bytes));
					return;
				}
				// The listener hears only of requests that reach the provider, never of built-in
				// content it served itself.
				listener.connectionRequested(path);
			}
			// Example with fixedLayout on: "/Tale/OEBPS/p1.xhtml-normal" becomes
			// "/Tale/OEBPS/p1.xhtml"; with it off the path is used as is.
			String contentPath = fixedLayout && path.endsWith("-normal") ? path.substring(0, path.length() - "-normal".length()) : path;
			ContentData data = null;
			if (contentProvider != null && contentProvider.isExists(baseDirectory, contentPath)) {
				data = contentProvider.getContentData(baseDirectory, contentPath);
			}
			// A length of -1 sends the 404 with no body.
			if (data == null || data.inputStream == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			send(exchange, mimeType(contentPath), data.contentLength, data.inputStream);
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String mimeType, long length, InputStream in) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", mimeType);
		// 0 tells HttpServer to send chunked when the length is unknown.
		exchange.sendResponseHeaders(200, length > 0 ? length : 0);
		try (InputStream is = in; OutputStream os = exchange.getResponseBody()) {
			is.transferTo(os);
		}
	}

	/**
	 * Example: "/b/OEBPS/Ch1.XHTML" gives the extension "xhtml"; with no dot, lastIndexOf is -1,
	 * so the whole lower-cased path is matched against the cases.
	 */
	static String mimeType(String path) {
		String name = path.toLowerCase();
		String ext = name.substring(name.lastIndexOf('.') + 1);
		switch (ext) {
		case "xhtml": return "application/xhtml+xml";
		case "html": case "htm": return "text/html; charset=utf-8";
		case "css": return "text/css";
		case "js": return "application/javascript";
		case "xml": case "opf": case "ncx": case "smil": return "application/xml";
		case "svg": return "image/svg+xml";
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "webp": return "image/webp";
		case "ttf": return "font/ttf";
		case "otf": return "font/otf";
		case "woff": return "font/woff";
		case "woff2": return "font/woff2";
		case "mp3": return "audio/mpeg";
		case "m4a": return "audio/mp4";
		case "mp4": return "video/mp4";
		default: return "application/octet-stream";
		}
	}
}
