/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a saved
 * playlist from a file, expanding the current playlist from string-array resources, and saving it.
 * Each outcome is announced by a broadcast in CATEGORY_DEFAULT. Each job's PlaylistStatus is also
 * written to private SharedPreferences, so other components can query it through readStatus and
 * the is... helpers. The static currentPlaylist is shared: LOAD and EXPAND replace it on success,
 * and EXPAND and SAVE read it, so they need a prior load or setCurrentPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, which sets flags the running job checks.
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

public class Radio86194_PlaylistManager extends IntentService {
	/**
	 * Actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Age limit for LOAD in milliseconds; when absent, 86400000 (24 × 60 × 60 × 1000, one day) is
	 * used, and zero or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Broadcast actions; LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
	 * EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Also used as the SharedPreferences file name that holds the status.
	 */
	public static final String NAME = "com.mivorio.dev260045.app438101.Radio86194.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * Static, so it outlives the service instance that set it and is seen by the next one.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio86194_PlaylistManager() { super("Radio86194_PlaylistManager"); }
	
	/**
	 * Returns null on cancel, stale, not found or failure, recording which one except on cancel,
	 * where the status stays LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String fn, long maxAge) {
	    Playlist p = null;
	    this.loader = new Playlist.PlaylistLoader();
	    if (this.loader != null) {
	    	try {
	    		// Taken before loading, so the time spent reading the file does not count toward
	    		// the playlist's age.
	    		long now = System.currentTimeMillis();
	    		this.loader.load(this, fn);
	    		if (!this.loader.isCancelled()) {
	    			if (!this.loader.hasFailed()) {
	    				// a saved playlist older than maxAge (or dated in the future) counts as stale
	    				long dt = now - this.loader.timestamp;
	    				// Example: with maxAge 86400000 and a timestamp two hours old, dt is
	    				// 7200000, so the playlist is fresh; a timestamp two days old gives
	    				// 172800000 and STALE.
	    				if (maxAge <= 0L || (dt >= 0L && dt <= maxAge)) {
	    					p = this.loader.createPlaylist( this );
	    					this.setStatus(PlaylistStatus.FRESH);
	    				} else { this.setStatus(PlaylistStatus.STALE); }
	    			} else { this.setStatus(PlaylistStatus.ERROR_LOADING); }
	    		}
	    	} catch (FileNotFoundException e) {
	    		this.setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }
	    return p;
	}
	
	/**
	 * Yields UNKNOWN when no status has been stored; the stored value is an enum name written by
	 * setStatus.
	 */
	static PlaylistStatus readStatus( ContextWrapper obj ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = obj.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			String st;
			if (sharedPrefs.contains(STATUS_KEY)) {
				st = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(st);
			}
		}
		
		return result;
	}
	
	/**
	 * Lets callers provide the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }
	
	/**
	 * A null playlist or a null or empty name, like an IOException, ends in ERROR_SAVING and an
	 * error broadcast; only success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist p, String fn) {
		if (p != null && fn != null && !"".equals(fn)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null) return;
			try {
				this.loader.save(this, fn);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio86194_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio86194_PlaylistManager.EXTRA_FILENAME, fn);
				this.sendBroadcast(broadcastIntent);
				// Skips the error tail below, which every other path reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fn, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows is sent.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = this.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as EXTRA_STATUS, so callers set the failing status first.
	 */
	private void broadcastError(String fn, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio86194_PlaylistManager.EXTRA_STATUS, status.name());

		if (fn != null) broadcastIntent.putExtra(Radio86194_PlaylistManager.EXTRA_FILENAME, fn);
		if (playlistID != null) broadcastIntent.putExtra(Radio86194_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		this.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding( ContextWrapper obj ) {
		return (readStatus(obj) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding( ContextWrapper obj ) {
		PlaylistStatus st = readStatus(obj);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding( ContextWrapper obj ) {
		PlaylistStatus st = readStatus(obj);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() { super.onCreate(); }
	
	/**
	 * A loader that is saving is left alone so the file is written out; a pending or running load
	 * or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) { expander.cancel(); }
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	this.setStatus(PlaylistStatus.LOADING);
	        	final String fn = intent.getStringExtra(EXTRA_FILENAME);
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	if (fn == null || "".equals(fn)) {
	        		this.setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(fn, null);
	        	} else {
	        		Playlist p = loadPlaylist(fn, maxAge);
	        		// Checked after loading, since a cancel can arrive from onStartCommand at any
	        		// time during the load.
	        		if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(fn, null);
		        	} else if (p == null) {
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcastIntent.putExtra(Radio86194_PlaylistManager.EXTRA_STATUS, status.name());
		        		broadcastIntent.putExtra(Radio86194_PlaylistManager.EXTRA_FILENAME, fn);
		        		this.sendBroadcast(broadcastIntent);
		        	} else if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio86194_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can read the new playlist at once.
						currentPlaylist = p;
						broadcastIntent.putExtra(Radio86194_PlaylistManager.EXTRA_FILENAME, fn);
						this.sendBroadcast(broadcastIntent);
		        	}
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	this.setStatus(PlaylistStatus.EXPANDING);
	        	// EXPAND starts from whatever playlist LOAD or setCurrentPlaylist left.
	        	Playlist p = currentPlaylist;
	        	Playlist result = null;
	        	String id = null;
	        	if (p == null) {
	        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	} else {
	        		id = p.id;
	        		// The four resource ids name string arrays read below; the caller supplies all
	        		// of them.
	        		int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x00000000);
	        		int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x00000000);
	        		int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x00000000);
	        		int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x00000000);
	        		String fn = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving follows only when the flag is set and the name is not empty.
	        		boolean saveAfterExpanding = (!"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        	if (cancelled) {
		        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, p.id);
		        	} else if (p != null) {
			        	final Resources res = this.getResources();
			        	if (res != null) {
			        		// The expander takes the playlist's id and title and, below, its other
			        		// metadata, so the built playlist keeps them.
			        		expander = new Playlist.PlaylistExpander(p.id, p.title);
			        		if (expander != null) {
			        			final String[] files = res.getStringArray(fileListId);
			        			final String[] titles = res.getStringArray(titleListId);
			        			final String[] descriptions = res.getStringArray(descriptionListId);
			        			final String[] trackTypes = res.getStringArray(trackTypeListId);
			        			this.expander.description = p.description;
			        			this.expander.author = p.author;
			        			this.expander.className = p.className;
			        			this.expander.imageUrl = p.imageUrl;
			        			this.expander.link = p.link;
			        			// The four arrays are passed together to expand, which yields a
			        			// builder for the new playlist.
			        			result = expander.expand(files, titles, descriptions, trackTypes).build();
			        		}
			        	}
		        	}
		        	// A cancel that arrives during expand is caught here, after the result is
		        	// built.
		        	if (expander != null && expander.isCancelled()) {
		        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, id);
		        	} else if (result == null) {
		        		// A cancel already handled above has sent its broadcast, so no second
		        		// error is sent.
		        		if (status != PlaylistStatus.CANCELLED_EXPANDING) {
		        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, id);
		        		}
		        	} else {
		        		this.setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE writes it.
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.sendBroadcast(broadcastIntent);
						}
		        		if (saveAfterExpanding) {
		        			// Runs after the EXPANDED broadcast; savePlaylist moves the status on
		        			// to SAVING, then SAVED or ERROR_SAVING.
		        			savePlaylist(result, fn);
		        		}
		        	}
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves currentPlaylist; savePlaylist reports a missing playlist or file name as
	        	// an error.
	        	this.setStatus(PlaylistStatus.SAVING);
	        	final String fn = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, fn);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
	    }
	}
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
