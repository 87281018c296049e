package com.mivorio.dev260045.app438101;

import android.os.Environment;

/**
 * The audio cache's settings. The cache lives on shared storage, so cached files are kept and
 * queued tracks are downloaded only while that storage is there.
 */
public class CacheSettings {
	/**
	 * Fixed switches; the storage check below still turns both features off while shared storage
	 * is unmounted or read-only.
	 */
	private static final boolean KEEP_CACHE = true;
	private static final boolean AUTO_DOWNLOAD = true;

	/** True while the shared storage that holds the cache folder is mounted and writable. */
	public static boolean isStorageAvailable() {
		// Any other state, read-only mounting included, counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Whether files already in the cache are kept (and used) rather than dropped. */
	public static boolean isCacheEnabled() {
		return KEEP_CACHE && isStorageAvailable();
	}

	/** Whether tracks marked QUEUED are downloaded without the user asking again. */
	public static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD && isStorageAvailable();
	}
}
