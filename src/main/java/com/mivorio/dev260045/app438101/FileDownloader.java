/*
 * Downloads one URL per queued intent into a file or directory and reports each stage as a
 * broadcast tagged with the source URI. onHandleIntent reads the extras on the IntentService
 * worker thread, calls downloadFile, and then broadcasts DOWNLOADED or CANCELLED. downloadFile
 * resolves the target path, holds a Wi-Fi lock, and streams through HttpFileFetcher with a
 * ProgressListener that sends PROGRESS broadcasts. Cancel intents are handled in onStartCommand on
 * the main thread, which sets the shared cancelled flags that the worker and the listener read.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by the worker before each download and read on the main thread by onStartCommand to
	 * match cancel requests, which is why it is volatile.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	/**
	 * Replaced for every download and kept in a field so that onStartCommand and onDestroy can set
	 * its flag while a transfer runs.
	 */
	ProgressListener progressListener;

	/**
	 * Returns null for a null URI or path, or after an IOException has been broadcast as ERROR; an
	 * IllegalArgumentException is not caught and reaches the caller.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overWrite) {
		if ((fromUri == null) || (toPath == null)) {
			return null;
		}

		File targetFile = new File(toPath);
		if (targetFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);

			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				targetFile = new File(targetFile, filename);
			}
		}
		
		// An existing file is returned untouched and no DOWNLOADING broadcast is sent, yet
		// onHandleIntent still reports it as DOWNLOADED.
		if (!overWrite && targetFile.exists()) {
			return targetFile;
		}

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wakelock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wakelock != null) {
				// With reference counting off, the single release in finally undoes the acquire
				// however many times acquire ran.
				wakelock.setReferenceCounted(false);
				try {
					wakelock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String targetPath = targetFile.getAbsolutePath();

			// Receivers get the resolved absolute path, including a file name guessed for a
			// directory target.
			Intent broadcast = new Intent();
			broadcast.setAction(FileDownloader.DOWNLOADING);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FROM_URI, fromUri);
			broadcast.putExtra(EXTRA_TO_PATH, targetPath);
			sendBroadcast(broadcast);
			
			progressListener = new ProgressListener(fromUri);

			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpFileFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// The rejected type is raised as a FileNotFoundException, an IOException, so it
				// takes the same catch and ERROR broadcast as network failures.
				if (unacceptableMimeTypes != null && HttpFileFetcher.hasContentType(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpFileFetcher.saveToFile(connection, targetFile, progressListener);
			}
			
			return targetFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
		} finally {
			// Runs on every exit, including a thrown exception; the isHeld check skips release
			// when acquire did not take the lock.
			if ((wakelock != null) && wakelock.isHeld()) {
				wakelock.release();
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.CANCELLED);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(broadcast);
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// Also stops an in-flight transfer at its next progress callback when the service is torn
		// down.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		currentUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// A missing URI or path becomes an ERROR broadcast, and its URI may be null.
		if ((currentUri != null) && (toPath != null)) {
			File output = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite);

			// Check that it wasn't cancelled
			if (!cancelled) {
				// A null result means the ERROR broadcast was already sent from downloadFile, so
				// nothing more is sent here.
				if (output != null) {
					boolean autoplay = intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false);

					String fromUri = currentUri;
					String targetPath = output.getAbsolutePath();

					Intent broadcast = new Intent();
					broadcast.setAction(FileDownloader.DOWNLOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, fromUri);
					broadcast.putExtra(EXTRA_TO_PATH, targetPath);
					broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(broadcast);
				}
			} else {
				// This follows the CANCELLED that onStartCommand already sent, so a cancelled
				// download is reported twice.
				broadcastCancelled(currentUri);
			}
		} else {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(currentUri))) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						broadcastCancelled(currentUri);
						// Stopping the service leads to onDestroy, which sets the same flags
						// again.
						stopSelf();
					}
					// A cancel is not queued: on the worker thread it would carry FROM_URI but no
					// TO_PATH and be broadcast as an ERROR for the URI just cancelled.
					return START_NOT_STICKY;
				}
			}
		}
		// Every other intent is queued by IntentService for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Receives callbacks from HttpFileFetcher, keeps a running byte total, and sends that total
	 * with each PROGRESS broadcast.
	 */
	private final class ProgressListener implements HttpFileFetcher.DownloadCallback {
		boolean cancelled;
		private String fromUri;
		private long totalBytes;

		ProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		// Reports progress and returns true once the download has been cancelled.
		@Override
		public final boolean shouldContinue(long progressBytes) {
			if (!cancelled) {
				Intent broadcast = new Intent();
				broadcast.setAction(FileDownloader.PROGRESS);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				FileDownloader.this.sendBroadcast(broadcast);
			}
			return cancelled;
		}

		@Override
		public final void accumulateBytes(long bytes) {
			// The total grows by each reported amount, so calls with 500 and 300 give 800.
			totalBytes += bytes;
		}
	}
	
	// Actions
	public static final String ACTION_CANCEL = "com.mivorio.dev260045.app438101.FileDownloader.action.CANCEL";

	// Broadcast Extras
	/** String value  */
	static public final String EXTRA_FROM_URI = "com.mivorio.dev260045.app438101.extra.FROM_URI";
	/** String value */
	static public final String EXTRA_TO_PATH = "com.mivorio.dev260045.app438101.extra.TO_PATH";
	/** Boolean value */
	static public final String EXTRA_AUTOPLAY = "com.mivorio.dev260045.app438101.extra.AUTOPLAY";
	/** Long value */
	static public final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev260045.app438101.extra.PROGRESS_BYTES";
	/** Long value */
	static public final String EXTRA_TOTAL_BYTES = "com.mivorio.dev260045.app438101.extra.TOTAL_BYTES";
	/** String value */
	static public final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE";
	/** String value */
	static public final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev260045.app438101.extra.ACCEPT_HEADER";
	/** ArrayList<String> of mime types */
	static public final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev260045.app438101.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Boolean value; onHandleIntent treats it as true when absent.
	 */
	static public final String EXTRA_OVERWRITE = "com.mivorio.dev260045.app438101.extra.OVERWRITE";

	// Broadcasts
	static public final String DOWNLOADING = "com.mivorio.dev260045.app438101.FileDownloader.broadcast.DOWNLOADING";
	/**
	 * Carries FROM_URI, TO_PATH and AUTOPLAY.
	 */
	static public final String DOWNLOADED = "com.mivorio.dev260045.app438101.FileDownloader.broadcast.DOWNLOADED";
	/**
	 * Carries FROM_URI with both PROGRESS_BYTES and TOTAL_BYTES.
	 */
	static public final String PROGRESS = "com.mivorio.dev260045.app438101.FileDownloader.broadcast.PROGRESS";
	static public final String CANCELLED = "com.mivorio.dev260045.app438101.FileDownloader.broadcast.CANCELLED";
	/**
	 * Carries FROM_URI and ERROR_MESSAGE.
	 */
	static public final String ERROR = "com.mivorio.dev260045.app438101.FileDownloader.broadcast.ERROR";
}
