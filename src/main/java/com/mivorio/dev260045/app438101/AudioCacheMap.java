/*
 * Keeps one entry per URL, in insertion order, holding a path, a cached flag, a state and a
 * progress. Each file's path comes from the MD5 of its URL under the cache folder. Entry reads and
 * writes lock on the map, while the listener is called outside the lock and only when a state
 * changes. One binary layout serves both file storage and parceling: format number, folder, count,
 * then each entry. writeTo and readFrom must therefore change together.
 */
package com.mivorio.dev260045.app438101;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache kept by AudioCacheService: URL to CacheItem, and the folder the files go to.
 * It travels between the service and AudioCacheSaver/AudioCacheLoader as a Parcelable and is
 * stored by them with writeTo/readFrom.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	/**
	 * writeTo writes this number first, and readFrom rejects any stream that starts with another
	 * one.
	 */
	private static final int FORMAT = 1;

	/**
	 * Insertion order means getSource returns the first-added URL when two share a path, and
	 * writeTo stores entries in that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private String cacheDir;
	private CacheListener listener;

	public AudioCacheMap() {
		// This is only the default folder; readFrom replaces it with the stored one.
		this.cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev260045.app438101/cache/audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public String getCacheFolder() {
		return cacheDir;
	}

	@Override
	public synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	@Override
	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public synchronized String getFilePath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.path : "";
	}

	@Override
	public synchronized String getSource(String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// Empty paths are skipped, so getSource("") returns "" rather than the URL of an entry
			// that has no file yet.
			if (entry.getValue().path.length() > 0 && entry.getValue().path.equals(path)) {
				return entry.getKey();
			}
		}
		return "";
	}

	@Override
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	/** The cache folder plus the MD5 of the URL, keeping the URL's file extension. */
	@Override
	public String generatePath(String url) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// %032x pads with leading zeros, so a digest starting with a 0 byte still gives a
			// 32-character name even though BigInteger drops that byte.
			name = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			// This fallback is used only if MD5 or UTF-8 is missing; its short hash names collide
			// far more easily.
			name = Integer.toHexString(url.hashCode());
		}
		// For a URL ending in /song.MP3?x=1 the name ends in .mp3; a URL with no recognisable
		// extension keeps the bare hash.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null && extension.length() > 0) {
			name += "." + extension.toLowerCase();
		}
		return new File(cacheDir, name).getPath();
	}

	/**
	 * Adds an entry on first use, so any setter called on an unknown URL creates it; callers
	 * already hold the map's lock.
	 */
	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public synchronized void setPath(String url, String path) {
		obtain(url).path = path != null ? path : "";
	}

	@Override
	public synchronized void setCached(String url, boolean cached) {
		obtain(url).cached = cached;
	}

	/** Listeners hear of a state only when it differs from the item's previous one. */
	@Override
	public void setStatus(String url, CacheItem.CacheState state) {
		setProgressAndStatus(url, -1, state);
	}

	@Override
	public synchronized void setProgress(String url, int percent) {
		obtain(url).progress = percent;
	}

	/** A negative percent leaves the progress as it is. */
	@Override
	public void setProgressAndStatus(String url, int percent, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(url);
			if (percent >= 0) {
				item.progress = percent;
			}
			// The comparison happens before the overwrite, so setting the same state again
			// notifies no one.
			changed = item.state != state;
			item.state = state;
		}
		// The listener is read once into a local so a concurrent setListener cannot change it
		// between the check and the call, and the lock is not held while listener code runs.
		CacheListener l = listener;
		if (changed && l != null) {
			l.onStatusChanged(url, state);
		}
	}

	synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(FORMAT);
		out.writeUTF(cacheDir);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		if (in.readInt() != FORMAT) {
			throw new IOException("Unknown cache file format");
		}
		AudioCacheMap map = new AudioCacheMap();
		map.cacheDir = in.readUTF();
		// A zero or negative count reads no entries.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String url = in.readUTF();
			item.path = in.readUTF();
			item.cached = in.readBoolean();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// Rethrown as an IOException so that AudioCacheLoader's catch treats an unknown
				// state like any other corrupt file.
				throw new IOException(e);
			}
			item.progress = in.readInt();
			map.items.put(url, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole map travels as one byte array in writeTo's format, and a write failure becomes
		// an unchecked exception because writeToParcel cannot throw IOException.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
