/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it, handling one intent at a time on the IntentService worker
 * thread. Each step records its progress through setStatus, both in the status field and under the
 * STATUS key of a private SharedPreferences file, so the static getStatus and is* helpers can read
 * it from any context. Each outcome is reported by broadcast: loaded, not loaded, expanded, saved,
 * or an error intent carrying the status name. A successful load or expansion is kept in the
 * static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or setCurrentPlaylist must
 * come first. A CANCEL intent takes effect in onStartCommand on the main thread, where it sets the
 * cancelled flag and cancels the loader or expander in use.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86166_PlaylistManager extends IntentService {
	
	//Radio86166 Fields
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The loader and expander belong to the job in progress; they are volatile because
	 * onStartCommand and onDestroy touch them on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent and not reset anywhere here; it is checked after a load finishes and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and callers reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	//Radio86166 Accessor Methods
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	//Radio86166 Utility Methods
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// Returns a playlist only when the load succeeded and is fresh enough; every other outcome
		// returns null and records the reason in the status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load to the timestamp stored with the file.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A max age of zero or less turns the check off, and a timestamp in the future
					// (negative age) counts as stale; with max 86400000 and an age of 90000000 the
					// result is STALE and no playlist.
					if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// A cancelled load sets no status here; the caller sees the cancellation
					// through the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when none has been stored yet;
	 * valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves through a new loader and broadcasts PLAYLIST_SAVED with the filename; a null playlist,
	 * a null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveIntent);
					// Returning here keeps the error path below for failures only.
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
	 * The field is updated before the preference, and commit writes on this thread, so getStatus
	 * from any component sees the new value before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The current status name is always attached, so callers set the status before calling; the
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String expandedFrom) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandedFrom != null) {
			errorIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", expandedFrom);
		}
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status, so they report whichever job last wrote it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	//Radio86166 Lifecycle
	public Radio86166_PlaylistManager() {
		super("Radio86166_PlaylistManager");
		// Only the field is reset; the stored preference keeps whatever an earlier instance wrote.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader doing the save is not marked cancelled, but a
		// pending or running expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time, in the order they arrived.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the max age defaults to 86400000 ms, which is one day.
				long max_age_millisecs = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked after loading and takes priority over any result, so
					// a playlist loaded just before a CANCEL is dropped and does not become
					// current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent.setAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful, uncancelled load replaces currentPlaylist.
								currentPlaylist = playlist;
								loadIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							notLoadedIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// A missing or empty filename fails at once, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist, so a load or setCurrentPlaylist must
				// have happened first.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The source id is kept because playlist is reassigned to the expanded result
					// below.
					String expandedFrom = playlist.id;
					// These are resource ids of the four string arrays the expander reads, and
					// each defaults to 0 when its extra is absent.
					int files = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedTo = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// The save-after-expanding flag is read only when the filename is not an empty
					// string.
					if (!"".equals(expandedTo)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before expansion started skips the work and reports
					// the source id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filesStrings = r.getStringArray(files);
								String[] titlesStrings = r.getStringArray(titles);
								String[] descriptionsStrings = r.getStringArray(descriptions);
								String[] trackTypesStrings = r.getStringArray(track_types);
								// Metadata is copied from the source so the expanded playlist
								// keeps its author, class name, description, image URL and link.
								expander.author = playlist.author;
								expander.className = playlist.className;
        						expander.description = playlist.description;
        						expander.imageUrl = playlist.imageUrl;
        						expander.link = playlist.link;
        						playlist = expander.expand(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancelled expander takes priority over any result, and the source playlist
					// stays current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedFrom);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out.
							currentPlaylist = playlist;
							expandIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// and the status then moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, expandedTo);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedFrom);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the current playlist under the given filename, and savePlaylist sets
				// SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when each intent arrives, before it is queued, which lets CANCEL
		// reach a job the worker is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to IntentService to be queued, and
		// onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
