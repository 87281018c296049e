/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome with a broadcast intent and stores the latest PlaylistStatus in a
 * private SharedPreferences file, which the static readStatus helpers query from any component.
 * The loaded or expanded playlist lives in a static field, so SAVE and EXPAND act on whatever the
 * last successful LOAD or EXPAND, or setCurrentPlaylist, put there. A CANCEL request is acted on
 * in onStartCommand on the main thread: it sets the cancelled flag, marks the current loader and
 * expander cancelled, and stops the service. The worker thread notices this through the volatile
 * fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio86182_PlaylistManager extends IntentService
{
    /**
     * Held statically so it outlives any one service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist. LOAD and EXPAND replace it on success, while SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist      = null;
    /**
     * The loader of the latest load or save, replaced on each call. It is volatile because
     * onStartCommand and onDestroy mark it cancelled from the main thread while the worker thread
     * is using it.
     */
    private        volatile Playlist.PlaylistLoader   loader   = null;
    private        volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL request and never cleared in this class, so it stays true for every
     * request this instance handles afterwards.
     */
    private        volatile boolean     cancelled        = false;
    /**
     * In-memory copy of the last status passed to setStatus. onDestroy and the STATUS extra of the
     * broadcasts read this field rather than the stored preference.
     */
    private        volatile PlaylistStatus status           = PlaylistStatus.UNKNOWN;

    /**
     * readStatus and setStatus must use the same file and key, or status queries would report
     * UNKNOWN.
     */
    private static final String PREFS_FILE = "com.mivorio.dev260045.app438101.Radio86182.PlaylistManager";
    private static final String STATUS_PREF  = "STATUS";

    /**
     * The name passed here is given to the worker thread.
     */
    public Radio86182_PlaylistManager() {
        super("Radio86182_PlaylistManager");
    }

    /*
     * GETTERS
     * =======
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status stored by setStatus, so callers outside the service can query it without a
     * reference to the instance, and an absent key yields UNKNOWN. The stored string must be a
     * PlaylistStatus constant name because valueOf throws otherwise, which holds since setStatus
     * writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;

        prefs = context.getSharedPreferences(PREFS_FILE, ContextWrapper.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /*
     * SETTERS
     * =======
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * STATUS QUERIES
     * ==============
     */
    static boolean isExpanding(ContextWrapper context) {
        return Radio86182_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, a stored LOADING or EXPANDING gives true, while FRESH or STALE gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio86182_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio86182_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /*
     * STANDARD METHODS
     * ================
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /*
         * A running load is cancelled unless a save is in progress; a running expansion is
         * always cancelled:
         */
        if (this.status != PlaylistStatus.SAVING) {
            // Only a loader that is still pending or running is marked, so a finished loader keeps
            // its result.
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
                // loadPlaylist sets no status for a cancelled loader, and onHandleIntent then
                // reports CANCELLED_LOADING.
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * METHODS THAT HANDLE THREADED LOADING
     * ====================================
     */
    /**
     * Loads a playlist from the local storage file.
     *
     * @param filename the file to load
     * @param maxFileAge the maximum age of the file in milliseconds, or 0 or less for no limit
     * @return a Playlist object if the file is read correctly and is not stale, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        // Stays null for every outcome other than a fresh read; the status set below tells the
        // caller which outcome happened.
        Playlist playlist = null;

        // Load the playlist from the filesystem:
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before the load, so age is measured from the start of the request. With
                // maxFileAge 86400000 and a file timestamp 90000000 ms earlier, age exceeds the
                // limit and the result is STALE. A timestamp later than now gives a negative age,
                // which is also STALE.
                long now = System.currentTimeMillis();
                this.loader.load(Radio86182_PlaylistManager.this, filename);
                // A cancelled load sets no status here; the caller detects the cancellation and
                // reports it.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    if ((maxFileAge > 0) && ( (age < 0) || (age > maxFileAge))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.createPlaylist(Radio86182_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist to a local storage file using {@link Playlist.PlaylistLoader} and
     * broadcasts the result.
     *
     * @param filename the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING without touching the
        // filesystem. The ERROR broadcast leaves out FILENAME when it is null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // SAVING is stored before the write so that onDestroy leaves this loader running instead
        // of cancelling it mid-save.
        this.setStatus(PlaylistStatus.SAVING);

        // Write the playlist to the filesystem:
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                (this.loader).save(Radio86182_PlaylistManager.this, filename);

                // Reached only when save returns without an exception; receivers get the filename
                // with the PLAYLIST_SAVED broadcast.
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /*
     * METHODS THAT ARE EXECUTED ASYNC ON A NON-UI THREAD
     * ==================================================
     */
    /**
     * This method, which executes on a non-UI thread, handles the request from the Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored. Each action string selects one branch below, and an unknown
        // action does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so that status queries show LOADING even while the filename is
                // still being checked.
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is one day; a value of 0 or
                // less turns off the age check in loadPlaylist.
                long maxFileAge = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, maxFileAge);

                // Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
                // even if a playlist was built. The flag, the loader state or a cancelled expander
                // each count as a cancel.
                if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    Radio86182_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist expansion = null;
                Playlist oldPlaylist = Radio86182_PlaylistManager.getCurrentPlaylist();

                // Without a current playlist there is nothing to expand, and the ERROR broadcast
                // carries neither a filename nor a playlist id.
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Each of the four ids should name a string-array resource; a missing extra
                    // gives 0.
                    final int filesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before this point skips the expansion entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the old playlist's id and title; the other
                            // metadata is copied onto it below so the expansion keeps it.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (this.expander != null) {
                                // Get the data from the Resources object (it might be an empty array):
                                String[] files = ((String[]) res.getStringArray(filesId));
                                String[] titles = ((String[]) res.getStringArray(titlesId));
                                String[] descriptions = ((String[]) res.getStringArray(descriptionsId));
                                String[] types = ((String[]) res.getStringArray(typesId));

                                this.expander.author = oldPlaylist.author;
                                this.expander.className = oldPlaylist.className;
                                this.expander.description = oldPlaylist.description;
                                this.expander.imageUrl = oldPlaylist.imageUrl;
                                this.expander.link = oldPlaylist.link;

                                expansion = this.expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result: the expansion is dropped and
                    // the current playlist is kept.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    } else if (expansion != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Only a successful expansion replaces the shared playlist. It is written
                        // before the broadcast so that receivers read the new playlist.
                        this.currentPlaylist = expansion;

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
                        this.sendBroadcast(broadcastIntent);

                        // The save runs on this same worker thread after PLAYLIST_EXPANDED is
                        // sent, so receivers get that broadcast before PLAYLIST_SAVED or ERROR.
                        if (saveExpandedPlaylist) {
                            this.savePlaylist(expansion, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts it.
                Playlist playlist = Radio86182_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each start request arrives, before the request
        // is queued. A CANCEL therefore acts on the request the worker thread is handling now
        // instead of waiting behind it.
        if ((intent != null) && "com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The superclass queues the intent for onHandleIntent, so a CANCEL also arrives there
        // later and is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the status both in memory and in the preferences file. commit writes synchronously,
     * so readStatus can see the value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Log the status inside a SharedPreferences:
        SharedPreferences prefs = null;
        SharedPreferences.Editor prefs_editor = null;

        prefs = this.getSharedPreferences(PREFS_FILE, ContextWrapper.MODE_PRIVATE);

        if (prefs != null) {
            prefs_editor = prefs.edit();

            if (prefs_editor != null) {
                prefs_editor.putString(STATUS_PREF, status.name());
                prefs_editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers must set the status before calling
     * this. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86182.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
}
