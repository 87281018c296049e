package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86185_PlaylistManager extends IntentService {

	/*
	 * Actions for Intents
	 */
	public static final String ACTION_CANCEL 	= "com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND 	= "com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD 		= "com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE 		= "com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.action.SAVE";
	
	/*
	 * Additional Keys for Extras
	 */	
	public static final String EXTRA_DESCRIPTIONS_RES_ID 			= "com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME						= "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID					= "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID";	
	public static final String EXTRA_MAX_AGE_MILLISECS              = "com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID		 			= "com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 			= "com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS							= "com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID					= "com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID				= "com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/*
	 * Shared Preferences Info
	 */
	public static final String PREFS_FILENAME = "com.mivorio.dev260045.app438101.Radio86185.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Broadcast for when a the playlist has successfully been loaded
	 * using ACTION_LOAD. Broadcast will NOT be sent if using
	 * ACTION_EXPAND with save afterward, or if the playlist was cancelled.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast for when a the playlist has NOT been loaded
	 * using ACTION_LOAD and the load was not cancelled.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast for when a the current playlist has been successfully SAVED,
	 * either by itself with ACTION_SAVE, or afterward with ACTION_EXPAND.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast for when a the current playlist has been successfully EXPANDED,
	 * using ACTION_EXPAND, not necessarily saved afterward.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		
	/**
	 * Broadcast for when a any error occurs for which we cannot find an
	 * alternative broadcast.
	 */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.ERROR";
	
	
	
	/*
	 * Internal static and volatile variables
	 */
    private static Playlist currentPlaylist = null;   
    /**
     * Replaced on every load and save, so onDestroy and onStartCommand only ever reach the most
     * recent loader; volatile because onStartCommand runs on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage = null;  
    private volatile Playlist.PlaylistExpander playlistExpander = null;   
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never reset here, so once set it makes every
     * later load or expand handled by this instance report as cancelled.
     */
    private volatile boolean cancelled = false;
    
	public Radio86185_PlaylistManager() {
		super("Radio86185_PlaylistManager");
	}
	
	/**
	 * Any client caller should read the current playlist from
	 * this static method, and trust it is the most-recently
	 * used playlist until a new one is set via either this
	 * class or through BROADCAST_* info, so that the playlist
	 * is available even when the IntentService is not running, 
	 * or possibly even when the calling context is no longer
	 * running.
	 * 
	 * The playlist is never saved to disk during this class'
	 * onDestroy method.
	 * 
	 * @return Current Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		Playlist p = null;
		
		p = Radio86185_PlaylistManager.currentPlaylist;
		
		return p;
	}
	
	/**
	 * Reads a Playlist from internal storage.
	 * The playlist stored in the XML file may not fill out
	 * all of the fields available for the Playlist object.
	 * ACTION_EXPAND fills in those missing fields with data
	 * from array(s) defined in an app's resources.
	 * 
	 * 
	 * @param fileName
	 * @param maxAge
	 */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	
    	Playlist playlist = null;
    	
		playlistStorage = new Playlist.PlaylistLoader();
		if (null != playlistStorage) {
			try {
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, fileName);
				// A cancelled load leaves the status at the caller's LOADING and returns null.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// The timestamp is taken before load() so the time spent reading the file does
					// not count toward the age; for example, a file written 25 hours ago gives an
					// age of 90,000,000 ms, more than the 86,400,000 ms default, so it is STALE.
					long age = now - playlistStorage.timestamp;
					// A maxAge of zero or less turns off the age check, so any file that loads
					// without error is accepted.
					if (maxAge > 0) {
						// A negative age means the file's modification time is later than now, so
						// it is also treated as STALE; in that case null is returned even though
						// the file was read.
						if ((age < 0) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistStorage.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						playlist = playlistStorage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
						
		} // IF (null != playlistStorage)			
		
		return playlist;		
	}

    /**
     * Gets the PlaylistStatus from a tiny XML file in Shared Preferences.
     * The value may initially be old from the previous run, until cleared
     * or overwritten by a new ACTION_.
     * This method is used so that the status is "remembered" when the
     * host Activity is recreated.
     * 
     * @return Current user-friendly status
     */
	static PlaylistStatus readStatus(ContextWrapper context)    
    {  	 	
	 	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE); 
    	if (prefs != null) {
	    	if (prefs.contains(PREF_STATUS))
	    	{
	    		String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    		// valueOf throws IllegalArgumentException if the stored name is not a current
	    		// PlaylistStatus constant, for example after a constant is renamed.
	    		status = PlaylistStatus.valueOf(s);
	    	}
    	}	
    	
    	return status;
	}
	
    /**
     * Simple set method for the static current playlist.
     * This is used outside of the loaded/expanded/saved broadcasts,
     * when a new playlist is set independently of this class.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * Save a Playlist to internal storage.
	 * 
	 * 
	 * @param playlist
	 * @param fileName
	 */
    private void savePlaylist(Playlist playlist, String fileName) {
    	
    	// Null or empty arguments skip the write and go straight to ERROR_SAVING, which broadcasts
    	// an error.
    	if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistStorage = new Playlist.PlaylistLoader(playlist);
    		if (null != playlistStorage) {
    			try {
					playlistStorage.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(savedIntent);
					// Returning here skips the error path below; an IOException falls through to
					// it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}    			
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null); 
	}
	
    
    /**
     * Sets the Playlist status and saves a copy to a tiny XML file in
     * Shared Preferences. We will also commit the XML writes in
     * order to ensure that the state of the Activity can be
     * recovered in the event the PlaylistManager is destroyed.
     * The value will be overwritten by whatever is sent in the
     * next ACTION_.
     * 
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE); 
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (null != editor) {
	    		editor.putString(PREF_STATUS, status.name());
		    	// commit() writes synchronously so the status persists even if the service is
		    	// destroyed right after; readStatus depends on this to restore state when the
		    	// Activity is recreated.
		    	editor.commit();
	    	}
		}
    }
    
    
    /**
     * Convenience method to send a BROADCAST_ERROR
     * @param fileName
     * @param playlistId
     * 
     */
    private void broadcastError(String fileName, String playlistId)
    {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != fileName) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
    }
    
    
	/**
	 * Returns true if a query to PlaylistManager indicates
	 * that the status is EXPANDING, allowing the client
	 * to more accurately communicate to the user.
	 * 
	 * @return True is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (null != status) {
			expanding = (status == PlaylistStatus.EXPANDING); 
		}
		return expanding;	
	}
    
	/**
	 * Returns true if a query to PlaylistManager indicates
	 * that the status is LOADING or EXPANDING, allowing the client
	 * to behave the same way for both.
	 * 
	 * @return True is LOADING or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		if (null != status) {
			loading = (status == PlaylistStatus.LOADING) ||
					  (status == PlaylistStatus.EXPANDING);
		}
		return loading;	
	}
	
	/**
	 * Returns true if a query to PlaylistManager indicates
	 * that the status is SAVING or EXPANDING, allowing the client
	 * to behave the same way for both.
	 * 
	 * @return True is SAVING or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		if (null != status) {
			saving = (status == PlaylistStatus.EXPANDING) ||
					  (status == PlaylistStatus.SAVING);
		}
		return saving;	
	}

	@Override
	public void onCreate() {
		super.onCreate();
    }

	/**
	 * If this IntentService object is destroyed while the playlist
	 * is being loaded, saved or expanded, the running operation is
	 * cancelled so that it does not keep running without a link
	 * back to this service.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// This check just prevents us from cancelling a "save after expand" step
		if (this.status != PlaylistStatus.SAVING) {
			// Cancel any load or save that might be in progress
			if ((null != playlistStorage) && 
				(playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Cancel the PlaylistExpander in the event it is running
		if ((null != playlistExpander) && 
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}		
		
		super.onDestroy();
	}
	
	/**
	 * 
	 * @param intent contains the following extras:<br/>
	 * ACTION_LOAD<br/>
	 * - EXTRA_FILENAME (String)<br/>
	 * - EXTRA_MAX_AGE_MILLISECS (long)<br/>
	 *<br/>
	 * ACTION_EXPAND<br/>
	 * - EXTRA_FILES_RES_ID (int)<br/>
	 * - EXTRA_TITLES_RES_ID (int)<br/>
	 * - EXTRA_DESCRIPTIONS_RES_ID (int)<br/>
	 * - EXTRA_TRACK_TYPES_RES_ID (int)<br/>
	 * - EXTRA_FILENAME (String)<br/>
	 * - EXTRA_SAVE_AFTER_EXPANDING (boolean)<br/>
	 *<br/>
	 * ACTION_SAVE<br/>
	 * - EXTRA_FILENAME (String)<br/>
	 *<br/>
	 * ACTION_CANCEL<br/>
	 * - nothing<br/>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);		
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of zero or less
				// passed here disables the staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24 * 60 * 60 * 1000); // 24 hours in milliseconds
				
				// Do some semblance of parameter checking
				if ((null == file) || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
				else {
					// Load the playlist from file using method private method
					Playlist playlist = loadPlaylist(file, maxAge);
					// Cancellation takes priority over the result, so a playlist read just before
					// a cancel is dropped and currentPlaylist is left unchanged.
					if (this.cancelled ||
						(playlistStorage != null && playlistStorage.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						if (playlist != null) {
							// Broadcast a message that we succeeded
							if (null != playlist) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, file);
								sendBroadcast(loadedIntent);								
							}
						} else {	
							// Broadcast a message that we are not yet loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here tells receivers why nothing loaded, such as
							// STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							if (null != file) {
								notLoadedIntent.putExtra(EXTRA_FILENAME, file);
							}
							sendBroadcast(notLoadedIntent);
						}
					}

				} // IF ((null != file) && !"".equals(file))
			
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Only expand the current playlist if it was already read
				// into memory by the time we arrived at this step.
				final Playlist source = currentPlaylist;
				if (null != source) {
					final String id = source.id;		
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);		
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this check, so save can be true with no name;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Any failure is broadcast *BEFORE* attempting to save the playlist.
					Playlist playlist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (null != source) {
						Resources res = null;
						if (null != (res = this.getResources())) {
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							if (null != playlistExpander) { 
								// Read the resource arrays used to fill in blanks.
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] trackTypes = res.getStringArray(trackTypes_res_id);
								
								// Make sure the new PlaylistExpander has the original metadata
								// before inserting the tracks of the resource arrays.
								playlistExpander.author = source.author;
								playlistExpander.className = source.className;
								playlistExpander.description = source.description;
								playlistExpander.imageUrl = source.imageUrl;
								playlistExpander.link = source.link;				
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							
						} // IF null != res
					} // IF ! this.cancelled
							
					// A cancel that arrives during build() is checked before the result, so a
					// partly built playlist is never published.
					if ((null != playlistExpander) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast a message that we are successfully expanded
						if (null != playlist) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before saving, so the saved file and the
							// in-memory playlist match.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);								
						}
						
						if (save) {
							// savePlaylist sends its own SAVED or error broadcast, separate from
							// the EXPANDED broadcast already sent.
							savePlaylist(playlist, filename);
						}						
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}	
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);	
				
			} else if (ACTION_CANCEL.equals(action)) {				
					// Cancellation is handled in onStartCommand.

			}
						
		} // IF (intent != null)
		
	} // METHOD onHandleIntent()

	
	/**
	 * ACTION_CANCEL is acted on here, on the main thread, rather than when the queue reaches it,
	 * because onHandleIntent handles intents one at a time and the cancel would otherwise wait
	 * behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is kind of a hacky way to get immediate feedback on any cancellation
		// requests without having to wait on the serial queue represented by this
		// IntentService.
		if (intent != null) {			
			final String action = intent.getAction();		
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (null != playlistStorage) {
					playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();							
				}
				// Stopping the service also triggers onDestroy, which cancels the loader and
				// expander again; the CANCEL intent still goes to super so it is queued, and
				// onHandleIntent ignores it.
				stopSelf();
			}
		}		
	    return super.onStartCommand(intent,flags,startId);
	}
	
}
