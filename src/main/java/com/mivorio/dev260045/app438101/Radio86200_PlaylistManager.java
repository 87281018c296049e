/*
 * Runs playlist work as queued requests on the IntentService worker thread: LOAD reads a file
 * through Playlist.PlaylistLoader and keeps the result only if it is recent enough, EXPAND
 * rebuilds the current playlist from four string-array resources through Playlist.PlaylistExpander
 * and may then save it, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, and the static readStatus
 * helpers read it from there for other components. Results go out as broadcasts, and a loaded or
 * expanded playlist is kept in a static field shared through getCurrentPlaylist. A CANCEL request
 * is handled in onStartCommand on the calling thread, so it can mark the running loader or
 * expander cancelled while onHandleIntent is busy.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86200_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written by setStatus; volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and never cleared in this class, so every later EXPAND or LOAD
     * handled by the same service instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist; EXPAND and SAVE act on whatever it holds when they start.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader for a LOAD and also the one savePlaylist creates for writing, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio86200_PlaylistManager() {
        super("Radio86200_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // load the playlist but only if it is modified recently enough
    private Playlist loadPlaylist(String filename, long maxSeconds) {
        // Returns null for every outcome except a fresh playlist; a cancelled load leaves status
        // at LOADING so the caller can set CANCELLED_LOADING.
        Playlist result = null;

        // Kept in a field so onDestroy and a CANCEL request can mark it cancelled while load or
        // createPlaylist runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            long tNow;
            try {
                // The time is taken before load, so a slow read does not add to the computed age.
                tNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // timestamp comes from the loaded file, and a negative age (a timestamp ahead
                    // of now) also counts as too old. ageMillis is compared directly with
                    // maxSeconds: with the default DAY_IN_MILLIS of 86,400,000, an age of
                    // 90,000,000 gives STALE and an age of 3,600,000 loads.
                    long ageMillis = tNow - playlistLoader.timestamp;
                    // 0 means ignore last modified time, load no matter how stale it is
                    if (maxSeconds > 0 && (ageMillis < 0 || ageMillis > maxSeconds)) {
                        // Too old so don't load
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Go ahead and load the playlist
                        result = playlistLoader.createPlaylist(this);
                        // Set even when createPlaylist returns null, so the NOT_LOADED broadcast can
                        // then carry FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND, apart from other read errors; this
                // catch must stay before the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    @Override public void onDestroy() {
        // savePlaylist stores its writer in playlistLoader too, so while status is SAVING that
        // object is a saver and is left running.
        if (status != PlaylistStatus.SAVING) {
            // cancel an in progress load
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // Setting state to CANCELLED is what loadPlaylist later reads back through
                // isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // do not cancel an in progress save

        // cancel an in progress expand
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still working on an earlier request.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel any load or expansion going on
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued; onHandleIntent
                // matches none of its actions for it and does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first because broadcastError reads it, and commit writes synchronously, so
     * the stored status is in place before the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Expand the current playlist and optionally save it afterwards
            if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before anything else so isExpanding and the combined checks see it while the
                // arrays are read and the playlist is built.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                    String saveAfter = "";
                    String playlistId = p.id;
                    // The four extras are resource ids of string arrays, handed to expand in the
                    // order files, titles, descriptions, track types.
                    int files = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypes = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean savePlaylist = false;
                    // A missing FILENAME gives null, which is not equal to "", so
                    // SAVE_AFTER_EXPANDING is still read; savePlaylist then reports ERROR_SAVING
                    // for the null name.
                    saveAfter = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                    if (!"".equals(saveAfter)) {
                        savePlaylist = intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist np = null;
                    // A cancel before this point skips building entirely; the status set here also
                    // keeps the check below from broadcasting a second error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else {
                        if (p != null) {
                            // Expand and insert all the files
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before expand runs so onDestroy or a CANCEL
                                // request can cancel it mid-expansion.
                                playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                                if (playlistExpander != null) {
                                    String[] f = r.getStringArray(files);
                                    String[] t = r.getStringArray(titles);
                                    String[] d = r.getStringArray(descriptions);
                                    String[] tt = r.getStringArray(trackTypes);
                                    // Metadata, shuffle and repeat are copied so the
                                    // expanded playlist keeps them from the old one.
                                    playlistExpander.author = p.author;
                                    playlistExpander.className = p.className;
                                    playlistExpander.shuffleMode = p.shuffleMode;
                                    playlistExpander.repeatMode = p.repeatMode;
                                    playlistExpander.description = p.description;
                                    np = playlistExpander.expand(f, t, d, tt).build();
                                }
                            }
                        }
                    }

                    // Catches a cancel that arrives during expand, and cancellation wins over a
                    // non-null result; the status test keeps a cancel already reported above from
                    // being broadcast twice.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (np != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Send out the broadcast message
                        if (np != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static current playlist before
                            // the broadcast is sent, so receivers calling getCurrentPlaylist see
                            // the new one.
                            currentPlaylist = np;
                            newIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", np.id);
                            sendBroadcast(newIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(np, saveAfter);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                // Passing 0 turns off the age check in loadPlaylist.
                long maxSeconds = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist np = loadPlaylist(filename, maxSeconds);
                    // Cancellation is checked first, so a playlist loaded just before a cancel is
                    // dropped; an expander left cancelled by an earlier EXPAND in this instance
                    // also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (np != null) {
                        // Send out the broadcast message
                        if (np != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a load that finished uncancelled replaces the static current
                            // playlist.
                            currentPlaylist = np;
                            newIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(newIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a FRESH load whose
                        // createPlaylist gave null; the STATUS extra tells receivers which one.
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(newIntent);
                    }
                } else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
                // SAVE always works on the static current playlist; savePlaylist reports
                // ERROR_SAVING when it is null.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty name are both reported as ERROR_SAVING without any
        // attempt to write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader, so onDestroy sees SAVING and leaves it running, though a
            // CANCEL request still sets its state to CANCELLED.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // Reached only when save returns without throwing an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(newIntent);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; filename and playlistId are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            newIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            newIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(newIntent);
    }
}
