// Stand-in for the maker's message server, which can't be had here: serves the files of one
// folder as static files over HTTP on 127.0.0.1, with their Content-Length or chunked. For the tests
// and the start only.
package lanbetra.messageserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MessageServer {
	private final HttpServer server;
	/** When set, files are sent in chunks with no Content-Length, as many servers send them. */
	public boolean chunked;

	/** Serves the files of root, at a free port of 127.0.0.1. */
	public MessageServer(final Path root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : chunked ? 0 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** The address that the app's message-server property takes. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
