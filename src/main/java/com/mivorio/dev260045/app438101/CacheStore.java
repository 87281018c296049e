package com.mivorio.dev260045.app438101;

/**
 * The audio cache as the screens see it: for each URL, its item, its file and its state.
 */
public interface CacheStore {
	interface CacheListener {
		void onStatusChanged(String url, CacheItem.CacheState state);
	}

	void setListener(CacheListener listener);

	/** The folder the cached files are written to (not getCacheDir: Context has that, as a File). */
	String getCacheFolder();

	/**
	 * contains tells whether the cache knows the URL; isCached whether its whole file is there, as
	 * CacheItem.cached records.
	 */
	boolean contains(String url);

	boolean isCached(String url);

	CacheItem.CacheState getStatus(String url);

	String getFilePath(String url);

	/** The URL whose file is at path, or "" if there is none. */
	String getSource(String path);

	CacheItem getItem(String url);

	/** A path in the cache folder for the file of url. */
	String generatePath(String url);

	void setPath(String url, String path);

	void setCached(String url, boolean cached);

	void setStatus(String url, CacheItem.CacheState state);

	void setProgress(String url, int percent);

	void setProgressAndStatus(String url, int percent, CacheItem.CacheState state);
}
