/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a full playlist from the current one and four string-array resources, and
 * SAVE writes the current playlist to a file. Requests share the static currentPlaylist. LOAD sets
 * it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE rely on an earlier
 * LOAD or setCurrentPlaylist. Each step records a PlaylistStatus in SharedPreferences so other
 * components can poll it through the static helpers, and results go out as broadcasts. CANCEL is
 * handled on the main thread in onStartCommand, because queued intents run one at a time.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86157_PlaylistManager extends IntentService {
	/**
	 * Replaced on every load and save. It is volatile because onStartCommand and onDestroy change
	 * its state on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL. It is read before and after each load and expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single intent and a single service instance within the process.
	 */
	private static Playlist currentPlaylist;

	public Radio86157_PlaylistManager() {
		super("Radio86157_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, load failure, missing file or stale data, with status set to say
	 * which. Example with maxAge 86400000 (one day): a timestamp two hours old gives age 7200000,
	 * so the result is FRESH; two days old gives STALE. A maxAge of 0 or less skips the age check.
	 * A timestamp in the future gives a negative age, which is STALE.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeInMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store == null) return playlist;
		try {
			// Taken before loading, so time spent reading the file does not count toward the
			// playlist's age.
			long timeNow = System.currentTimeMillis();
			store.load(this, playlistFilename);
			// Returns without setting a status. The caller sees the cancellation and sets
			// CANCELLED_LOADING.
			if (store.isCancelled()) return playlist;
			if (store.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long playlistAge = timeNow - store.timestamp;
			if (maxPlaylistAgeInMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAgeInMillisecs)) {
				playlist = store.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status and falls back to UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String strCurrentStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(strCurrentStatus);  
		}
		return currentStatus;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) return;
			try {
				store.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", playlistFilename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String playlistFilename, String expandedPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (expandedPlaylistId != null) {
			broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These checks read the persisted status, so any component can call them with just a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running on destroy, while a pending or running load or
		// expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
			// The default maximum age is one day unless the MAX_AGE_MILLISECS extra overrides it.
			// A value of 0 or less accepts a playlist of any age.
			long maxPlaylistAgeInMillisecs = DateUtils.DAY_IN_MILLIS;
			maxPlaylistAgeInMillisecs = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeInMillisecs);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);
				// Cancellation is checked after loading because a CANCEL can arrive while the load
				// is still running.
				if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist changes only on a successful load, and it is set
							// before the broadcast goes out.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// The status sent here is the one loadPlaylist left, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist partialPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String partialPlaylistId = null;
			String filename = null;

			boolean saveAfterExpanding = false;
			if (partialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				partialPlaylistId = partialPlaylist.id;
				// The resource ids default to 0 when their extras are absent.
				int filesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylist.id);
				}
				else if (partialPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the partial playlist's id, title and metadata, then
						// expands four parallel string arrays into the full list.
						expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
						if (expander != null) {
							String[] repeatingPlist = res.getStringArray(filesResId);
							String[] titlesPlist = res.getStringArray(titlesResId);
							String[] descriptionsPlist = res.getStringArray(descriptionsResId);
							String[] trackTypePlist = res.getStringArray(trackTypesResId);

							expander.description = partialPlaylist.description;
							expander.imageUrl = partialPlaylist.imageUrl;
							expander.author = partialPlaylist.author;
							expander.className = partialPlaylist.className;
							expander.link = partialPlaylist.link;
							expandedPlaylist = expander.expand(repeatingPlist, titlesPlist, descriptionsPlist, trackTypePlist).build();
						}
					}
				}

				// Checked again because a CANCEL can arrive during expansion. The status guard
				// stops a second error broadcast when the cancel was already reported earlier.
				if (cancelled || (expander != null && expander.isCancelled())) {
					if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast and moves the status on through
					// SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, partialPlaylistId);
				}
			}

		}
		else if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds at this point, which may be null.
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

}
