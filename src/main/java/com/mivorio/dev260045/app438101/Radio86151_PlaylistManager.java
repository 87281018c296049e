/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a file
 * into the shared current playlist if it is fresh enough, EXPAND rebuilds the current playlist
 * from four string-array resources and can chain into a save, and SAVE writes the current playlist
 * out. Each step records its status in private SharedPreferences, so the static readers can report
 * progress without a service instance. Results go out as broadcasts carrying filename, status or
 * playlist id extras. CANCEL is caught in onStartCommand on the main thread, which flags the
 * running loader, expander and service so the job in flight reports a cancellation.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves playlists - does not play them or update the UI.
 */
public class Radio86151_PlaylistManager extends IntentService {
	/**
	 * IntentService needs a no-argument constructor; the name passed up names its worker thread.
	 */
	public Radio86151_PlaylistManager() {
		super("Radio86151_PlaylistManager");
	}

	/**
	 * The status is stored under this file and key so that readStatus can see it from anywhere
	 * holding a context.
	 */
	private static final String PM_STATE_PREFS = "com.mivorio.dev260045.app438101.Radio86151.PlaylistManager";
	private static final String PM_STATE_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist; this class replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the stored status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and stays set for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus tmpStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PM_STATE_PREFS, MODE_PRIVATE);
		if((settings != null) && settings.contains(PM_STATE_STATUS_KEY)) {		
			 // The default is never used, because the key was just checked with contains.
			 tmpStatus = PlaylistStatus.valueOf(settings.getString(PM_STATE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return tmpStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return (tmpStatus == PlaylistStatus.LOADING) || (tmpStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while either SAVING or EXPANDING is the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus tmpStatus = readStatus(context);
		return (tmpStatus == PlaylistStatus.SAVING) || (tmpStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * No locking; returns null until a playlist has been loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the file loads and is fresh; status is FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING afterwards, or left unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Time is taken before the load, so the age is measured from the request. Example:
				// with the default 86400000 and a file stamped two hours earlier, ageMS is
				// 7200000, which is within the limit, so the result is FRESH.
				long currentTimeMS = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// A cancelled loader leaves status unchanged and returns null.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMS = currentTimeMS - playlistLoader.timestamp;
					
					// A maxAgeMS of zero or less turns off the age check; a timestamp in the
					// future gives a negative age and counts as STALE.
					if((maxAgeMS  <= 0) || ((ageMS >= 0) && (ageMS <= maxAgeMS))) {
						loadedPlaylist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Writes the playlist; on success it stores SAVED and broadcasts PLAYLIST_SAVED, and on a null
	 * playlist, a null or empty filename, or an IOException it stores ERROR_SAVING and broadcasts
	 * an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared field so that CANCEL can reach the saving loader too.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					// Returns early so the error path below runs only on failure.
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
	 * commit writes synchronously, so the new status is visible to readStatus as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PM_STATE_PREFS, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			
			if(edit != null) {
			  edit.putString(PM_STATE_STATUS_KEY, status.name());
			  edit.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, because it goes into the broadcast; filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(id != null) {
			broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save in progress is not cut off; the
		// expander is cancelled in any status.
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if(playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch stores a starting status first so readers see the job as busy before any
		// work begins.
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMS = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);
					
					// Any of the three cancellation sources turns the result into
					// CANCELLED_LOADING, including a loader cancelled during loadPlaylist.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							      && (playlistExpander == null || !playlistExpander.isCancelled())) {
						
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers calling getCurrentPlaylist see
								// the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Status here is STALE, NOT_FOUND or ERROR_LOADING, which tells
							// receivers why nothing was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean success = false;
				
				Playlist expandedPlaylist = null;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// mid-expansion.
				final Playlist playlist = currentPlaylist;
				
				if(playlist != null) {
					final String source = playlist.id;
					
					// All four array ids must name existing string-array resources; each defaults
					// to 0 when absent.
					final int filesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String expandedFilename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");

					// A save follows only when the flag is set and the filename is not empty; a
					// missing filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					success = !"".equals(expandedFilename) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any resources are read, so a CANCEL that arrived earlier
					// skips the work.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if((playlist != null)) {
							 Resources resources = getResources();
							
							 if(resources != null) {
								 playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								 if(playlistExpander != null) {
									 final String[] expandedFiles = resources.getStringArray(filesResId);
									 final String[] expandedTitles = resources.getStringArray(titlesResId);
									 final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
									 final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);									 
			
									 // Metadata is copied from the source playlist, so the
									 // expanded one keeps the same author, class, description,
									 // image and link.
									 playlistExpander.author = playlist.author;
									 playlistExpander.className = playlist.className;
									 playlistExpander.description = playlist.description;
									 playlistExpander.imageUrl = playlist.imageUrl;
									 playlistExpander.link = playlist.link;
									 
									 expandedPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
								 }
							 }
						}
					}
					
					// A cancelled expander wins over any result it may have built.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						if(success) {
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					} else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source);
					}
				} else {
					// EXPAND needs a current playlist from an earlier load or setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist stores SAVING again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME"));
			} else if("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach the job the worker
		// thread is running now; the CANCEL intent is still passed up and reaches onHandleIntent,
		// which does nothing with it.
		if((intent != null) && ("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels again unless a save is in
			// progress.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
