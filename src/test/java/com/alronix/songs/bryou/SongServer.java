/*
 * Answers every request on localhost:8080 from the classpath resources under /www, with the URL
 * path used directly as the resource name. Missing resources and paths ending in a slash get 404;
 * anything else gets its whole content in one response.
 */
package com.alronix.songs.bryou;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/** Serves the sample songs of src/test/resources/www on http://localhost:8080/, as the bundled song list names them. */
final class SongServer {
	private static final Map<String, String> TYPES = Map.of(
			"mp3", "audio/mpeg", "m3u", "audio/x-mpegurl", "html", "text/html");
	private static HttpServer server;

	static synchronized void start() throws IOException {
		// Guarded by the synchronized lock, so repeated calls keep the first server and never try
		// to bind the port twice.
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try (InputStream in = SongServer.class.getResourceAsStream("/www" + path)) {
				if (in == null || path.endsWith("/")) {
					exchange.sendResponseHeaders(404, -1);
				}
				else {
					byte[] body = in.readAllBytes();
					// The type comes from the text after the last dot, for example "/list.m3u"
					// gives "m3u" and so "audio/x-mpegurl".
					exchange.getResponseHeaders().set("Content-Type", TYPES.get(path.substring(path.lastIndexOf('.') + 1)));
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
			}
			// Runs on both branches, so the body-less 404 exchange is also closed.
			exchange.close();
		});
		server.start();
	}
}
