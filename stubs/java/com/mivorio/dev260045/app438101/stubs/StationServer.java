package com.mivorio.dev260045.app438101.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the station servers and the download hosts the app talks to: a small HTTP file
 * server on loopback that serves the files under its folder (streams, .pls/.m3u playlists, pages)
 * with a content type taken from the file's ending. Tests start it themselves; the README says
 * how to start it by hand. Station URLs in the app's resources point at {@link #PORT}.
 */
public class StationServer {
	public static final int PORT = 8765;
	public static final File ROOT = new File(System.getProperty("stubs.www", "stubs/www"));

	private final HttpServer server;

	private StationServer(HttpServer server) {
		this.server = server;
	}

	/** Starts a server on loopback at the given port (0 for any free one) serving {@code root}. */
	public static StationServer start(int port, File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(exchange, root));
		server.start();
		return new StationServer(server);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".ogg")) return "audio/ogg";
		if (n.endsWith(".pls")) return "audio/x-scpls";
		if (n.endsWith(".m3u")) return "audio/x-mpegurl";
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
		if (n.endsWith(".xml")) return "text/xml";
		return "application/octet-stream";
	}

	private static void serve(HttpExchange exchange, File root) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		if (!head) {
			// "?pace=MS" sends the body in 8 KB blocks, MS milliseconds apart, like a slow host.
			String query = exchange.getRequestURI().getQuery();
			int pace = query != null && query.startsWith("pace=") ? Integer.parseInt(query.substring(5)) : 0;
			try (OutputStream out = exchange.getResponseBody()) {
				for (int at = 0; at < body.length; at += 8192) {
					out.write(body, at, Math.min(8192, body.length - at));
					out.flush();
					if (pace > 0) {
						try {
							Thread.sleep(pace);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			} catch (IOException e) {
				// The client went away (a cancelled download).
			}
		}
		exchange.close();
	}

	/** Serves {@link #ROOT} on {@link #PORT} until stopped. */
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, ROOT);
		System.out.println("Station server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/ serving " + ROOT);
	}
}
