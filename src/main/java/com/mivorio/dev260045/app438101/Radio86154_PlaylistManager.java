/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Each status change goes through setStatus, which writes
 * it to a private shared preferences file so that the static readStatus helpers can report
 * progress to other components. Results are announced by broadcasts (loaded, not loaded, expanded,
 * saved or error). The newest playlist is kept in the static loadedPlaylist, which EXPAND and SAVE
 * read, so a LOAD or a setLoadedPlaylist call must come first. CANCEL is caught in onStartCommand
 * on the main thread, where it sets a flag and cancels the current loader or expander while
 * onHandleIntent may still be running.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86154_PlaylistManager extends IntentService {
	 
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
	 * it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; EXPAND reads it as its source and
	 * SAVE writes it out.
	 */
	private static Playlist loadedPlaylist;
 
	public Radio86154_PlaylistManager() {
		super("Radio86154_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; on STALE, NOT_FOUND, ERROR_LOADING
	 * or cancellation it returns null and leaves the reason in status. If the load is cancelled
	 * without failing, neither branch runs and status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
			 	
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				long nowMilliseconds = System.currentTimeMillis();
				
				playlistFile.load(this, filename);

				if (playlistFile.hasFailed() && !playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with maxAge 86400000 and a file stamped 2 days ago, age is
					// 172800000, which is over the limit, so the result is STALE. A maxAge of 0 or
					// less accepts any age.
					long ageMilliseconds = nowMilliseconds - playlistFile.timestamp;
					
					// With a positive max age, files that are too old or dated in the future are stale
					if (maxAgeMilliseconds > 0 &&
							(ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);	
					} else {
						playlist = playlistFile.createPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);	
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		

		return playlist;
	}
	
	/**
	 * The stored string is the enum name() written by setStatus, so valueOf maps it back; if
	 * nothing has been saved yet, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Returns the last status saved in shared preferences
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev260045.app438101.Radio86154.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf( preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		
		// Returns true while the service is expanding a playlist
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
		

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		// Returns true while the service is loading or expanding a playlist
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expanding is included because an EXPAND job can go straight on to saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		// Returns true while the service is saving or expanding a playlist
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * On success it reports SAVED, sends PLAYLIST_SAVED with the filename and returns early. A
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
				
			setStatus(PlaylistStatus.SAVING);
	
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
	
					setStatus(PlaylistStatus.SAVED);
				
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);	 		
					return;
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is on disk before any broadcast that
	 * follows; receivers that call readStatus therefore see it. The in-memory copy is what
	 * broadcastError and onDestroy use.
	 */
	private void setStatus(PlaylistStatus s) {
		
		// Save the status so it is available to the host activity
		
		status = s; 		
		
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev260045.app438101.Radio86154.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The STATUS extra comes from the current status field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());							
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);	
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);	 		
		sendBroadcast(broadcastIntent);	 		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
	    // A loader in the middle of a save is left alone; only a pending or running load is marked
	    // cancelled.
	    if (status != PlaylistStatus.SAVING && 
	    		playlistFile != null && 
	    		(playlistFile.isPending() || playlistFile.isRunning()))
	    	playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
 
	    if (expander != null && 
	    		(expander.isPending() || expander.isRunning()))
	    	expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String filename = 
					intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds =
					intent.getLongExtra(
							"com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L); // Default 1 day
				
				// An empty filename is rejected up front, before any loader is created.
				if (filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation is checked before the result, so a cancelled job reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelRequested ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); 
					} else if (playlist != null) {
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
			
							broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before the broadcast so that receivers calling
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;			
							
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcastIntent);	
						}
					} else {
						Intent broadcastIntent = new Intent();
		
						// Sent when loadPlaylist returns null; the STATUS extra says why, for
						// example STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());							
						broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);	
						sendBroadcast(broadcastIntent);	
					}
				}				
			} else if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = null;
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					boolean savePlaylist = false;
					String savePlaylistAs = "";
	
					// Kept so that error broadcasts can name the source playlist whatever happens
					// later.
					String originId = sourcePlaylist.id;
								
					// The caller must supply all four string-array resource ids; 0 is the default
					// when an extra is missing and is not a valid resource id, and getStringArray
					// throws Resources.NotFoundException for an id it can't find.
					int entryFilesResId =
						intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
					int entryTitlesResId =
						intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);   		
					int entryDescriptionsResId =
						intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int entryTrackTypeResId =
						intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					
					// If we get a filename after expanding, save the playlist
					
					savePlaylistAs = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
					// A missing filename extra passes this test because "".equals(null) is false;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(savePlaylistAs) &&
							intent.getBooleanExtra(
									"com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						savePlaylist = true;
					
					Resources r;
					
					// A cancel that arrived before expansion started skips the work and reports at
					// once.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);						
					} else {
						r = getResources();
						
						if (sourcePlaylist != null && r != null) {
	
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
			
							if (expander != null) {
								
								String[] entryFiles = r.getStringArray(entryFilesResId);
								String[] entryTitles = r.getStringArray(entryTitlesResId);
								String[] entryDescriptions = r.getStringArray(entryDescriptionsResId);
								String[] entryTrackType = r.getStringArray(entryTrackTypeResId);
		
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.className = sourcePlaylist.className;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.link = sourcePlaylist.link;
								
								// The four arrays go to the expander together; the expanded
								// playlist keeps the source's id and title and the metadata copied
								// just above.
								playlist = expander.expand(entryFiles, entryTitles, entryDescriptions, entryTrackType).build();
								
							} 
						} 
					}

					// The expander's own cancel flag, set by onStartCommand or onDestroy during
					// expand(), takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originId);						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							
							Intent broadcastIntent = new Intent();
			
							broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the source as the loaded one before
							// the broadcast and before any save.
							loadedPlaylist = playlist;	
							
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);	 		
							
							sendBroadcast(broadcastIntent);	
						}	 

						if (savePlaylist) {
							savePlaylist(playlist, savePlaylistAs);
						}	
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originId);						
					}
				} else {
					// EXPAND with no loaded playlist fails with no playlist id in the broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(loadedPlaylist,
						intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
				
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect immediately
	 * instead of waiting behind the running job; the CANCEL intent is still queued afterwards, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int requestId) {

		if (intent != null && "com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) 
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, requestId);
	}
}
