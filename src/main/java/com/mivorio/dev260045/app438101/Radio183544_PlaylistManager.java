package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that uses PlaylistLoader and PlaylistExpander to load, expand or save a Playlist
public class Radio183544_PlaylistManager extends IntentService {
	// volatile members - accessed from another thread (onDestroy)
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Replaced on each load, expand or save, so onDestroy and onStartCommand only reach the latest
	 * instance.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	// NOTE 'status' is also accessed from another thread (onDestroy) and is also stored
	// in shared preferences so that other tasks can determine if the Playlist Manager is busy
	// (see getStatus/setStatus methods)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio183544_PlaylistManager() {
		 //constructor for Service instances
		super("Radio183544_PlaylistManager");
	}

	/**
	 * Shared between the service and callers; receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED
	 * read it from here.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist; // not guaranteed to be a fresh copy
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// (could be called on another thread)
	private Playlist loadPlaylist(String localFilename, long maxPlaylistAge)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistStore.load(this, localFilename); // could take a long time
				// A cancelled load leaves the status at LOADING and returns null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// A timestamp in the future gives a negative age, which also counts as stale.
					long ageMS = now - playlistStore.timestamp;
					// A maxPlaylistAge of zero or less turns off the age check. With the default
					// of 86400000 ms, a file 90000000 ms old is STALE and null is returned.
					if (maxPlaylistAge > 0 && (ageMS < 0 || ageMS > maxPlaylistAge))
					{
						// loaded fine, but we don't want this version
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// update the status and store it in the shared preferences (so other tasks can check it)
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// The status is written under the same preferences name that getStatus reads, so other
		// components can see it.
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a caller that runs getStatus right afterwards
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			bcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			bcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcastIntent);
	}

	// get the current status from the shared preference
	// if not found then return UNKNOWN
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			// valueOf throws if the stored name is not a PlaylistStatus constant.
			ps = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	// convenience method to see if the Playlist Manager is currently busy (expanding a playlist)
	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	// convenience method to see if the Playlist Manager is currently busy (loading or expanding a playlist)
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	// convenience method to see if the Playlist Manager is currently busy (saving or expanding a playlist)
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// don't cancel a load on saves
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // attempt to cancel
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel(); // attempt to cancel
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String localFilename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				// Defaults to one day if the intent gives no maximum age.
				long maxPlaylistAge = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (localFilename != null && !"".equals(localFilename))
				{
					// could block for a while
					Playlist playlist = loadPlaylist(localFilename, maxPlaylistAge);
					// The cancelled flag may be set by onStartCommand on the main thread while
					// this handler runs on the worker thread.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) // may have been cancelled - could have been set in onStartCommand !
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(localFilename, null);
					}
					else
					{
						// this method reads synchronously, so if we got here then the file has been loaded
						if (playlist != null)
						{
							// broadcast that it has been loaded
							if (playlist != null)
							{
								Intent bcastIntent = new Intent();
								bcastIntent.setAction("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast is sent, so receivers find the
								// new playlist.
								currentPlaylist = playlist;
								bcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", localFilename);
								sendBroadcast(bcastIntent);
							}
						}
						else
						{
							// broadcast that is hasn't been loaded
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers whether the file was STALE, NOT_FOUND or
							// failed to load.
							bcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
							bcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", localFilename);
							sendBroadcast(bcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(localFilename, null);
				}
			}
			else if ("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				Playlist playlist = null;
				boolean saveAfterLoading = false;

				if (current != null)
				{
					String playlistId = current.id;

					// A missing resource id stays 0, and getStringArray(0) would throw
					// Resources.NotFoundException.
					int fileResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
					// Saving requires the flag; a null filename passes this test and is rejected
					// later by savePlaylist.
					if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false)) {
						saveAfterLoading = true;
					}

					if (cancelled) // may have been cancelled - could have been set in onStartCommand !
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					}
					else
					{
						// get the resources
						Resources res = null;
						if (current != null)
						{
							res = getResources();
							if (res != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
								if (playlistExpander != null)
								{
									// get pre-defined resource strings
									String[] files = res.getStringArray(fileResId);
									String[] titles = res.getStringArray(titleResId);
									String[] descs = res.getStringArray(descResId);
									String[] trackTypes = res.getStringArray(trackTypeResId);

									// We have the files and titles, so we can start expanding the playlist
									playlistExpander.author = current.author;
									playlistExpander.className = current.className;
									playlistExpander.description = current.description;
									playlistExpander.imageUrl = current.imageUrl;
									playlistExpander.link = current.link;

									// expand runs synchronously on this worker thread, so playlist
									// is final when this returns.
									playlist = playlistExpander.expand(files, titles, descs, trackTypes).build();
								}
							}
						}
					}

					// Checked after the expansion so that a cancel during expand is reported, not
					// the result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// cancelled while it was expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// this method reads synchronously, so if we got here then the file has been expanded
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// broadcast that it has been expanded
							if (playlist != null)
							{
								Intent bcastIntent = new Intent();
								bcastIntent.setAction("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast and before any save, so the
								// expanded playlist is the one saved.
								currentPlaylist = playlist;
								bcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(bcastIntent);
							}
							if (saveAfterLoading) {
								savePlaylist(playlist, filename);
							}

						}
						else if (status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							// broadcast that is hasn't been expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// sanity check
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The store is kept in the field so onDestroy and cancel can reach it, though
			// onDestroy skips it while SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, filename); // could take a long time
				// if we got here then the Playlist has been saved
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio183544.PlaylistManager.action.CANCEL".equals(action))
			{
				// attempt to cancel any load or expansion in progress
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // attempt to cancel
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel(); // attempt to cancel
				}
				// Stopping the service triggers onDestroy, which makes its own cancel attempt as
				// well.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
