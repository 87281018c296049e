package com.mivorio.dev260045.app438101.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the station servers and the download hosts the app talks to: a small HTTP file
 * server on loopback that serves the files under its folder (streams, .pls/.m3u playlists, pages)
 * with a content type taken from the file's ending. Tests start it themselves; the README says
 * how to start it by hand. Station URLs in the app's resources point at {@link #PORT}.
 * <p>
 * A folder that holds {@code station.mp3} and/or {@code station.title} is also a live station,
 * the way a Shoutcast v1 server is one: {@code /;} is its endless stream (station.mp3 sent over
 * and over at its bitrate), and {@code /7.html} its status page, whose body is
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}:
 * the open stream connections, 1 while station.mp3 is there, the most connections seen at once,
 * {@link #MAX_LISTENERS}, the distinct client addresses, the bitrate of station.mp3's first MPEG-1
 * Layer III frame and the first line of station.title.
 */
public class StationServer {
	public static final int PORT = 8765;
	public static final File ROOT = new File(System.getProperty("stubs.www", "stubs/www"));
	/**
	 * This is fixed at 32 here; a real Shoutcast server takes its listener limit from its
	 * configuration.
	 */
	public static final int MAX_LISTENERS = 32;
	private static final int[] MP3_KBITS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };

	private final HttpServer server;
	private final ExecutorService executor;
	private final File root;
	/** The client addresses of the open stream connections, one entry each. */
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;
	private volatile boolean stopped;
	/** The pace (see {@link #serve}) for files asked for without a {@code ?pace=} of their own. */
	public volatile int pace;

	private StationServer(HttpServer server, ExecutorService executor, File root) {
		this.server = server;
		this.executor = executor;
		this.root = root;
	}

	/** Starts a server on loopback at the given port (0 for any free one) serving {@code root}. */
	public static StationServer start(int port, File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService executor = Executors.newCachedThreadPool();
		StationServer station = new StationServer(server, executor, root);
		server.createContext("/", station::handle);
		server.setExecutor(executor);
		server.start();
		return station;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean isStation = new File(root, "station.mp3").isFile() || new File(root, "station.title").isFile();
		if(isStation && path.equals("/7.html")) {
			statusPage(exchange);
		}
		else if(isStation && path.equals("/;")) {
			stream(exchange);
		}
		else {
			serve(exchange, root, pace);
		}
	}

	private void statusPage(HttpExchange exchange) throws IOException {
		File audio = new File(root, "station.mp3");
		File titleFile = new File(root, "station.title");
		String title = titleFile.isFile() ? Files.readAllLines(titleFile.toPath(), StandardCharsets.UTF_8).stream().findFirst().orElse("") : "";
		int current, unique, peak;
		synchronized(listeners) {
			current = listeners.size();
			unique = new HashSet<>(listeners).size();
			peak = peakListeners;
		}
		String body = current + "," + (audio.isFile() ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + "," + unique + ","
				+ bitrate(audio) + "," + title.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}

	/** Sends station.mp3 over and over at its bitrate until the client or the server goes. */
	private void stream(HttpExchange exchange) throws IOException {
		File audio = new File(root, "station.mp3");
		InetAddress client = exchange.getRemoteAddress().getAddress();
		synchronized(listeners) {
			if(!audio.isFile() || listeners.size() >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(audio.isFile() ? 503 : 404, -1);
				exchange.close();
				return;
			}
			listeners.add(client);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			byte[] data = Files.readAllBytes(audio.toPath());
			int kbits = bitrate(audio);
			int chunk = (kbits > 0 ? kbits : 128) * 1000 / 8 / 4;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(kbits));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while(!stopped && data.length > 0) {
				// a quarter second of audio four times a second
				for(int at = 0; at < data.length && !stopped; at += chunk) {
					out.write(data, at, Math.min(chunk, data.length - at));
					out.flush();
					Thread.sleep(250);
				}
			}
		}
		catch(IOException | InterruptedException gone) {
			// the listener hung up, or the server stops
		}
		finally {
			synchronized(listeners) {
				listeners.remove(client);
			}
			exchange.close();
		}
	}

	/** The bitrate in kbit/s of the file's first MPEG-1 Layer III frame, 0 when it has none. */
	static int bitrate(File mp3) throws IOException {
		if(!mp3.isFile()) {
			return 0;
		}
		byte[] data = Files.readAllBytes(mp3.toPath());
		for(int i = 0; i + 2 < data.length; i++) {
			// frame sync, MPEG-1, Layer III
			if((data[i] & 0xff) == 0xff && (data[i + 1] & 0xfe) == 0xfa) {
				return MP3_KBITS[(data[i + 2] >> 4) & 0x0f];
			}
		}
		return 0;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		stopped = true;
		server.stop(0);
		executor.shutdownNow();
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

	private static void serve(HttpExchange exchange, File root, int defaultPace) throws IOException {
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
			int pace = query != null && query.startsWith("pace=") ? Integer.parseInt(query.substring(5)) : defaultPace;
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
