/*
 * Shows a list of radio tracks in a RecyclerView and drives playback through a bound AudioService,
 * sending it intents to play, pause, stop, skip and rewind. The playlist is either built straight
 * from string-array resources or loaded and expanded by Radio86178_PlaylistManager, whose
 * broadcasts replace the playlist field and pass it to the service. Broadcasts from the service
 * update the title, time display, seek bar and play/pause buttons, but only while the service
 * holds the same playlist as this screen. Context menu entries lead to caching, ringtone, share
 * and track info flows; the info dialog gets tags or stream statistics from a background task.
 * Binding and receiver registration happen in onStart and are undone in onStop, so the receivers
 * only run between those two calls.
 */
package com.mivorio.dev260045.app438101;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of radio tracks and supports playback controls through an
 * {@link AudioService}.
 */
public class Radio86178 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    private static boolean logEnabled = true;

    /**
     * Shared by every instance; isParentReachable hands it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Managed-dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     * DIALOG_TRACK_INFO shows the details that were gathered. DIALOG_RETRIEVING_TRACK_INFO is the
     * progress dialog, and preparing it starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppId, and the share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int themeId = -1;

    /**
     * Set up in onCreate before any playlist exists; refreshPlaylistView attaches the adapter on
     * its first call and only swaps the playlist on later calls.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Hold the ringtone kind (1 ringtone, 2 notification, 3 alarm, the same numbers as the context
     * menu groups) and the track index while a permission request is open, so the request can go
     * on after the write-settings screen or the runtime prompt returns. -1 in either means nothing
     * is pending, and every finish or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * refresh is offered, whether onStop saves the playlist and whether onRestart reloads it, and
     * it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;

    // Music playback members.
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so boundService,
     * not this field, tells whether the binding is current.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors the cache connection; onStart binds when it is false and onStop unbinds when it is
     * true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The list shown and handed to the service. It is replaced by the service's own instance when
     * both hold the same playlist, and by the manager's playlist when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    private CacheStore progressUpdater;
    /**
     * Read from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private boolean retainingInstance;
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    private CacheSyncTask cacheTask;
    /**
     * boundService is true from onServiceConnected until unbind or disconnect. bindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while the
     * connection is still pending; onStop clears both after unbinding.
     */
    private boolean boundService = false;
    private boolean bindRequested = false;

    /**
     * Switches for context menu actions; each one gates both adding the entry and acting on its
     * selection. Only share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * that a spinner was asked for before the menu existed, so onCreateOptionsMenu can show it
     * once refreshMenuItem is found.
     */
    private boolean needRefreshAction, startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean shareMenuVisible = false;

    /**
     * When true, the first point with both a bound service and a playlist plays track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    // Track info dialog state.
    int trackInfoScrollY;
    /**
     * The info dialog content lives in fields rather than in the dialog so onSaveInstanceState can
     * store it and onPrepareDialog can fill the view again after recreation. A null or empty value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated details layout, kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;
    /**
     * True while the details dialog should show; OK or cancel clears it. It is saved, and onCreate
     * uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null means a lookup is in flight. It is put into
     * the saved state so the progress dialog can start the lookup again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so a cancelled progress dialog and onDestroy can stop it; each
     * completion path sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info lookup failed. isHtmlChanged compares against it so
     * the same stream is not queried again. Volatile because a task callback writes it.
     */
    volatile String lastBadHtml;

    // UI state variables.
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters and cleared in onStop, so each start fetches fresh
     * references from the current layout.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Blink state of the time display (to indicate playback is paused).
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on that thread; all dialog changes from lookups go through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;


    /**
     * Connects the activity to the playback service and reconciles the two playlists once the
     * binding is up.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result of get() is checked for
            // null before any use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            boundService = true;
            // Refresh the controls first, then start the pause blink if the service is paused on
            // this playlist, so a paused player shows its blinking time as soon as the screen
            // binds.
            updatePlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Hand the local playlist to the service, or adopt the service's
            // playlist if it holds the same one.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes over the local playlist without starting playback. If
                    // the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and state, and the
                    // adapter is pointed at it.
                    if (servicePlaylist == null ||
                                servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoStart(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.updatePlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Auto play runs only after the playlists are reconciled, so track 0 refers to
                    // the list the service now holds.
                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value, and playTrackAt binds
            // again when it sees the flag false.
            boundService = false;
        }
    };


    /**
     * Binds to the cache service; on connect it asks for the named cache data file, and on
     * disconnect it also drops progressUpdater.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Radio86178_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            progressUpdater = null;
        }
    };

    /**
     * Receives playback status broadcasts from the AudioService so that this
     * Activity stays in sync with the playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context,
                    android.content.Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback of another list leaves these controls alone.
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {

                    // Get new playback state.
                    String state = intent.getStringExtra(
                        "com.mivorio.dev260045.app438101.extra.STATE");
                    intent.getIntExtra(
                        "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws for any other
                    // value, including null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: show its title, show pause, stop any blink, and
                    // reset the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            // Stopping the blinker can leave the time view hidden mid-blink, so it
                            // is made visible explicitly.
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again before the
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track text, so the
                        // last song does not stay on screen after stopping.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                    }
                    // Rows can depend on playback state, so the whole list is redrawn after any
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {

                    // Get new playback position.
                    if (seekBar != null) {
                        // A missing extra counts as position 0. The seek bar moves only when it
                        // exists; the time text is set either way.
                        int position = intent.getIntExtra(
                            "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);

                        // Update UI with position information.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Update UI with position information.
                        int position = intent.getIntExtra(
                                    "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Get new song title.
                    String newText = intent.getStringExtra(
                        "com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");

                    // Update song information UI.
                    if (newText != null && newText.length() != 0) {
                        // Prevent last song title from appearing when stopped.
                        if (audioService != null && audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    } else {
                        newText = getString(R.string.no_track);
                    }
                    setTrackTitleText(newText);
                } else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
                    // Get error message.
                    String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");

                    // Update error message onscreen.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context,
                    android.content.Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context,
                    android.content.Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load falls back to expanding from resources, and an expand error clears the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service is
                // bound and either has no playlist or holds the same one as the old local list. A
                // service with no list gives true; a service holding another list gives false.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is always reset to OFF and shuffle is carried over from the current mode
                // before the playlist is shared.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The manager passes the playlist back through a static holder, not through the
                // intent.
                Playlist loadedPlaylist = Radio86178_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // Sync first so any index taken from the service is already set when the list
                    // is drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The manager gets this playlist through setCurrentPlaylist before its save
                    // action starts.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist came back, so rebuild from resources; expandPlaylist also
                // shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, except nothing is saved here because expandPlaylist
                // already asks the manager to save after expanding. The spinner started by
                // expandPlaylist is hidden even when no playlist came back.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist expandedPlaylist = Radio86178_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
                // action, which clears the spinner expandPlaylist started.
                String playlistManagerStatus = intent.getStringExtra(
                    "com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(playlistManagerStatus);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * Passes a newly loaded playlist to the service, keeping the current
     * track selected when the service holds the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist equals the local field, the index search is skipped
                // and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service holding an unrelated list is left alone: the method returns
                    // without handing over newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefer the service's index. If it is -1, or no longer points at the item the
                    // service is actually playing, search newPlaylist for that item, first by
                    // object and then by uri. Example: the service index is 4 but its current item
                    // sits at index 2 of newPlaylist, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // Find current track index by matching object or url.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list then reports the same playback state as the service.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or holds the same one; the service then
            // plays from newPlaylist on the music stream.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Each tick switches the time view between visible and invisible to signal pause; BlinkTimer
     * sets how often it ticks. It is started on Paused and stopped on the other states, with the
     * view forced visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update seek bar progress and display track position time.
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the time shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio86178_activity_title);

        // The stub is filled with the radio controls layout. With NO_ID the inflated root keeps
        // the id from its own layout instead of taking the stub's id. If inflation returns
        // nothing, the stub is hidden.
        ViewStub audioControls = (ViewStub)findViewById(
                        R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(View.NO_ID);
            if (audioControls.inflate() == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and all of them route clicks to
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }


        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // A fixed size lets RecyclerView skip measuring itself again when row content changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppId(this);
        }

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState stored, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.
                getParcelable("GettingTrackInfo");
            // A lookup still in flight counts as pending even if the details dialog was not yet
            // showing.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title goes back on screen at once, before the service is bound.
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // Work starts only when the manager is idle; if it is already loading or expanding, its
        // broadcast brings the playlist to PlaylistManagerReceiver.
        if (!Radio86178_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio86178_track_types, R.array.Radio86178_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; accept any age while the track
                // info dialog is being restored.
                long millisecs = !showingTrackInfo && !trackInfoPending ?
                            86400000L : 0L;
                startPlaylistLoad(millisecs);
            } else {
                // Load from track info arrays as a fixed list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The id string matches the one expandPlaylist sets.
                builder.playlistId = "Radio86178/radio_playlist_438101_260045_86178";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                                R.array.Radio86178_track_files,
                                R.array.Radio86178_track_titles,
                                R.array.Radio86178_track_descriptions,
                                R.array.Radio86178_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved expandable flag and refresh state are kept; only a fresh
            // start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio86178_track_types, R.array.Radio86178_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu may not exist yet, in which case showRefreshSpinner only records the
            // request.
            if (Radio86178_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the accent from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real color.
        applyThemeColors(-1);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                Intent data) {
        // 50 is the code that requestWriteSettingsPermission passes to startActivityForResult;
        // other codes go straight to the superclass.
        if (requestCode == 50) {
            // Returning from the write settings screen; continue a pending
            // ringtone request if the permission was granted.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                                        pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode,
                        pendingTrackIndex);
                }
            } else {
                // Access denied: forget the request so a later permission result cannot act on it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }


    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Adds one entry for each enabled action on a valid row. The group id names the action and
        // the item id is the row position, which onContextItemSelected reads back.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Track info is offered only when the row has an item; otherwise only the
                    // generic header is set.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                        com.mivorio.dev260045.app438101.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev260045.app438101.
                        R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a device that isPhoneCapable accepts.
                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, position, 0,
                        com.mivorio.dev260045.app438101.R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                        com.mivorio.dev260045.app438101.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                        com.mivorio.dev260045.app438101.R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                        com.mivorio.dev260045.app438101.R.string.audio_context_menu_share);
                }
            }
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop need a known service; prev and next fall back to moving the local
        // cursor when the service is not playing this list.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over first so the service plays this list, starting
                    // at its current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType =
                        AudioManager.STREAM_MUSIC;
                    Intent intent = new Intent(
                        audioService.getActionPlay(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra(
                        "com.mivorio.dev260045.app438101.extra.TRACK_INDEX",
                        playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE",
                        3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, rewind is sent to it; otherwise only the local
                // current index moves and the list is redrawn, with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                        audioService.getActionRewind(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        com.mivorio.dev260045.app438101.R.string.
                        error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getActionSkip(), null,
                                    this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        com.mivorio.dev260045.app438101.R.string.
                        error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Switches between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev260045.app438101.
                            R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev260045.app438101.
                            R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist the cycle starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(com.mivorio.dev260045.app438101.
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(com.mivorio.dev260045.app438101.
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(com.mivorio.dev260045.app438101.
                            R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the row position set in onCreateTrackMenu, and the group id picks the
        // action. Handled groups return true even when their feature switch is off, so the menu is
        // consumed; -1 or unknown groups go to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one flow. With write-settings access it
                // goes straight to the storage permission step; otherwise it asks for
                // write-settings first. The group id doubles as the request code.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                result = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                result = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                result = true;
                break;
            case 4:
                // Shares the row's text as plain text; a missing item or playlist shows an error
                // toast and nothing is sent.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String textToShare = buildNowPlayingText(trackItem);
                            // Fallback used only when the built text comes back empty.
                            if (textToShare.length() == 0) {
                                textToShare = getString(
                                    R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, com.mivorio.dev260045.app438101.
                                    R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev260045.app438101.
                                R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                result = true;
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.source.isLive();
                        // Store the item and show the progress dialog; onPrepareDialog starts the
                        // lookup from pendingTrackInfoItem.
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    }
                }
                result = true;
                break;
            case 11:
                // Groups 11 and 12 download a cacheable, non-live track, with autoplay on for 11
                // and off for 12. The bound cache service is used when present; otherwise the
                // service is started with a DOWNLOAD intent that carries the uri.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false,
                                true);
                        } else {
                            // Start downloading and flag cached when done.
                            Intent intent = new Intent(
                                "com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI",
                                item2.uri);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                true);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false,
                                    false);
                        } else {
                            // Start downloading and flag cached when done.
                            Intent intent = new Intent(
                                "com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI",
                                    item2.uri);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            case 13:
                // Cancel needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                result = true;
                break;
            case 14:
                // Groups 14 and 15 both just play the row.
                playTrackAt(position);
                result = true;
                break;
            case 15:
                playTrackAt(position);
                result = true;
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; a choice on any other row does nothing.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType =
                            AudioManager.STREAM_MUSIC;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                            audioService.getActionPause(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType =
                            AudioManager.STREAM_MUSIC;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getActionStop(),
                                        null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;
            case 18:
                // For the service's current track, release the player and reset its cached
                // progress to 0. For any other row, only reset progress, and only when the cache
                // is bound. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType =
                            AudioManager.STREAM_MUSIC;
                        audioService.setAutoStart(false);
                        audioService.release();
                        if (cacheService != null) {
                            cacheService.setProgress(
                                playlist.uriAt(position), 0);
                        }
                        playing = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(position), 0);
                        playing = true;
                    }
                    if (playing) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;
            case 19:
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item2.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev260045.app438101.extra.FROM_URI",
                                        item2.uri);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareMenuVisible decides whether share is an always-shown action or is removed from the
        // menu.
        boolean shareActionVisible = shareMenuVisible;
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.
                        SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping refreshMenuItem lets showRefreshSpinner swap in a progress view; a spinner asked
        // for before this point is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel background task.
        if (infoTask != null) {
            // Stop any running lookup and drop the pending item so nothing more comes from it.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfoItem = null;

        // Release activity data.
        audioService = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.share:
            String textToShare = "";
            String title = "";
            // Prefers the active service's title and uri; without it, the local current item; and
            // as a last resort the app name. Example: title "Song" with a uri gives the
            // listening_to text for "Song", a space, then the uri.
            if (audioService != null && audioService.isActive()) {
                title = audioService.getCurrentTitle();
                // A title that is just the no-track text is not shared.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    textToShare = getString(
                            R.string.listening_to, title);
                }
                AudioItem trackItem =
                    audioService.getCurrentItem();
                if (trackItem != null && trackItem.hasUri()) {
                    if (textToShare.length() > 0) {
                        textToShare += " ";
                    }
                    textToShare += trackItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                textToShare = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (textToShare.length() == 0) {
                textToShare = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeId));
            }

            Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
            break;
        case R.id.refresh:
            // Remember the scroll position, then rebuild the playlist from resources through the
            // manager.
            saveListPosition();
            expandPlaylist();
            break;
        case R.id.shuffle_mode_on:
            // The shuffle items return false after setting the mode so the superclass also sees
            // them.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            // The repeat items need a playlist; without one the item goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            break;
        default:
            result = false;
            break;
        }
        // Anything not handled here goes to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row so refreshPlaylistView can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Marks the lookup as finished, then on the handler's thread removes the progress dialog,
     * fills the dialog fields and shows the details. With stream info, the title gets the current
     * song below a blank line and a block of statistics is built; with no info only the item's
     * title and description appear. Artist, album and year are always empty here, which hides
     * those sections.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Mark async task as done.
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    String separator =
                        System.getProperty("line.separator");
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Example: station "Station A" playing "Song" gives "Station A", a blank
                        // line, then "Song"; an empty song title leaves just the station title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                separator + separator +
                                    info.getSongTitle();
                        } else {

                            trackInfoTitle = item.title;
                        }

                        StringBuilder statsBuilder =
                            new StringBuilder();
                        // Online when streamStatus is non-zero. Each statistic is formatted by its
                        // own string resource and the lines are joined with the system line
                        // separator.
                        statsBuilder.append(
                            (info.streamStatus != 0) ?
                                getString(R.string.
                                    metadata_status_online) :
                                        getString(R.string.
                                            metadata_status_offline))
                                                .append(separator)
                        .append(getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                        info.uniqueListeners))
                                            .append(separator)
                        .append(getString(R.string.metadata_peak_listeners,
                                    info.peakListeners))
                                        .append(separator)
                        .append(getString(R.string.metadata_max_listeners,
                                    info.maxListeners))
                                        .append(separator)
                        .append(getString(R.string.metadata_bitrate,
                                    info.bitrate));
                        trackInfoShoutcast = statsBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is created once by the managed-dialog mechanism and refilled in onPrepareDialog
        // each time it is shown.
        Dialog dialog = null;
        switch(id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).
                inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or cancel clears the flag, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.
                            OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).
                create();
            break;
        case DIALOG_RETRIEVING_TRACK_INFO:
            ProgressDialog dialog2 = new ProgressDialog(this);
            dialog = dialog2;

            dialog2.setMessage(getString(R.string.getting_track_info));
            dialog2.setIndeterminate(true);

            // The retrieval itself is started in onPrepareDialog.

            dialog2.setOnCancelListener(new DialogInterface.
                        OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancel background task if the user aborts.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackInfoItem = null;

                        removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including when the activity restores dialogs
        // after recreation, so it both fills the details view from the fields and starts the
        // lookup for the progress dialog.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Content is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView)trackInfoView.findViewById(
                    R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the no-title string instead of hiding the row.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(
                            R.string.track_has_no_title));
                    }
                }

                View artistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(
                    R.id.artist_text);
                // Each optional section is a heading, a divider line and a text view. All three
                // show when the value is non-empty and are set to GONE otherwise, so empty
                // sections take no space.
                if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(
                                    trackInfoArtist);
                        artistView.setVisibility(
                                    View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(
                    R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(
                    R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(
                    R.id.album_text);
                // Same show-or-hide rule for the album.
                if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(
                    R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(
                    R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(
                    R.id.year_text);
                // Same rule for the year.
                if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // Same rule for the stream statistics.
                if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView =
                    (TextView)trackInfoView.findViewById(
                                R.id.description_text);
                // Same rule for the description, which also restores the saved scroll offset.
                if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Restore vertical scroll offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_RETRIEVING_TRACK_INFO) {
            // Branches by source: live streams query stream statistics, other items read tags from
            // an asset or a remote file.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A stream whose uri failed last time skips the query and shows empty info
                    // straight away.
                    if (isHtmlChanged(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask.ShoutcastInfoListener listener =
                            new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onTrackInfoError(String url) {
                                // Remember the failing uri so isHtmlChanged returns false for it
                                // next time.
                                lastBadHtml = url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.TrackInfoTaskListener listener =
                        new TrackInfoTask.TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfoLoaded(final AudioTags tags) {
                                // Task state is cleared first, then the dialog work moves to the
                                // handler.
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                            trackInfoTitle = tags.getTitle();
                                            trackInfoArtist = tags.getArtist();
                                            trackInfoAlbum = tags.getAlbum();
                                            trackInfoYear = tags.getYear();
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfoError(String filePath) {
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // The error path hands off to Radio86178NoTrackInfoRunnable
                                    // with this activity.
                                    handler.post(new Radio86178NoTrackInfoRunnable(Radio86178.this));
                                }
                            }
                        };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder: folder "radio" and
                            // uri "a.mp3" open "radio/a.mp3", while a null or empty folder opens
                            // the uri as given.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If asset can't be opened, display no info.
                            e.printStackTrace();
                            // If the asset cannot be opened, the details still appear with only
                            // the title and description.
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read from their uri.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so only the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For playlists expanded from resources, follow what the manager last did: EXPANDED
        // expands again, SAVED reloads with the one-day max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status =
                    Radio86178_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup in flight is stored; without it the key is absent and onCreate reads null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                pendingTrackInfoItem);
        }
        // Stored under the same keys onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view; when the dialog is not showing the key is
        // left out and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =  scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
            trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Reads the default play mode, binds both services and registers the three receivers, each
        // only if not already done, then refreshes the controls.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if (!boundService && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null,
                        this, AudioService.class);
            intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE",
                        3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup broadcast receivers to get status from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls update at once if the service is still known from before; the connection
        // callback refreshes them again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save is skipped while the manager is already saving or expanding, so a second save does
        // not start alongside it.
        if (playlistExpandable &&
                !Radio86178_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears bindRequested as well, so the next onStart binds again.
        if (boundService) {
            unbindService(playbackConnection);
            boundService = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling trackTitleView makes the next updatePlaybackUi fetch the title from the service.
        trackTitleView = null;
        if (currentTimeView != null) {
            // Stops the update chain so it does not keep polling while the screen is stopped.
            currentTimeView.removeCallbacks(progressRunnable);
        }
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary of -1 means no toolbar color, so the controls' background stays as it is; the
        // secondary color, or -1, goes on to applyThemeColors.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout audioControls = (LinearLayout)findViewById(
                        R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    private void applyThemeColors(int secondary) {

        // Theme colors
        if (secondary == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
                        R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeColor =
                    ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getForegroundColor(toolbarThemeColor);
            }
        } else {
            accentColor = secondary;
        }
        // secondaryColor starts as the accent and becomes its contrast color when a toolbar theme
        // exists.
        this.secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getContrastColor(toolbarThemeColor,
                        accentColor);
        }

        // The accent tints play, pause and stop and colors the title and time text.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private void savePlaylist() {
        // The playlist goes through the manager's static setter and must be set before the service
        // starts, since the intent carries only the action and the file name.
        Intent intent = new Intent(
            "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Radio86178_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
                "Radio86178_playlist.json");
        Radio86178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once; later calls only give it the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio86178));
            } else {
                AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(playlist);
                }
            }

            // Restore the list position saved in onPause.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index;
                // listIndex is written by saveListPosition; 0 when nothing was saved.
                index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Auto play starts track 0 only if the service is stopped, or is paused on a different
            // playlist, so it never breaks into playback of this list. The flag is cleared either
            // way.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.
                    isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }


    private void updatePlaybackUi() {
        // Ensure playback controls are up to date, if user has started
        // playback.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is pulled from the service only when the view reference was dropped,
                // as playTrackAt and onStop do.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getCurrentTitle());
                }
                int time = audioService.getCurrentPosition();
                if (time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Remove first so repeated calls keep a single update chain.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause show one at a time; playing only counts when the service holds this
        // screen's playlist.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void setTrackTitleText(String title) {
        // Stored even when no title view exists, so it can be saved and compared with the no-track
        // text later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file with the given maximum age;
        // PlaylistManagerReceiver handles the broadcasts that report the outcome.
        Intent intent = new Intent(
            "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Radio86178_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
                "Radio86178_playlist.json");
        intent.putExtra(
            "com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // True when the device reports a phone type other than NONE; a missing TelephonyManager
        // also counts as capable.
        return telephonyManager == null ||
                    telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }


    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it must switch on which.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }


    private void requestRingtonePermission(final int requestCode,
            final int trackIndex) {
        // Records the request, then needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog
        // or the system prompt follows, with the ringtone kind as request code; with it, the sound
        // is set at once and the pending state is cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )) {
                showPermissionDialog(getString(
                    R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(
                                    Radio86178.this,
                                    new String[]{Manifest.permission.
                                                WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.
                        WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; other codes do nothing.
            switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
             pendingRequestCode = -1;
             pendingTrackIndex = -1;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                String[] permissions, int[] grantResults) {
        // The track index comes from the pending field saved before the prompt. Pending state is
        // cleared for every result, including codes passed to the superclass.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    private void requestWriteSettingsPermission(final int requestCode,
                final int trackIndex) {

        // Opens the system write-settings page for this package with request code 50;
        // onActivityResult goes on with the request if access was granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch settings for obtaining permission so user can set it.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
    }


    private void setRingtoneFromItem(int position, int type) {
        // Checks in order that external storage is mounted, the playlist and item exist, the item
        // is not a live stream and, for ringtones, that the device is phone capable. Only then
        // does SetRingtoneService get the item, folder and type; each failed check shows its own
        // toast.
        boolean externalStorageAvailable = false;
        // Check for readable and writable external disk.
        if (Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState())) {
            externalStorageAvailable = true;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);

                        // Start service to save ringtone to external storage
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android 6.0 write-settings access needs no grant, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /**
     * Return string resource describing general ringtone type, used in
     * descriptive messages.
     * 
     * @param type ringtone saved as type
     * 
     * @return descriptive string
     */
    private String ringtoneTypeName(int type) {
        // Accepts only the three RingtoneManager types used in this class; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            } case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            } case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            } default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }


    private void expandPlaylist() {
        // Builds a playlist with no tracks but with this screen's id, modes and class name, gives
        // it to the manager through the static setter, and asks the manager to fill it from the
        // four track resource arrays and save it to the JSON file. The spinner stays until the
        // EXPANDED or ERROR_EXPANDING broadcast arrives.
        Intent intent = new Intent(
            "com.mivorio.dev260045.app438101.Radio86178.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio86178_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);

        builder.playlistId = "Radio86178/radio_playlist_438101_260045_86178";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio86178_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio86178_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio86178_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio86178_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio86178_track_types);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
            "Radio86178_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshSpinner();
    }


    private void playTrackAt(int position) {
        // Moves the local cursor, then plays only if the adapter has an item at that position and
        // the service is known. The service gets this playlist and the index in a play intent.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter =
            (AudioListAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ?
            (AudioItem)adapter.getItem(position) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                audioService.setAutoStart(false);
                Intent intent = new Intent(
                    audioService.getActionPlay(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX",
                    position);
                startService(intent);

                // Force the track title to be refreshed from the service.
                trackTitleView = null;

                // Ensure service binding to retrieve playback state.
                if (!boundService) {
                    // When the connection was lost, it binds again with the same play intent.
                    bindRequested = true;
                    bindService(intent, playbackConnection,
                                Context.BIND_AUTO_CREATE);
                } else {
                    // Service is bound, so just update
                    // playback state directly.
                    updatePlaybackUi();
                }
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 here, when no row is fully visible, becomes 0. The playlist's state name and
            // current index are stored too, and commit writes them at once.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the local playlist, then from the service, then defaults to
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.
                    SEQUENTIAL;
            }
        }
        return mode;
    }

    private void showRefreshSpinner() {
        // Without the menu item yet, only the flag is set and onCreateOptionsMenu shows the
        // spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // The deferred flag is always cleared so a later menu creation does not bring back a stale
        // spinner.
        startProgressWhenReady = false;
    }


    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound, the uri is non-empty and a file exists at the
        // service's path for it.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }


    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        Radio86178 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheModified;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkAvailable = CacheSettings.isCacheEnabled();
                boolean mobileAvailable = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(
                                activity.audioService.getPlaylist());
                    AudioItem playingItem = currentPlaylist ?
                                activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    cacheModified = false;
                    for (int trackIndex = 0; trackIndex < trackCount &&
                            !isCancelled(); trackIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean track = trackItem.isSameAs(playingItem);
                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // Drop cached flag when the cached file is gone.
                                if (cacheItem.cached && !(networkAvailable &&
                                        activity.isCachedFileAvailable(trackUri))) {
                                    activity.cacheService.setCached(trackUri, false);
                                    cacheModified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (mobileAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isLive()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylist || !track)) {
                                    activity.cacheService.setStatus(trackUri,
                                            CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                            if (currentPlaylist && track) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri,
                                            CacheItem.CacheState.STREAMING);
                                        cacheModified = true;
                                    } else {
                                        activity.cacheService.setStatus(trackUri,
                                            CacheItem.CacheState.PLAYING);
                                        cacheModified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUri,
                                        CacheItem.CacheState.PAUSED);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // AudioService not available.
                    // Just flush any files that went missing from the cache.
                    int trackCount = activity.playlist.size();
                    cacheModified = false;
                    for (int trackIndex = 0; trackIndex < trackCount &&
                            !isCancelled(); trackIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (activity.cacheService.contains(trackUri)
                                    && activity.cacheService.getItem(trackUri).cached
                                    && !(networkAvailable &&
                                        activity.isCachedFileAvailable(trackUri))) {
                                activity.cacheService.setCached(
                                        trackUri, false);
                                cacheModified = true;
                            }
                        }
                    }
                }
            } else {
                cacheModified = false;
            }
            return new Boolean(cacheModified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    private boolean isHtmlChanged(String html) {
        // False for a null uri and for the uri that last failed; true for anything else.
        boolean changed = html != null && !html.equals(lastBadHtml);
        return changed;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {

        // Sets the mode on both the local and the service playlist, stores it as PLAYLIST_MODE in
        // the shared AudioActivity preferences, and shows the toast only when non-empty; menu
        // selections pass null for no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Sets the mode on the service and the local playlist and stores it as REPEAT_MODE in the
        // same preferences file; the toast follows the same rule as for shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }


    /**
     * Build a user-friendly string for displaying what is playing, or sharing
     * with others.
     * 
     * @param trackItem item being played
     * @return text describing the track
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        // Example: title "Song", artist "A", no album, year "1999" and a uri give "Song (A,
        // 1999)", a space, then the uri. With no title the uri alone is used. The result always
        // goes through the listening_to format, so even a null item yields that string's text.
        String nowPlaying = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                boolean showArtist =
                    trackItem.artist != null && trackItem.artist.length() > 0;
                boolean showAlbum =
                    trackItem.album != null && trackItem.album.length() > 0;
                boolean showYear =
                    trackItem.year != null && trackItem.year.length() > 0;
                // The parentheses list only the non-empty details, joined by a comma and a space.
                if (showArtist || showAlbum || showYear) {
                    nowPlaying += title + " (";
                    if (showArtist) {
                        nowPlaying += trackItem.artist;
                        if (showAlbum) {
                            nowPlaying += ", " + trackItem.album;
                        }
                        if (showYear) {
                            nowPlaying += ", " + trackItem.year;
                        }
                    } else if (showAlbum) {
                        nowPlaying += trackItem.album;
                        if (showYear) {
                            nowPlaying += ", " + trackItem.year;
                        }
                    } else if (showYear) {
                        nowPlaying += trackItem.year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (trackItem.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += trackItem.uri;
                }
            } else {
                title = trackItem.uri;
                if (title != null && title.length() > 0) {
                    nowPlaying = trackItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }
}
