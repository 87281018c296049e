package com.mivorio.dev260045.app438101;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands and saves playlists. The status of the most
 * recent operation is kept in the shared preferences and reported through broadcasts.
 */
public class Radio86209_PlaylistManager extends IntentService {

	// public static fields for actions

	public static final String ACTION_LOAD =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.action.CANCEL";

	// public static fields for preference names

	public static final String PREFS_NAME =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	// public static fields for broadcast actions

	public static final String BROADCAST_ERROR =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// public static fields for intent extras

	public static final String EXTRA_FILENAME =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Shared by every instance of the service, so a playlist loaded or expanded by one intent is
	 * the one later expand and save intents work on.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	public Radio86209_PlaylistManager() {
		super("Radio86209_PlaylistManager");
	}

	/**
	 * Gets the current playlist, if there is one.
	 *
	 * @return The current playlist, or null if one has not been loaded.
	 */

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist, preferably only if it's not older than the number of milliseconds
	 * specified in the maxPlaylistAgeInMillis parameter.
	 *
	 * @param filename - The path and name of the playlist file to be loaded.
	 * @param maxPlaylistAgeInMillis - The maximum allowed age of the playlist. If set to <= 0,
	 *                               the playlist will be loaded regardless of age. Otherwise,
	 *                               any playlist older than this value will result in a
	 *                               PlaylistStatus of STALE.
	 * @return A loaded playlist, or null if the playlist does not exist, has timed out or
	 *         could not be read.
	 */

	private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// The age is measured from the time taken before load() began, so the time
					// spent reading the file is not counted.
					long playlistAgeInMillis = now - loader.timestamp;
					// A maximum age of zero or less accepts any age. A negative age, where the
					// timestamp is in the future, counts as stale. For example, with a one-day
					// limit of 86400000 ms, a playlist saved 90000000 ms ago is stale.
					if ((maxPlaylistAgeInMillis <= 0) || (
							(playlistAgeInMillis >= 0) &&
									(playlistAgeInMillis <= maxPlaylistAgeInMillis))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * Gets the status of the most recent playlist operation.
	 *
	 * @param context - A context that can open some preferences to discover the answer.
	 * @return The playlist status.
	 */

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(Radio86209_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(Radio86209_PlaylistManager.PREF_STATUS))) {
			String statusName = prefs.getString(Radio86209_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist - The playlist to set.
	 */

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist under the specified filename.
	 *
	 * @param playlist - The playlist to be saved.
	 * @param filename - The path and name of the file to which the playlist should be saved.
	 */

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and cancel act on the save loader from
			// this point on.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the fact that we successfully saved the playlist
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				Radio86209_PlaylistManager.this.sendBroadcast(intent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This covers a null playlist, a null or empty filename, and an IOException alike. Each
		// leaves the status at ERROR_SAVING.
		if (!saved) {
			// Broadcast the fact that we failed to save the playlist
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the playlist manager status.
	 *
	 * @param newStatus - The new status to set.
	 */

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so other contexts reading the status right after
				// this see the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error message relating to playlist operations
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this call, because the broadcast carries whatever status
		// is current.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Determines whether the playlist manager is currently expanding a playlist.
	 *
	 * @param context - A context that can open some preferences to discover the answer.
	 * @return True if the manager is expanding a playlist, or false if not.
	 */

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the playlist manager is currently loading or expanding a playlist.
	 *
	 * @param context - A context that can open some preferences to discover the answer.
	 * @return True if the manager is loading or expanding a playlist, or false if not.
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines whether the playlist manager is currently saving or expanding a playlist.
	 *
	 * @param context - A context that can open some preferences to discover the answer.
	 * @return True if the manager is saving or expanding a playlist, or false if not.
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save is left running so that a partially written file is not abandoned. Loads are
		// cancelled by setting the loader state directly.
		if (status != PlaylistStatus.SAVING) {
			// It's OK to cancel everything except for a playlist save operation
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, playlists older than one day are treated as stale.
				final long maxAgeInMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					//
					// If the playlist has been loaded, then broadcast news of that.
					// If however the playlist was not loaded, or if an error occurred, then
					// broadcast an error message or a playlist not loaded message
					//
					if (!((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent outgoingIntent = new Intent();
								outgoingIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is replaced only after a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								outgoingIntent.putExtra(EXTRA_FILENAME, filename);
								Radio86209_PlaylistManager.this.sendBroadcast(outgoingIntent);
							}
						} else {
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outgoingIntent.putExtra(EXTRA_STATUS, status.name());
							outgoingIntent.putExtra(EXTRA_FILENAME, filename);
							Radio86209_PlaylistManager.this.sendBroadcast(outgoingIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						Radio86209_PlaylistManager.this.broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					Radio86209_PlaylistManager.this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				Playlist targetPlaylist = currentPlaylist;
				if (targetPlaylist != null) {
					playlistId = targetPlaylist.id;
					Resources playlistResources = null;
					// A missing resource id extra defaults to 0. Passing 0 to getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, targetPlaylist.id);
					} else if (targetPlaylist != null) {
						playlistResources = this.getResources();
						if (playlistResources != null) {
							expander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.title);
							if (expander != null) {
								String[] filesArray = playlistResources.getStringArray(filesResId);
								String[] titlesArray = playlistResources.getStringArray(titlesResId);
								String[] descriptionsArray = playlistResources.getStringArray(descriptionsResId);
								String[] trackTypesArray = playlistResources.getStringArray(trackTypesResId);
								expander.description = targetPlaylist.description;
								expander.link = targetPlaylist.link;
								expander.imageUrl = targetPlaylist.imageUrl;
								expander.author = targetPlaylist.author;
								expander.className = targetPlaylist.className;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// The expander field can hold an expander from an earlier intent if this
					// intent never created a new one.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							Radio86209_PlaylistManager.this.sendBroadcast(outgoingIntent);
						}
						// The save runs only after the EXPANDED broadcast, so receivers learn
						// about the expansion before the save result.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, targetPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Monitor commands in the onStartCommand method so that the cancel intent can be handled
		// immediately. For any other intent, call the superclass method, which queues the intent
		// for processing by onHandleIntent
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here on the main thread, so it can interrupt work in progress.
			// It still goes on to queue an intent, which onHandleIntent then ignores.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
