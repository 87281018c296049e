/*
 * Runs playlist work on a background worker thread: LOAD reads a file into a Playlist, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes a playlist to a
 * file. Each step records its progress both in the volatile status field and in private
 * SharedPreferences under "STATUS", so other components can poll it through the static getters
 * without holding a service instance. Results go out as broadcasts in the default category, and
 * failures share one ERROR action that carries the status name. The loaded or expanded playlist is
 * kept in a static field shared with the rest of the process. A CANCEL intent is intercepted in
 * onStartCommand on the calling thread so it can flag work that is already running.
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

public class Radio86145_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and outlives any one of them for as
     * long as the process lives; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the loader of the latest load or save so that onDestroy and CANCEL, which run on the
     * main thread, can mark it cancelled while onHandleIntent uses it on the worker thread;
     * volatile makes the new reference visible across those threads.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the persisted status; onDestroy reads it to avoid cancelling a save that
     * is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL and never cleared in this instance, so every later LOAD or EXPAND handled
     * by the same instance reports itself as cancelled.
     */
    private volatile boolean cancelled;

    public Radio86145_PlaylistManager() {
        super("Radio86145_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field first and then persists it with commit(), which writes synchronously, so
     * the value is stored before the next step of the handler runs.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status that is current at call time, so callers must set the specific failure
     * status first; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String idText) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
            intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
        if (null != idText)
            intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", idText);
        sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the loader ends without cancelling or failing and the data is
     * recent enough. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A
     * cancelled load leaves the status at LOADING for the caller to detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long systemTimeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long timeDiff = systemTimeNow - playlistFile.timestamp;
                    // A maxAgeMillis of 0 or less disables the check. With the one-day default of
                    // 86,400,000 ms and a timestamp 25 hours old, timeDiff is 90,000,000 and the
                    // playlist is STALE. A timestamp in the future gives a negative timeDiff and
                    // is STALE as well.
                    if (0 < maxAgeMillis && (0 > timeDiff || timeDiff > maxAgeMillis)) // too old
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = playlistFile.createPlaylist(Radio86145_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Otherwise it writes through a loader that wraps the playlist and then broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so the write can finish; otherwise
        // a pending or running load is marked cancelled through its state field.
        if (status != PlaylistStatus.SAVING && null != playlistFile)
            if (playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (null != playlistExpander)
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL can reach the work
        // running in onHandleIntent instead of waiting behind it in the queue.
        if (null != intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != playlistFile)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (null != playlistExpander)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.action.LOAD".equals(action)) {
                // Load a local file into an in-memory Playlist object
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long ageLimit = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000l);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, ageLimit);
                    // Checked after loading returns. Any one of the three cancel signals overrides
                    // the status that loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE apart from NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.action.EXPAND".equals(action)) {
                // Take the currently loaded Playlist and completely populate its list of tracks
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                if (null != currentPlaylist) {
                    // Captured before expansion so later error broadcasts still name the playlist
                    // that was being expanded.
                    final String playlistId = currentPlaylist.id;
                    final int filesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded here, so a null filename with saving
                    // requested reaches savePlaylist, which reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (null != currentPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (null != playlistExpander) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.className = currentPlaylist.className;
                                playlistExpander.title = currentPlaylist.title;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;

                                // The expander builds a new Playlist object; currentPlaylist keeps
                                // the old one until the EXPANDED branch below replaces it.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The status can be CANCELLED_EXPANDING here only if the early cancel check
                    // above set it, because this handler set EXPANDING at the start; skipping this
                    // branch avoids a second error broadcast.
                    if (PlaylistStatus.CANCELLED_EXPANDING == status) {
                        // the cancel was already reported before expanding started
                    } else if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent2);
                        }
                        // The save happens after the EXPANDED broadcast, so the status moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.action.SAVE".equals(action)) {
                // save the currently loaded Playlist to the specified file
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                // A null current playlist ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
