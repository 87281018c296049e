/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome both as a broadcast and as a status persisted in SharedPreferences.
 * onHandleIntent dispatches on the intent action, and a successful load or expand replaces the
 * static currentPlaylist, which SAVE and EXPAND later read. onStartCommand runs on the main thread
 * before the intent is queued, so a CANCEL can flag cancellation and stop the loader or expander
 * while the worker is still busy. The static helpers read the persisted status, so other
 * components can ask about progress without binding to the service.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86172_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them; it
	 * changes only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
	 * setStatus keeps it equal to the value it persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL action and never set back to false in this class, so any later LOAD or
	 * EXPAND handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the latest load or save, so that CANCEL and onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the stored one loads and is fresh; otherwise it returns null
	 * and the status says why, e.g. with maxAgeMillis 86400000 and a timestamp 90000000 ms old,
	 * diff exceeds the limit, so the status is STALE and nothing is returned; a maxAgeMillis of
	 * zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// The time is taken before load runs, so the time spent loading does not count
				// towards the age.
				final long currentTimeMillis = System.currentTimeMillis();

				// FileNotFoundException sets NOT_FOUND; any other IOException sets ERROR_LOADING.
				playlistStore.load(this, filename);

				// A loader that was cancelled without failing sets no status here, and
				// onHandleIntent then reports the cancellation.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long diff = currentTimeMillis - playlistStore.timestamp;

					// A stored playlist is stale when it is older than the allowed age or dated in the future
					if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public Radio86172_PlaylistManager() {
		super("Radio86172_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so only a load in progress is
		// marked cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels whatever loader or expander is still
				// running or pending.
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent, which has no branch for
		// CANCEL and so does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first, so isLoading reports true to other components for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load and wins even when a playlist was
					// read, so a cancelled load never replaces currentPlaylist.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is assigned before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is currently shared; savePlaylist turns a null playlist or a
				// missing filename into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the static field, so a replacement made elsewhere during
				// expansion does not affect this run.
				final Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist != null) {
					final String playlistId = unexpandedPlaylist.id;

					final int playlistFilesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTypesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else {
						if (unexpandedPlaylist == null) {
							expandedPlaylist = null;
						} else {
							final Resources resources = getResources();

							if (resources == null) {
								expandedPlaylist = null;
							} else {
								// The expander starts from the id and title, takes the remaining
								// metadata, and expand builds the new playlist from four parallel
								// string arrays of files, titles, descriptions and track types.
								playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (playlistExpander == null) {
									expandedPlaylist = null;
								} else {
									final String[] playlistFiles = resources.getStringArray(playlistFilesResId);
									final String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
									final String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
									final String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);

									playlistExpander.author = unexpandedPlaylist.author;
									playlistExpander.className = unexpandedPlaylist.className;
									playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
									playlistExpander.description = unexpandedPlaylist.description;
									playlistExpander.link = unexpandedPlaylist.link;

									expandedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
								}
							}
						}
					}

					// Cancelling the expander wins over any result it produced, so currentPlaylist
					// is left as it was.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// and before any save, so the save writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// The status then moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	/**
	 * Reads the status that setStatus persisted, so any context in the app can query it; it
	 * returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager", MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * commit writes synchronously on the worker thread, so getStatus called after this returns
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager", MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status before they call this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Validates its inputs, then writes through a new loader wrapping the playlist and reports
	 * SAVED or ERROR_SAVING both in the status and in a broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader for the save replaces playlistStore, and onDestroy leaves it alone while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcastIntent);

				} catch (final IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static boolean isExpanding(final ContextWrapper context) {
		boolean isExpanding = false;

		isExpanding = getStatus(context) == PlaylistStatus.EXPANDING;

		return isExpanding;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		boolean isLoading = false;
		final PlaylistStatus status = getStatus(context);

		isLoading = status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;

		return isLoading;
	}

	/**
	 * EXPANDING also counts as saving, as well as loading.
	 */
	static boolean isSaving(final ContextWrapper context) {
		boolean isSaving = false;
		final PlaylistStatus status = getStatus(context);

		isSaving = status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;

		return isSaving;
	}

	/**
	 * Replaces the shared playlist that later SAVE and EXPAND actions operate on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
