/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread,
 * choosing the step by the action of each incoming Intent. onHandleIntent hands a load to
 * loadPlaylist, runs expansion inline and hands a save to savePlaylist; every step records
 * progress through setStatus, which keeps the status in a field and in SharedPreferences so the
 * static query helpers can read it from other components. The resulting playlist lives in the
 * static currentPlaylist, which expansion and saving read, so a load or setCurrentPlaylist must
 * come first or those steps report an error. Results go out as broadcasts carrying the filename,
 * playlist id or status name, while cancellation arrives through onStartCommand and sets volatile
 * flags that the worker checks after each step.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev260045.app438101.Playlist.PlaylistExpander;
import com.mivorio.dev260045.app438101.Playlist.PlaylistLoader;
import com.mivorio.dev260045.app438101.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio86197_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.action.LOAD";

	private static final String ACTION_CANCEL =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.action.SAVE";

	private static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_ERROR =
			"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS";

	/**
	 * One day (1000 * 60 * 60 * 24 = 86,400,000 ms), used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance, which stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand on the main thread and never cleared in this class, so every later
	 * LOAD or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loader of the running load or save so onStartCommand and onDestroy can mark it
	 * cancelled.
	 */
	private volatile PlaylistLoader fileLoader;

	private volatile PlaylistExpander expander;

	public Radio86197_PlaylistManager() {
		super("Radio86197_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; the stored name always comes from setStatus via
	 * name(), so valueOf gets a constant name back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * These predicates report the last persisted status, which stays until the next setStatus
	 * call, even after this service instance has ended.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Loads the playlist data from the cached file and reconstructs the
	 * Playlist. Persists the load status in the {@link SharedPreferences}.
	 * 
	 * @param filename
	 * @param maxAgeMilliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		fileLoader = new PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before reading, so the time the read takes does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// A cancelled loader sets no status here; the status stays LOADING until
				// onHandleIntent detects the cancellation and records CANCELLED_LOADING.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long age = now - fileLoader.timestamp;
					// && binds tighter than ||, so a max age of zero or less turns the check off.
					// Otherwise, with a one-day limit and a timestamp two hours old, age is
					// 7,200,000 and the playlist is FRESH; a timestamp in the future gives a
					// negative age and STALE.
					if (maxAgeMilliseconds <= 0 || age >= 0
							&& age <= maxAgeMilliseconds) {
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for a stale, failed, missing or cancelled load; the status tells the caller which.
		return playlist;
	}

	/**
	 * Saves the playlist to a cached file. Persists the save status.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel during a save targets this saver rather than an
			// earlier loader.
			fileLoader = new PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persists the current status in the {@link SharedPreferences}.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the status extra.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev260045.app438101.Radio86197.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers one intent at a time here, so load, expand and save never overlap
		// within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Catches a cancel from either the flag or the loader state written by
				// onStartCommand; the expander from an earlier EXPAND is checked too.
				if (cancelled || fileLoader != null && fileLoader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured up front so the error broadcasts below can name the source
					// playlist.
					String playlistId = playlist.id;
					// All four array ids must be supplied; a missing extra defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// !"".equals(null) is true, so a null filename with the flag set still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the source playlist's metadata so the rebuilt
							// playlist keeps it.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.className = playlist.className;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, so a cancel that arrives during expansion
					// reports CANCELLED_EXPANDING rather than a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the optional save so that the expanded version is
							// what gets written.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, so the status shows SAVING
				// even if savePlaylist fails at once.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ignoring here and handling in onStartCommand()
			}
		}

	}

	@Override
	public void onDestroy() {
		// Leaves a loader alone while the status is SAVING, so a save under way is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect on the running
	 * request at once; the CANCEL intent is still queued by super and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
