package com.mivorio.dev260045.app438101;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HTTP downloads for FileDownloader: opens a connection, looks at its content type and
 * copies its body to a file, reporting progress as it goes.
 */
public class HttpFileFetcher {
	private static final int BUFFER_SIZE = 8192;

	public interface DownloadCallback {
		/**
		 * Called after each block written with the bytes saved so far. Returning true stops the
		 * download (FileDownloader returns true once it has been cancelled).
		 */
		boolean shouldContinue(long progressBytes);

		/** Called with the size of the body, when the server gives it. */
		void accumulateBytes(long bytes);
	}

	/**
	 * Opens url and checks its response. Returns null for URLs that are not HTTP(S); an HTTP error
	 * status is thrown as an IOException. acceptHeader and userAgent may be null.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection urlConnection = new URL(url).openConnection();
		// Schemes such as file: or jar: give no HTTP connection; the caller gets null rather than
		// an exception.
		if (!(urlConnection instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection connection = (HttpURLConnection) urlConnection;
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// getResponseCode sends the request, so every setting and header must be set above this
		// line.
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			// FileNotFoundException is an IOException, so callers catching IOException see HTTP
			// errors too; the connection is closed first because the caller never receives it.
			throw new FileNotFoundException("HTTP " + status + " for " + url);
		}
		return connection;
	}

	/** True if the response's content type (without parameters) is one of mimeTypes. */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// "audio/mpeg; charset=x" compares as "audio/mpeg", and case is ignored.
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0) {
			contentType = contentType.substring(0, semicolon);
		}
		contentType = contentType.trim();
		for (String mimeType : mimeTypes) {
			if (contentType.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the body into a ".part" file beside target and renames it to target once complete.
	 * A stopped or failed transfer leaves neither file behind.
	 */
	public static void saveToFile(HttpURLConnection connection, File target, DownloadCallback callback) throws IOException {
		File part = new File(target.getPath() + ".part");
		boolean complete = false;
		try {
			long length = connection.getContentLength();
			// getContentLength gives -1 when the server sends no size; then no total is reported.
			if (length > 0 && callback != null) {
				callback.accumulateBytes(length);
			}
			try (InputStream in = new BufferedInputStream(connection.getInputStream()); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				long saved = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					saved += read;
					// True means stop: this return skips the rename, and the finally block deletes
					// the part file.
					if (callback != null && callback.shouldContinue(saved)) {
						return;
					}
				}
			}
			// The old target is removed first so the rename below has a free name to move onto.
			if (target.exists() && !target.delete()) {
				throw new IOException("Unable to replace " + target);
			}
			if (!part.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
			complete = true;
		} finally {
			// Runs on every way out: completion, the early stop and exceptions.
			connection.disconnect();
			if (!complete) {
				part.delete();
			}
		}
	}
}
