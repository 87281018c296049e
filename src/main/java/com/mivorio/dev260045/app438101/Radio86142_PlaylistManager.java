/*
 * Runs playlist work in the background and reports each outcome by broadcast. onHandleIntent takes
 * LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is acted
 * on at once in onStartCommand on the main thread, which flags the running loader or expander.
 * Every status change is written to SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from any context. The static currentPlaylist links the actions: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it to a file.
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

public class Radio86142_PlaylistManager  extends IntentService {
	/**
	 * Set only by CANCEL in onStartCommand and read by the worker thread; nothing shown resets it,
	 * so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; it is volatile because the worker writes it while onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in fields so onDestroy and CANCEL can stop the running loader or expander from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives service instances and is shared with callers through the accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	
	public Radio86142_PlaylistManager() {
		super("Radio86142_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;			
	}
	
	/**
	 * Reads the status that setStatus stored; UNKNOWN is returned until a status has been written,
	 * and any stored value comes from name(), so valueOf maps it back.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
    		if (sp.contains("STATUS"))
    		aStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    	}
    	return aStatus;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus aStatus = getStoredStatus(context);
		if (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus aStatus = getStoredStatus(context);
		if (aStatus == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	/**
	 * EXPANDING also counts as saving here, as it does in isLoading.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus aStatus = getStoredStatus(context);
		if (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	    
	@Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public void onDestroy() {
    	// A save in progress keeps running: the loader is marked cancelled only when the status is
    	// not SAVING, while an active expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING) {
        	if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
		super.onDestroy();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent so it takes effect while earlier work is
			// still running on the worker thread.
			if ("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;					
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
		Playlist aPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load starts, so the file age is measured from that
				// moment.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// When the load is cancelled, no status is set here and the status stays LOADING;
				// the method returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAge = currentTime - playlistLoader.timestamp;
					// With the 24-hour default of 86,400,000 ms, a file stamped two hours earlier
					// gives 7,200,000 and is FRESH. A value of 0 or less turns off the age check,
					// and a timestamp in the future gives a negative age, which counts as STALE. A
					// stale file yields no playlist.
					if (maxAgeInMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillis)) {
						aPlaylist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);  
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
		return aPlaylist;
	}		
	
	private void savePlaylist(Playlist aPlaylist, String fileName) {
		boolean success = false;
		if (aPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader, so the SAVING check in onDestroy applies to this save.
			playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intentBroadcast);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}			
	}
	
	/**
	 * Updates the field first, then writes the status synchronously with commit, so the static
	 * readers see it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
    	SharedPreferences sp = getSharedPreferences("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
		    	spe.putString("STATUS", aStatus.name());
		    	spe.commit();
			}
    	}
	}
	
	private void broadcastError(String fileName, String playlistID) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is taken from the field, so each caller sets the status before
		// broadcasting.
		intentBroadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null)
    		intentBroadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", fileName);
    	if (playlistID != null)
    		intentBroadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intentBroadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms.
				long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // 24 hours
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
			    	Playlist aPlaylist = loadPlaylist(fileName, maxAgeInMillis);
			    	// A cancel from either flag or from either worker object wins over any result.
			    	if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
			    		if (aPlaylist != null) {
			    			if (aPlaylist != null) {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = aPlaylist;
								intentBroadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(intentBroadcast);
							}
			    		}
			    		else {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why nothing was loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							intentBroadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
							intentBroadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(intentBroadcast);
			    		}
					} else {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(fileName, null);
					}
				}
			} else if ("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = currentPlaylist;
				Playlist aPlaylist = null;
				boolean success = false;
				String playlistID = null;
				if (basePlaylist != null) {
					playlistID = basePlaylist.id;
					// A missing resource ID extra reads as 0.
					int artistFilesResID = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
					// An empty file name turns off the save. A null name keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, basePlaylist.id);
			    	} else {
			    		if (basePlaylist != null) {
			    			Resources resources = getResources();
			    			if (resources != null) {
				    			playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
				    	    	if (playlistExpander != null) {
				    	    		String[] artistFiles = resources.getStringArray(artistFilesResID);
				    	    		String[] titles = resources.getStringArray(titlesResID);
				    	    		String[] descriptions = resources.getStringArray(descriptionsResID);
				    	    		String[] trackTypes = resources.getStringArray(trackTypesResID);
				    	    		
				    	    		playlistExpander.author = basePlaylist.author;
				    	    		playlistExpander.className = basePlaylist.className;
				    	    		playlistExpander.description = basePlaylist.description;
				    	    		playlistExpander.imageUrl = basePlaylist.imageUrl;
				    	    		playlistExpander.link = basePlaylist.link;
				    	    		aPlaylist = playlistExpander.expand(artistFiles, titles, descriptions, trackTypes).build();
				    	    	}
			    			}
			    		}
			    	}
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						// This skips a second broadcast when the early cancel branch above has
						// already reported.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    		broadcastError(null, basePlaylist.id);
						}
					} else {
				    	if (aPlaylist != null) {
				    		setStatus(PlaylistStatus.EXPANDED);
				    		success = true;
				    		if (aPlaylist != null) {
				    			Intent intentBroadcast = new Intent();
				    			intentBroadcast.setAction("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    			// Swaps the shared playlist for the expanded one before the
				    			// broadcast goes out.
				    			currentPlaylist = aPlaylist;
				    			intentBroadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", aPlaylist.id);
				    			sendBroadcast(intentBroadcast);
				    		}
				    	}
				    	// The save runs after the EXPANDED broadcast. A failed save reports
				    	// ERROR_SAVING and does not undo success.
				    	if (saveAfterExpanding && success)
				    		savePlaylist(aPlaylist, fileName);
				    	
						if (!success) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			} else if ("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.action.SAVE".equals(action)) {
				// Set here and again in savePlaylist, which saves the shared currentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev260045.app438101.Radio86142.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
}
