/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread and keeps the
 * last loaded or expanded playlist in a static field, which other code reads through getPlaylist.
 * Every step records a PlaylistStatus in a volatile field and also in private SharedPreferences,
 * so getStatus and the is... helpers can read progress from any ContextWrapper without a service
 * instance. Each outcome is announced by a broadcast (loaded, not loaded, expanded, saved or
 * error) that carries filename, status or playlist id extras. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, so it can flag the running loader and expander while the
 * worker is still busy with an earlier request.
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

public class Radio86203_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load,
	 * a successful expand or setPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent creates and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set only by a CANCEL intent and never reset, so later LOAD and EXPAND requests handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled = false; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio86203_PlaylistManager() {
		super("Radio86203_PlaylistManager");
	}

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * the status at LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;

        // Load the playlist
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long diff = now - playlistLoader.timestamp;
                    // Example with the default one-day maxAge of 86,400,000 ms: a timestamp 25
                    // hours old gives diff 90,000,000, which is above maxAge, so STALE. A
                    // timestamp in the future (diff below 0) is also stale, and a maxAge of 0 or
                    // less turns the check off.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is built only for a fresh load.
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
        return playlist;
    }

    /**
     * Reads the value that setStatus stored, falling back to UNKNOWN when no status has been
     * saved; valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to the error path, which sets
     * ERROR_SAVING and broadcasts ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // The early return keeps a successful save from reaching the error path below; an
                // IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value, even from another component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null)
            broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", playlistFilename);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save already under way is not cut off when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// Cancel loading
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// Cancel expanding
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before super queues the intent, which is what lets CANCEL reach work
	 * that the worker thread is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// super still queues this CANCEL intent, and onHandleIntent ignores it when it
				// arrives.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // This method runs on the separate worker thread

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                // The default maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // Load playlist
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);

                    // Check if loading or expanding was canceled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        // Notify we finished loading the playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH from loadPlaylist, and the shared playlist is
                            // set before the broadcast goes out.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                // The source for expansion is whatever LOAD or setPlaylist left in the static
                // field; if it is null the request ends as ERROR_EXPANDING with no ids.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // All four array ids must be supplied: with the default 0, getStringArray
                    // throws Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not "", so it passes this check; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean needsSaving = !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // Check if we were canceled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.className = originalPlaylist.className;
                                playlistExpander.link = originalPlaylist.link;

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check again if we were canceled in case we stopped expanding the playlist
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify we finished expanding the playlist
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getPlaylist get the expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (needsSaving)
                            savePlaylist(expandedPlaylist, playlistFilename);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here, this is handled in onStartCommand
            }
        }
    }
}
