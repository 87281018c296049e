/*
 * A background intent service that loads, expands and saves playlists one request at a time,
 * chosen by the action of each incoming intent. onHandleIntent sends LOAD to loadPlaylist, EXPAND
 * to a PlaylistExpander fed from string-array resources, and SAVE to savePlaylist; results go out
 * as broadcasts carrying the file name, playlist id or status. Every status change goes through
 * setStatus, which also writes it to shared preferences so the static getStatus and is* helpers
 * can read it from any context. The loaded or expanded playlist sits in a static field shared
 * across the process, and a CANCEL intent is caught in onStartCommand to flag the running loader
 * and expander.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86206_PlaylistManager extends IntentService {

	/**
	 * Set when a CANCEL intent arrives and never reset, so any request this instance handles
	 * afterward is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The worker of the current request is kept here so onStartCommand and onDestroy, which run on
	 * the main thread, can cancel it while onHandleIntent runs on the worker thread; volatile
	 * makes each new reference visible across threads.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives a destroyed service instance for as long as the process
	 * lives; read and replaced through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio86206_PlaylistManager() {
		super("Radio86206_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load succeeded and the saved timestamp is within maxAge;
	 * otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, and a
	 * cancelled load returns null without touching the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the request.
				long then = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = then - loader.timestamp;
					// A maxAge of zero or less turns the age check off, and a negative age (a
					// timestamp in the future) counts as stale. Example: maxAge 86400000 with a
					// timestamp 90000000 ms before then gives age 90000000 > maxAge, so STALE and
					// null.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
		
	}
	
	/**
	 * Reads the status last written by setStatus, returning UNKNOWN when none has been stored; the
	 * stored string is a constant name written by setStatus, which is what valueOf expects.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusKey = "STATUS";
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(statusKey)) {
				String s = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}		
		return result;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Writes the playlist through a loader wrapping it and broadcasts PLAYLIST_SAVED with the file
	 * name; a null playlist, a null or empty name, or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !("".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				// Returning here skips the error path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Persists with commit rather than apply, so the write is finished before this returns and a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the current status name; the file name and playlist id extras are added only
	 * when non-null, so the extras show which request failed.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the save in progress is not marked cancelled;
		// otherwise a pending or running load is flagged CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty file name fails at once with ERROR_LOADING and no load is
				// tried.
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// The result is published only if neither this service, the loader nor the
					// expander was cancelled; a null playlist then means loadPlaylist recorded the
					// reason, and that status is sent in PLAYLIST_NOT_LOADED.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, so a
								// receiver calling getCurrentPlaylist sees the new list.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if ("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Kept apart because playlist may be replaced or set to null below, while the
					// error broadcasts still need the source id.
					String playlistId = playlist.id;
					int filesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the flag and a name other than ""; a null name
					// passes this check and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source playlist's id, title and the metadata
							// copied below, so the built playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descs = resources.getStringArray(descsId);
								String[] types = resources.getStringArray(typesId);
								expander.author = playlist.author;
								expander.className = playlist.className;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								playlist = expander.expand(files, titles, descs, types).build();
							}
							else 
								playlist = null;
						}
						else
							playlist = null;
					}
					// A cancelled expander wins over a built result; a null result without
					// cancellation becomes ERROR_EXPANDING unless the early cancelled branch
					// already set CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE always works on the static currentPlaylist; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
		// the request in progress instead of waiting behind it; the intent is still passed on to
		// super and queued, where onHandleIntent ignores it.
		if ((intent != null) && "com.mivorio.dev260045.app438101.Radio86206.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
