package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current index, the order it is played in (shuffle) and what
 * happens at its end (repeat). Built by a {@link PlaylistExpander}, stored in the app's files
 * folder by a {@link PlaylistLoader}.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the current track came to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Created lazily by checkState and shared by all playlists; shuffled calls checkState before
	 * each use.
	 */
	private static Random random;

	public final String id;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	/** The asset folder that asset tracks are relative to; null for none. */
	public String folder;
	/** The screen that the playlist belongs to. */
	public String className;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 for no current track, otherwise a valid index; setCurrentIndex keeps it so.
	 */
	private int currentIndex = -1;
	/** The play order: item indexes, shuffled in SHUFFLE mode; rebuilt when mode or size change. */
	private int[] order;
	/**
	 * The shuffle mode the order was built for; a mismatch with shuffleMode makes order() rebuild
	 * it.
	 */
	private ShuffleMode orderMode;

	/**
	 * The list is kept, not copied; the expander and the loader each pass a list of their own.
	 */
	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
	}

	/**
	 * Makes sure the shared random source that shuffles play orders is there. Returns whether it
	 * was there already.
	 */
	public static synchronized boolean checkState() {
		if (random != null)
			return true;
		random = new Random();
		return false;
	}

	/** True when some entry of the screen's arrays is a playlist file to be expanded. */
	public static boolean isExpandable(Context context, int trackTypesResID, int filesResID) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResID);
		String[] files = resources.getStringArray(filesResID);
		for (int i = 0; i < files.length; i++) {
			// The arrays may differ in length; a missing type is passed as null.
			if (AudioItem.Source.fromType(at(types, i), files[i]) == AudioItem.Source.PLAYLIST)
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the item at the index, or null. */
	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Takes a valid index, or -1 for no current track; other values are ignored. */
	public void setCurrentIndex(int index) {
		// With 3 items, 3 or -2 leave the current index as it was.
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even while no track is current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** A track can be played when it has a uri and is not an unexpanded playlist file. */
	public boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		return item != null && item.hasUri() && item.source != AudioItem.Source.PLAYLIST;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri matches nothing, not even items that have no uri.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/** The same station playlist: same id, though perhaps another copy or expansion of it. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists without an id are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the next track in play order. The user's skips wrap around at the end; at a
	 * track's natural end ONE_TRACK plays it again, ALL_TRACKS wraps around and OFF stops
	 * (returns false, the index stays). With no current track, the first in play order is taken.
	 */
	public synchronized boolean advance(AdvanceReason reason) {
		int n = items.size();
		if (n == 0)
			return false;
		// In SEQUENTIAL mode this is index 0; in SHUFFLE mode a random track.
		if (currentIndex == -1) {
			currentIndex = order()[0];
			return true;
		}
		// Repeating one track applies only at a natural end; a user's skip still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		int[] o = order();
		int pos = position(o, currentIndex);
		// Order {2,0,1} with current 0 (position 1) moves to 1; with current 1 (the last position)
		// the end rules below apply.
		if (pos + 1 < n) {
			currentIndex = o[pos + 1];
			return true;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
			return false;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// a new round in a new order, not starting with the track just played
			o = order = shuffled(n, -1);
			// The just-played track is swapped to the end of the new round: new {4,1,3} with
			// current 4 becomes {3,1,4}.
			if (n > 1 && o[0] == currentIndex) {
				o[0] = o[n - 1];
				o[n - 1] = currentIndex;
			}
		}
		// In SEQUENTIAL mode this wraps to index 0.
		currentIndex = o[0];
		return true;
	}

	/** Moves to the track before in play order, wrapping to the last one. */
	public synchronized boolean previous() {
		int n = items.size();
		if (n == 0)
			return false;
		int[] o = order();
		// With no current track, previous lands on the last track in play order.
		int pos = currentIndex == -1 ? 0 : position(o, currentIndex);
		// 4 items in SEQUENTIAL mode with current 0 gives 3.
		currentIndex = o[pos > 0 ? pos - 1 : n - 1];
		return true;
	}

	private int[] order() {
		// Rebuilt lazily once size or shuffle mode has changed since the last build; the current
		// track stays, its position may change.
		if (order == null || order.length != items.size() || orderMode != shuffleMode) {
			orderMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// the current track leads the new order, so every other one follows before a repeat
				order = shuffled(items.size(), currentIndex);
			} else {
				order = new int[items.size()];
				for (int i = 0; i < order.length; i++)
					order[i] = i;
			}
		}
		return order;
	}

	/**
	 * Fisher-Yates shuffle of 0..n-1, then first is swapped to the front; -1 or an out-of-range
	 * first leaves the shuffle as it is.
	 */
	private static int[] shuffled(int n, int first) {
		checkState();
		int[] o = new int[n];
		for (int i = 0; i < n; i++)
			o[i] = i;
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = o[i];
			o[i] = o[j];
			o[j] = t;
		}
		if (first >= 0 && first < n) {
			int p = position(o, first);
			o[p] = o[0];
			o[0] = first;
		}
		return o;
	}

	/**
	 * An index missing from the order gives position 0, so moving goes on from the order's start.
	 */
	private static int position(int[] o, int index) {
		for (int i = 0; i < o.length; i++) {
			if (o[i] == index)
				return i;
		}
		return 0;
	}

	static String at(String[] values, int i) {
		// A missing or short array gives null instead of throwing.
		return values != null && i < values.length ? values[i] : null;
	}

	/**
	 * Builds a playlist. Its entries come from a screen's arrays (files, titles, descriptions,
	 * track types); expanding resolves the entries that are remote playlist files (.pls/.m3u)
	 * into the streams they list, over HTTP.
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public String folder;
		public String className;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so a cancel() from another thread is seen by the expand loop between entries.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		/** An empty expander, titled with the app's name. */
		public PlaylistExpander(Context context) {
			this.title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/** Adds the entries of the given resource arrays, expanding the playlist files. */
		public PlaylistExpander addTracks(Context context, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResID), resources.getStringArray(titlesResID),
					resources.getStringArray(descriptionsResID), resources.getStringArray(trackTypesResID));
		}

		/**
		 * Adds one item per entry; a playlist-file entry is fetched and replaced by its streams,
		 * titled from the file or else with the entry's title. A fetch that fails marks the
		 * expander failed; a cancel stops it between entries.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel made before expand is kept, and the loop below then adds nothing.
			if (state != PlaylistLoader.LoadState.CANCELLED)
				state = PlaylistLoader.LoadState.RUNNING;
			// Cancel is checked before each entry only, not during a fetch.
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				String file = files[i];
				AudioItem.Source source = AudioItem.Source.fromType(at(trackTypes, i), file);
				if (source != AudioItem.Source.PLAYLIST) {
					items.add(new AudioItem(file, at(titles, i), at(descriptions, i), source));
					continue;
				}
				// After a failed fetch the other entries are still added, but build then returns
				// null.
				try {
					// A title from the file wins over the entry's own title, and every expanded
					// stream is a STREAM item.
					for (String[] stream : parsePlaylistFile(fetch(file)))
						items.add(new AudioItem(stream[0], stream[1] != null ? stream[1] : at(titles, i), at(descriptions, i), AudioItem.Source.STREAM));
				} catch (IOException e) {
					e.printStackTrace();
					if (!isCancelled())
						state = PlaylistLoader.LoadState.FAILED;
				}
			}
			// Only RUNNING becomes DONE, so FAILED and CANCELLED outlast the end of expand.
			if (state == PlaylistLoader.LoadState.RUNNING)
				state = PlaylistLoader.LoadState.DONE;
			return this;
		}

		/** The playlist built so far; null when an expand failed. */
		public Playlist build() {
			// A cancelled expander still builds, with the entries added before the cancel.
			if (state == PlaylistLoader.LoadState.FAILED)
				return null;
			// A copy, so a later expand call does not change a playlist already built.
			Playlist playlist = new Playlist(playlistId, title, new ArrayList<AudioItem>(items));
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.folder = folder;
			playlist.className = className;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		private static String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status but 200 fails the fetch.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				return readText(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The streams of a .pls ("[playlist]", FileN=, TitleN=) or .m3u (#EXTINF:length,title
		 * before each url) file, as {url, title or null} pairs in file order.
		 */
		static List<String[]> parsePlaylistFile(String text) {
			List<String[]> streams = new ArrayList<String[]>();
			// Splits on both \n and \r\n line ends.
			String[] lines = text.split("\r?\n");
			boolean pls = false;
			for (String line : lines) {
				if (line.trim().length() > 0) {
					// The first non-blank line decides the format: "[playlist]" in any case means
					// .pls, anything else is read as m3u.
					pls = line.trim().equalsIgnoreCase("[playlist]");
					break;
				}
			}
			if (pls) {
				// Sorted by entry number, so File1 comes first even when File2 is written before
				// it; gaps in the numbering are fine.
				TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
				for (String line : lines) {
					String l = line.trim();
					int eq = l.indexOf('=');
					String key = eq > 0 ? l.substring(0, eq).toLowerCase() : "";
					boolean isFile = key.matches("file\\d+"), isTitle = key.matches("title\\d+");
					if (isFile || isTitle) {
						// "title12" gives entry 12.
						int n = Integer.parseInt(key.replaceAll("\\D", ""));
						String[] entry = entries.get(n);
						if (entry == null)
							entries.put(n, entry = new String[2]);
						// A later line with the same key overwrites the earlier value.
						entry[isFile ? 0 : 1] = l.substring(eq + 1).trim();
					}
				}
				for (String[] entry : entries.values()) {
					// A title with no matching FileN line is dropped.
					if (entry[0] != null)
						streams.add(entry);
				}
			} else {
				String title = null;
				for (String line : lines) {
					String l = line.trim();
					if (l.toUpperCase().startsWith("#EXTINF:")) {
						int comma = l.indexOf(',');
						// "#EXTINF:123,Radio One" gives "Radio One"; no comma, or nothing after
						// it, gives null.
						title = comma >= 0 && comma + 1 < l.length() ? l.substring(comma + 1).trim() : null;
					} else if (l.length() > 0 && !l.startsWith("#")) {
						// A url line is any non-blank line not starting with "#"; the pending
						// title goes to it and no further.
						streams.add(new String[] { l, title });
						title = null;
					}
				}
			}
			return streams;
		}
	}

	/**
	 * Loads and saves a playlist as a JSON file in the app's files folder, with the time it was
	 * saved. Its state may be set to CANCELLED from another thread to stop a load.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so a cancel set on another thread is seen between steps.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject loaded;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		/**
		 * Reads the file and its timestamp. Throws FileNotFoundException when there is no file,
		 * IOException when it can't be read or isn't a playlist file.
		 */
		public void load(Context context, String fileName) throws IOException {
			// A loader cancelled before it starts does nothing and throws nothing.
			if (!setRunning())
				return;
			try {
				String text = readText(context.openFileInput(fileName));
				// A cancel during the read returns quietly, leaving nothing loaded.
				if (isCancelled())
					return;
				JSONObject json = new JSONObject(text);
				// Checked here, with the timestamp below, so a JSON file that is no playlist fails
				// the load instead of createPlaylist.
				json.getJSONArray("items");
				timestamp = json.getLong("timestamp");
				loaded = json;
				// finish keeps CANCELLED when a cancel came meanwhile; the loaded JSON is kept
				// even then.
				finish(LoadState.DONE);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				throw new IOException("not a playlist file: " + fileName, e);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
		}

		/** The loaded playlist; null when nothing was loaded. */
		public Playlist createPlaylist(Context context) throws IOException {
			if (loaded == null)
				return null;
			try {
				JSONArray array = loaded.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// A missing or unknown source name throws, and the whole playlist then fails
					// as IOException.
					AudioItem item = new AudioItem(opt(o, "uri"), opt(o, "title"), opt(o, "description"),
							AudioItem.Source.valueOf(o.getString("source")));
					item.artist = opt(o, "artist");
					item.album = opt(o, "album");
					item.year = opt(o, "year");
					items.add(item);
				}
				// Shuffle, repeat and expand modes are not saved, so a loaded playlist has the
				// defaults.
				Playlist p = new Playlist(opt(loaded, "id"), opt(loaded, "title"), items);
				p.author = opt(loaded, "author");
				p.description = opt(loaded, "description");
				p.imageUrl = opt(loaded, "imageUrl");
				p.link = opt(loaded, "link");
				p.folder = opt(loaded, "folder");
				p.className = opt(loaded, "className");
				// A saved index out of range is ignored, leaving -1.
				p.setCurrentIndex(loaded.optInt("currentIndex", -1));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("bad playlist entry", e);
			}
		}

		/** Writes the playlist with the current time, through a temporary file. */
		public void save(Context context, String fileName) throws IOException {
			if (!setRunning())
				return;
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				// org.json's put with a null value removes the key, so null fields are absent and
				// opt() reads them back as null.
				json.put("author", playlist.author);
				json.put("description", playlist.description);
				json.put("imageUrl", playlist.imageUrl);
				json.put("link", playlist.link);
				json.put("folder", playlist.folder);
				json.put("className", playlist.className);
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("source", item.source.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", array);
				File file = new File(context.getFilesDir(), fileName);
				// Written to a temporary file and then renamed, so a failed write leaves the
				// existing file as it was.
				File temp = new File(context.getFilesDir(), fileName + ".tmp");
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				if (!temp.renameTo(file))
					throw new IOException("can't write " + file);
				finish(LoadState.DONE);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
		}

		/**
		 * Refuses to start once cancelled, so a cancelled loader stays cancelled.
		 */
		private synchronized boolean setRunning() {
			if (isCancelled())
				return false;
			state = LoadState.RUNNING;
			return true;
		}

		/**
		 * Never overwrites CANCELLED with an end state.
		 */
		private synchronized void finish(LoadState end) {
			if (!isCancelled())
				state = end;
		}

		private static String opt(JSONObject o, String key) {
			// A JSON null or a missing key gives Java null rather than the text "null".
			return o.isNull(key) ? null : o.optString(key, null);
		}
	}

	/**
	 * Decodes as UTF-8 and always closes the stream, even when a read fails.
	 */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
