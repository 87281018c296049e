/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with status, filename or playlist id extras. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static getStatus helpers can read progress from any context without a service instance. The
 * loaded or expanded playlist is kept in the static currentPlaylist, and a save request writes
 * that playlist out. Cancel requests are acted on in onStartCommand, ahead of the queue, by
 * setting volatile flags that the worker checks after a load or expand returns.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86175_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.ERROR";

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
     * Name of the private preferences file that holds the status under PREF_STATUS; setStatus
     * writes it and getStatus reads it.
     */
    public static final String PREF_PLAYLIST_MANAGER =
            "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager";
    public static final String PREF_STATUS =
            "STATUS";

    /**
     * 86,400,000 ms, or one day, used when a load intent has no max-age extra; the product stays
     * below Integer.MAX_VALUE, so int arithmetic does not overflow.
     */
    public static final int DEFAULT_MAX_AGE_MSECS = 24 * 60 * 60 * 1000;

    // The singleton playlist.
    private static Playlist currentPlaylist;

    // Flag to indicate whether the operation has been cancelled.
    private volatile boolean cancelled;

    // The PlaylistLoader and PlaylistExpander objects that perform load, save, and expand operations.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both fields are volatile, as is the cancelled flag, because onStartCommand and onDestroy run
     * on the main thread while onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // The current service status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio86175_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Radio86175_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // load or expand is still running on the worker; the cancel intent is still passed to
        // super, queued, and then ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // If cancel action is sent command, set cancel flag and cancel asynchronous tasks.
            cancelled = true;
            if (loader != null) {
                // A loader is cancelled by writing its state directly; the worker sees this
                // through loader.isCancelled() once load returns.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service.
            stopSelf();
        }

        // Every intent, cancel included, reaches the worker queue only through this call.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop any load or expand still running before the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader holds a save, so it is not marked cancelled and
            // the save is left to finish.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last committed by setStatus; with no stored value, or no preferences
     * object, it returns UNKNOWN. Values written by setStatus are enum names, which valueOf maps
     * back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Get the status from the preferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(Radio86175_PlaylistManager.PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(Radio86175_PlaylistManager.PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(Radio86175_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so callers see the state of whichever request the
     * worker handled last.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the status to loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra yields one day; zero or a negative value turns off the
                // staleness check in loadPlaylist.
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation is checked before the result, so a load cancelled from
                    // onStartCommand reports CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Load cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Playlist was loaded.
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so a receiver
                                // calling getPlaylist sees the new playlist; the status stays
                                // FRESH as set in loadPlaylist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // Playlist was not loaded.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS carries the reason loadPlaylist left in the status
                            // field, for example STALE, NOT_FOUND or ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    // Unable to load file from empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status to saving.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever playlist was last loaded, expanded or set; a null playlist or an
                // empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                // Set the status to expanding.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // The expand works from a snapshot of currentPlaylist, so the field is replaced
                // only after a successful expand.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each of the four resource-id extras must name a string-array resource; the
                    // default 0 names none, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int reservedResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs both a non-empty filename and the extra set to
                    // true.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Only a cancel that arrived before this point is seen here; one arriving
                    // during expand is caught by expander.isCancelled() below.
                    if (cancelled) {
                        // Expand cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander per request takes the old id and title and copies
                                // the remaining metadata, so the expanded playlist keeps the old
                                // playlist's id and details.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] reserved = resources.getStringArray(reservedResId);
                                    expander.title = oldPlaylist.title;
                                    expander.author = oldPlaylist.author;
                                    expander.className = oldPlaylist.className;
                                    expander.description = oldPlaylist.description;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    // expand receives the four arrays and build() yields the new
                                    // Playlist; if the expander was cancelled meanwhile, the check
                                    // that follows discards this result.
                                    playlist = expander.expand(files, titles, descriptions, reserved).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        // Expand cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Playlist was expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is swapped before the broadcast; the optional save
                            // then runs and moves the status through SAVING to SAVED or
                            // ERROR_SAVING.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // Expand encountered an error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached only when the status is not already CANCELLED_EXPANDING, so a
                        // cancel reported before the expand does not also produce an error
                        // broadcast.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Error expanding.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, playlistId is still null, so this broadcast
                    // carries only EXTRA_STATUS.
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // NOTE: Cancel is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh; every other path
     * returns null with the reason left in status, except a plain cancel, which leaves LOADING.
     * The loader is stored in the shared field so onStartCommand can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        // Load the playlist file using the PlaylistLoader.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Load was cancelled or unable to load playlist; only a failure is an error.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check age of the playlist to decide if it is up-to-date.
                    long age = currentTime - loader.timestamp;
                    // Example: with maxAgeMsecs 86,400,000, a timestamp 90,000,000 ms old gives
                    // STALE; a timestamp in the future gives a negative age, also STALE;
                    // maxAgeMsecs of 0 accepts any age.
                    if (maxAgeMsecs > 0 && (age < 0 || age > maxAgeMsecs)) {
                        // The playlist was not up to date.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist was up to date.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // File not found: set status to not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Unable to load playlist: set status to error loading.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save ends with
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOkay = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader goes into the shared loader field, which onDestroy leaves
            // untouched while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                savedOkay = true;

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!savedOkay) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * and receivers calling getStatus see it; the field is also set because broadcastError and the
     * not-loaded broadcast read it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set the status in preferences.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Callers must call setStatus first, since EXTRA_STATUS is taken from the status field; a null
     * argument leaves its extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error with optional filename or playlist id.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
