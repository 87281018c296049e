package com.mivorio.dev260045.app438101;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the figures of a live station from the Shoutcast v1 status page ({@code /7.html}) of the
 * server that its stream URL names. A server that gives no such page is reported as an error with
 * the stream URL.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	private static final int TIMEOUT_MILLIS = 10000;
	/** A status page is one short line; a server that sends more sends something else. */
	private static final int MAX_PAGE_BYTES = 16 * 1024;

	public interface ShoutcastInfoListener {
		void onTrackInfoLoaded(ShoutcastInfo info);

		void onTrackInfoError(String url);
	}

	private final ShoutcastInfoListener listener;

	public ShoutcastInfoTask(ShoutcastInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo read(String streamUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
		// Shoutcast servers give the status page to browsers only; other clients get the stream
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			// Any status but 200 yields null, which reaches the listener as an error with the
			// stream URL.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The cap is checked before each read, so up to one buffer more is kept (under 20 KiB
			// in all). A page cut before </body> parses to null.
			while(page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			in.close();
			return ShoutcastInfo.parse(page.toString("UTF-8"));
		}
		finally {
			// Runs on every path, the early null return and thrown errors included.
			connection.disconnect();
		}
	}

	@Override
	protected void onLoaded(ShoutcastInfo info) {
		listener.onTrackInfoLoaded(info);
	}

	@Override
	protected void onError(String streamUrl) {
		listener.onTrackInfoError(streamUrl);
	}
}
