/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. It records a PlaylistStatus both in a field and in a
 * private SharedPreferences file that the static getStatus helpers read. A loaded or expanded
 * playlist goes into the static currentPlaylist before its success broadcast, and EXPAND and SAVE
 * work from that stored playlist, so they depend on an earlier LOAD or setCurrentPlaylist. CANCEL
 * is applied in onStartCommand on the main thread while onHandleIntent may still be busy.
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
 * Manages a playlist: loads, expands and saves it in the background.
 * <p/>
 * Status, once set by some method, remains until changed by some other method.
 */
public class Radio183543_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;            // Currently managed playlist
    /**
     * Read on the main thread by onDestroy while the worker thread writes it, which volatile makes
     * visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields so onStartCommand and onDestroy can reach whichever loader or expander the
     * worker is using; savePlaylist also reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;

    public Radio183543_PlaylistManager() {
        super("Radio183543_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()        { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        // Reads the persisted value, not an instance field, so it reflects the last status set by
        // any instance; a missing key gives UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(
                "com.mivorio.dev260045.app438101.Radio183543.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {

            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts both here and in isSaving, because an expansion can be followed by a
        // save.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {

        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop any work still in progress; a save is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // During savePlaylist this field holds the saving loader, and the SAVING check keeps
            // onDestroy from cancelling it.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped; CANCEL does nothing here because onStartCommand has already
        // applied it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                // The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a value of 0
                // or less turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", (24L * 60L * 60L * 1000L));

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading, so a cancel replaces whatever status loadPlaylist
                    // set, even FRESH.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // For a failure other than a cancel, the broadcast carries the status
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, plus the
                        // filename.
                        Intent bcast = new Intent();
                        bcast.setAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
                        bcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcast);
                    }
                    else {
                        // Broadcast success.
                        Intent bcast = new Intent();
                        bcast.setAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers can fetch the playlist through
                        // getCurrentPlaylist; the status stays FRESH.
                        currentPlaylist = playlist;
                        bcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcast);
                    }
                }
                else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Stays null when there is no current playlist, so that error broadcast carries
                // neither a filename nor an id.
                String id = null;

                Playlist playlist1 = null;

                Playlist src = currentPlaylist;
                if (src != null) {

                    id = src.id;

                    // Each resource id defaults to 0 when its extra is missing; the four string
                    // arrays go to expand together.
                    int filesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFilename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                    // An empty filename turns the save off regardless of the extra.
                    boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                    }
                    else {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;

                        if (src != null) {

                            Resources res = getResources();
                            if (res != null) {

                                // Stored before expanding so a CANCEL arriving meanwhile can call
                                // cancel on it.
                                playlistExpander = new Playlist.PlaylistExpander(src.id, src.title);
                                if(playlistExpander != null) {

                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = src.description;
                                    playlistExpander.imageUrl = src.imageUrl;
                                    playlistExpander.author = src.author;
                                    playlistExpander.className = src.className;
                                    playlistExpander.link = src.link;

                                    playlist1 = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled expansion is never
                    // broadcast as expanded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist1 != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist1 != null) {
                            // Broadcast it.
                            Intent bcast = new Intent();
                            bcast.setAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as for a load, so the broadcast id
                            // matches getCurrentPlaylist.
                            currentPlaylist = playlist1;
                            bcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                            sendBroadcast(bcast);
                        }

                        // Save playlist if requested.
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast. Status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING, with a second broadcast.
                            savePlaylist(playlist1, expandedFilename);
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist goes straight to
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches
        // the loader or expander while an earlier intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {

                // Taken before loading, so the age compares the file's timestamp with the start of
                // the load.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // Check if loading was cancelled or stopped.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // A cancelled load passes through; a failed load reports ERROR_LOADING.
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {

                    final long age = now - playlistLoader.timestamp;
                    // With the default limit, a timestamp two days old gives an age of 172,800,000
                    // ms, which is over 86,400,000, so the status is STALE and no playlist is
                    // returned. A timestamp ahead of now gives a negative age, which is also
                    // STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {

                // Returns null, and onHandleIntent then sends the not-loaded broadcast carrying
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // With nothing to save, control falls to the ERROR_SAVING tail below.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Pass through to broadcast error.
        }
        else {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {

                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast success.
                    Intent bcast = new Intent();
                    bcast.setAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bcast);

                    // Skips the error tail, which every other path reaches.
                    return;
                }
                catch (IOException e) {

                    e.printStackTrace();
                    // Pass through to broadcast error.
                }

            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status attribute in memory and in persistent storage.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {

        // Set first so a following broadcastError reports this status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev260045.app438101.Radio183543.PlaylistManager", 0);
        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the method returns.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts an error.  Call after setting status.
     *
     * @param filename the playlist file, or null
     * @param playlistId the playlist id, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error.
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
        // Filename and id are each added only when non-null; load and save errors pass a filename,
        // and expand errors pass an id.
        if (filename != null)
            bcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            bcast.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(bcast);
    }
}
