/*
 * Runs playlist work as an IntentService, so load, expand and save requests are handled one at a
 * time on a worker thread through onHandleIntent. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and, if it is fresh enough, keeps it in the static currentPlaylist.
 * EXPAND builds a new playlist from currentPlaylist's metadata plus four string-array resources,
 * replaces currentPlaylist with it and can then save it. SAVE writes currentPlaylist to a file.
 * Each step records a PlaylistStatus in SharedPreferences, so the static isLoading, isExpanding
 * and isSaving checks work from any component, and each outcome is announced by a broadcast.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the loader or expander
 * that the worker is using.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86148_PlaylistManager extends IntentService {

	/**
	 * ACTION_CANCEL is handled in onStartCommand, not on the worker queue, so it can reach a load
	 * or expand that is already running.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.action.CANCEL";

	/**
	 * EXTRA_STATUS carries a PlaylistStatus constant name and is sent with the error and
	 * not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Every broadcast is sent with Intent.CATEGORY_DEFAULT added.
	 */
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Names the private SharedPreferences file that holds the "STATUS" key, which setStatus writes
	 * and getStatus reads.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager";

	/**
	 * Static so that it outlives each service instance. LOAD and EXPAND set it only on success,
	 * and EXPAND and SAVE read it. It stays null until one of them succeeds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
	 * broadcast read this field, so callers set the status before broadcasting. Volatile because
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Hold the loader and expander currently in use so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public Radio86148_PlaylistManager() {
		super("Radio86148_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loaded without cancel or failure and is fresh enough. Only
	 * FRESH, STALE, NOT_FOUND and ERROR_LOADING are set here, so a cancelled load keeps the
	 * LOADING status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist totLoad = null;
		
		// Stored in the field before load starts, so a CANCEL that arrives during the load can
		// flag this loader.
		playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// The current time is taken before loading, so the time spent reading the file
    			// does not add to the age. For example, with the one-day default of 86400000 and a
    			// timestamp two hours old, the age is 7200000, which is within the limit, so the
    			// result is FRESH.
    			final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	    			final long loadedAgeMillis = now - playlistLoader.timestamp;
	    			// A maxAgeMillis of zero or less turns the age check off. A negative age,
	    			// meaning a timestamp later than now, counts as STALE.
	    			if (maxAgeMillis <= 0 || (loadedAgeMillis >= 0 && loadedAgeMillis <= maxAgeMillis)) {
	    				totLoad = playlistLoader.createPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		} else if (playlistLoader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return totLoad;
	}

	/**
	 * Reads the persisted value, so it needs no service instance. It returns UNKNOWN when the key
	 * has never been written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty file name, skips the write and falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
    	boolean saved = false;
	    	
		if (playlist != null && fileName != null && !"".equals(fileName)) {
	        setStatus(PlaylistStatus.SAVING);
	        
    		// The loader is built around the playlist in order to write it. While status is
    		// SAVING, onDestroy leaves this loader alone.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
    	    	try {
    	            playlistLoader.save(this, fileName);
    				// The status is set to SAVED before the broadcast, so receivers that call
    				// getStatus already see the new value.
    				setStatus(PlaylistStatus.SAVED);
    				saved = true;
    				
    				final Intent intent = new Intent();
    				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
    				sendBroadcast(intent);
				} catch (IOException e) {
    				e.printStackTrace();
				}
    		}
		}
		
		// One failure path covers both invalid arguments and an IOException from save.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
    	// commit() writes synchronously, so the new status is stored before any broadcast that
    	// follows it.
    	final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
    	if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Sends the current status field, together with the file name and playlist id when they are
	 * not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * These three checks read the persisted status, so they reflect the last value written by any
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);  // When expanding we are also loading!
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);  // When expanding we are also saving!
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}
	 
	@Override
	public void onDestroy() {
	    // Stop any loading or expanding that might still be running
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			// The SAVING check above keeps an in-progress save from being marked cancelled. Only a
			// loader that is pending or running gets flagged.
			if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
	    if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
	    	this.playlistExpander.cancel();
	    }
	    
	    super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for each queued intent in turn.
	 */
	@Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day default
            	
        		if (fileName != null && !"".equals(fileName)) {
            		final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

	            	// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
	            	// even if a playlist came back. Any one of three signals counts.
	            	if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(fileName, null);
	            	} else if (playlist != null) {
	            		if (playlist != null) {
	       					final Intent loadedIntent = new Intent();
	        				loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	        				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// currentPlaylist is replaced before the broadcast, so receivers
	        				// calling getCurrentPlaylist get the new playlist.
	        				currentPlaylist = playlist;
	        				loadedIntent.putExtra(EXTRA_FILENAME, fileName);
	        				sendBroadcast(loadedIntent);
	            		}
	            	} else {
	           			// EXTRA_STATUS carries the status loadPlaylist set, such as STALE,
	           			// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
	           			final Intent notLoadedIntent = new Intent();
	           			notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	           			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	           			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	            		notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
	            		sendBroadcast(notLoadedIntent);
	            	}
            	} else {
            		// Reached when the file name is null or empty.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

             	if (playlist != null) {
                    // The id is captured up front so that later error broadcasts can still name
                    // the source playlist.
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // A null fileName passes the empty-string test. With the flag true, it would
	                // go on to savePlaylist, which then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                } else if (playlist != null) {
	                    final Resources resources = this.getResources();
	                    if (resources != null) {
	                    	// Stored in the field so that a CANCEL arriving during expansion can
	                    	// call cancel() on it.
	                    	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                        if (playlistExpander != null) {
	                            final String[] files = resources.getStringArray(filesResId);
	                            final String[] titles = resources.getStringArray(titlesResId);
	                            final String[] descriptions = resources.getStringArray(descriptionsResId);
	                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            final Playlist.PlaylistExpander expander = playlistExpander;
	                            // Copies the source metadata so that the expanded playlist keeps
	                            // the title, author, class name, description and image URL.
	                            expander.title = playlist.title;
	                            expander.author = playlist.author;
	                            expander.className = playlist.className;
	                            expander.description = playlist.description;
	                            expander.imageUrl = playlist.imageUrl;
	                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                        }
		                }
	                }

	                // A cancel during expansion takes priority over any result.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    
	                    if (expandedPlaylist != null) {
	       					final Intent expandedIntent = new Intent();
	       					expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	       					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       					// currentPlaylist is replaced and the broadcast sent before the
	       					// optional save, which then moves the status on to SAVING and then
	       					// SAVED or ERROR_SAVING.
	       					currentPlaylist = expandedPlaylist;
	       					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	       					sendBroadcast(expandedIntent);
	                    }
	                    if (saveAfterExpanding) {
	                    	savePlaylist(expandedPlaylist, fileName);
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
                // With no current playlist, or a null or empty file name, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
 	}

	/**
	 * Runs on the main thread as each intent arrives. For CANCEL it flags the running work and
	 * calls stopSelf. super still queues the intent, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                	// The loader is cancelled by setting its state directly, while the expander is
                	// cancelled through cancel().
                	this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
            	   this.playlistExpander.cancel();
                }
               this.stopSelf();
            }
		}
		
		return super.onStartCommand(intent, flags, startId);
	};
}
