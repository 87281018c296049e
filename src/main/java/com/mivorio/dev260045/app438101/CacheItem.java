package com.mivorio.dev260045.app438101;

/**
 * One entry of the audio cache: where the file of a URL is kept, whether it is there, and what is
 * happening to the URL (download or playback).
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The file the URL is stored in, or "" before a path was generated. */
	public String path = "";
	/** True once the whole file has been downloaded to path. */
	public boolean cached;
	/**
	 * A fresh or empty() item starts at NONE until a state is set for its URL.
	 */
	public CacheState state = CacheState.NONE;
	/** Download progress in percent. */
	public int progress;

	/** A fresh item that is not cached and has no path, for URLs the cache does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
