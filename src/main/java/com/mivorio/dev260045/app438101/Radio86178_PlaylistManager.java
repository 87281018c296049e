/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a file
 * into the shared static playlist when the data is fresh enough. EXPAND rebuilds the current
 * playlist from four string-array resources and can save the result, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus through setStatus, which updates the
 * volatile field and also persists it to private shared preferences, so the static readStatus
 * helpers can check progress from any context. Results are reported by broadcasts carrying the
 * filename, playlist id or status name. A CANCEL intent is handled in onStartCommand, before it is
 * queued, by setting the cancelled flag and cancelling the live loader or expander, which
 * onHandleIntent checks afterwards.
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
 * Service that loads, expands and saves the current playlist.  A loaded copy is only used while it
 * is younger than the requested maximum age.
 */
public class Radio86178_PlaylistManager extends IntentService {

    /**
     * The loader and expander from the most recent operation. They are volatile because
     * onStartCommand and onDestroy read them on the main thread while onHandleIntent replaces them
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The last status set in this instance. Broadcasts read this field, while other components
     * read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives service instances. LOAD and EXPAND replace it on success, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Available operations.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.ERROR";

    /**
     * Extras available on intents containing data.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS";
    /**
     * Read as a long. LOAD defaults it to one day, and a value of zero or less turns off the
     * freshness check.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The resource ids are read with a default of 0 and passed straight to
     * Resources.getStringArray, so all four must name real string-array resources.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A save after expanding happens only when this is true and the filename is not empty.
     * savePlaylist also rejects a null filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio86178_PlaylistManager() {
        // The name labels the worker thread on which intents are handled one at a time, in arrival
        // order.
        super("Radio86178_PlaylistManager");
    }

    /**
     * The current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads a playlist from file.
     * @param filename Path to file.
     * @param maxAgeMillis Maximum age in milliseconds before data is considered stale.
     * @return Loaded playlist or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing, failed or cancelled load. The reason is left in
        // status, except on cancellation, where status is not changed here.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file is not
                // counted in the age. Example: timestamp 1,000, now 5,000 and a maximum of 3,000
                // give an age of 4,000, so the result is STALE and null.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if loaded data is fresh.
                    final long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age, which also counts as stale.
                    // A maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (age < 0  || age > maxAgeMillis)) {
                        // Data too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Data still current.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    // A cancelled load sets no status here. onHandleIntent reports it as
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // File not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Failed to load.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads status of this service using the specified context.
     * @param contextWrapper Context to read with.
     * @return Status or UNKNOWN if none has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, so values persist across service
        // instances.
        SharedPreferences internalPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86178.PlaylistManager", MODE_PRIVATE);
        if (internalPrefs != null && internalPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(internalPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist.
     * @param playlist Playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to file.
     * @param playlist Playlist to save.
     * @param filename Path to file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field while writing. onDestroy sees the SAVING status and leaves
            // this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Success returns early, so the error path below runs only for a bad argument or
                // an IOException.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // Failed to save.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the service and stores it in shared preferences so that it can be read
     * with readStatus.
     * @param status Status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast built right after this call carries the new
        // status.
        this.status = status;
        SharedPreferences internalPrefs = getSharedPreferences("com.mivorio.dev260045.app438101.Radio86178.PlaylistManager", MODE_PRIVATE);
        if (internalPrefs != null) {
            SharedPreferences.Editor editor = internalPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new status once this method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent with the current status.
     * @param filename File name, or null.
     * @param playlist Playlist id, or null.
     */
    private void broadcastError(String filename, String playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field value, so callers set the status before calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Determines if playlist expanding.
     * @param contextWrapper Context to perform check with.
     * @return True if status shows expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This and the two checks below read the persisted status, so they work from any context
        // without a service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if playlist loading or expanding.
     * @param contextWrapper Context to perform check with.
     * @return True if status shows loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if playlist saving or expanding.
     * @param contextWrapper Context to perform check with.
     * @return True if status shows saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Interrupt loading if not saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Marks a running or pending load as CANCELLED. A load in progress during SAVING is
            // not touched.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Interrupt expanding.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Load the requested file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If the service flag, the loader or the expander reports cancellation, the
                    // result becomes CANCELLED_LOADING, even when a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            // Notify that playlist loaded.
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only by a fresh load that was
                                // not cancelled.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(Radio86178_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {

                            // Load failed.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries the reason loadPlaylist recorded, such as
                            // STALE or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Radio86178_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expand the loaded playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist left by an earlier LOAD or EXPAND.
                Playlist playlist = Radio86178_PlaylistManager.getCurrentPlaylist();
                Playlist safePlaylist;
                String safePlaylistId;
                if (playlist != null) {
                    safePlaylist = playlist;

                    // Keep the playlist id for the error broadcasts.
                    safePlaylistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then rejects it and sets
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        final Resources resources = getResources();
                        if (playlist != null) {
                            // Expand with the resource arrays.

                            playlist = null;
                            if (resources != null) {
                                // The id, title and the other metadata fields of the current
                                // playlist are copied onto the expander before the four resource
                                // arrays are expanded.
                                expander = new Playlist.PlaylistExpander(safePlaylist.id, safePlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = safePlaylist.author;
                                    expander.className = safePlaylist.className;
                                    expander.description = safePlaylist.description;
                                    expander.imageUrl = safePlaylist.imageUrl;
                                    expander.link = safePlaylist.link;
                                    // playlist stays null unless this build runs. A null result
                                    // falls through to ERROR_EXPANDING below.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A CANCEL received before this point reports CANCELLED_EXPANDING with the
                        // saved playlist id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, safePlaylist.id);
                        playlist = null;
                    }
                    // Checked after expanding, so a cancel that arrives during expansion, through
                    // onStartCommand or onDestroy, takes priority over a playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, safePlaylistId);
                    } else if (playlist != null) {

                        // Notify that playlist expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a successful expansion.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Save to file after expanding.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVED or ERROR_SAVING, so after a save the final
                            // status is no longer EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, safePlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself. A null current playlist or filename ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel operation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service. onDestroy then cancels any loader or expander that is still
            // running or pending.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
