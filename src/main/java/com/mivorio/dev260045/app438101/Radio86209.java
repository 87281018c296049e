/*
 * Shows a list of radio stream tracks with play, pause and stop controls and a context menu per
 * row, and drives playback through a bound AudioService and caching through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Radio86209_PlaylistManager, which hands the result back
 * through a static holder and a broadcast that PlaylistManagerReceiver turns into a new adapter
 * state and a service sync. onStart binds both services and registers the receivers, and onStop
 * saves the playlist and undoes each of those steps. Playback broadcasts change the UI only while
 * the service is playing a playlist that isSamePlaylist matches with this activity's playlist.
 * Setting a track as ringtone, notification or alarm goes through a write-settings screen and a
 * storage permission request, and the pending choice is carried in fields between those steps.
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
 * The adapter calls back into this activity for row clicks (onTrackClick) and for building each
 * row's context menu (onCreateTrackMenu), so the adapter is constructed with this activity passed
 * as both listeners.
 */
public class Radio86209 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener
{
    /**
     * Row layout handed to AudioListAdapter when refreshPlaylistView creates the adapter for the
     * first time.
     */
    private static final int AUDIO_LIST_ROW_LAYOUT = R.layout.audio_list_row_radio86209;

    /**
     * -1 marks "not yet set"; onCreate replaces it with AppUtils.getAppId, and the value is later
     * passed to AppUtils.getAppName to build the fallback share text.
     */
    int colorTheme = -1;

    /**
     * Used as the playlist id of the empty playlist that requestPlaylistExpand hands to the
     * manager; onCreate writes the same literal for the playlist it builds directly, so both paths
     * give the same id.
     */
    private static final String PLAYLIST_FOLDER = "Radio86209/radio_playlist_438101_260045_86209";
    /**
     * Same file name is sent with the LOAD, EXPAND and SAVE intents, so the manager reads and
     * writes one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio86209_playlist.json";

    private static boolean isFirstRun = true;

    /**
     * SharedPreferences file for the shuffle and repeat modes written by setPlaylistMode and
     * setRepeatMode; the list scroll position goes to getPreferences storage instead, which is a
     * separate file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev260045.app438101.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Ids passed to showDialog, and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These values serve as permission request codes for ActivityCompat.requestPermissions and are
     * matched again in onRequestPermissionsResult, where each maps to one RingtoneManager type.
     */
    private static final int PENDING_RINGTONE = 1;
    private static final int PENDING_NOTIFICATION = 2;
    private static final int PENDING_ALARM = 3;

    /**
     * Context menu group ids; the item id of each menu entry is the playlist index of the row, so
     * onContextItemSelected switches on the group and uses the item id as the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_ENQUEUE_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_STATUS_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a background cache pass doesn't outlive the stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Text shown in the track-info dialog; fillTrackInfo writes these, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation so a reopened dialog shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog; captured in onSaveInstanceState, reapplied by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever new info is filled.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be open; the OK button and cancel clear it, and when
     * it is restored as true onCreate forces a fresh playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Holds the running lookup so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; it is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read by onPrepareDialog to start the matching task, and parcelled into saved state so the
     * lookup restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose info lookup failed, so isNotLastBadHtml can skip asking it
     * again; being volatile, a write from a task callback is seen by other threads at once.
     */
    volatile String lastBadHtml;

    /**
     * When true the playlist comes from the manager, is saved in onStop and is reloaded or
     * re-expanded in onRestart; when false it is built straight from resource arrays.
     */
    private boolean playlistIsExpandable;  // populated in onCreate
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set while the framework is retaining a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Refresh action from the options menu; null until the menu is created or when the menu omits
     * refresh, in which case showRefreshProgress can only defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean progressStartPending;
    private boolean needRefreshAction; // if the refresh action should be available in onCreateOptionsMenu
    private PlaylistHolder progressTicker;
    /**
     * Refreshes the seek bar and elapsed time from the service once, then posts itself again after
     * 1000 ms while the service is playing, so the loop ends by itself on pause or stop;
     * updatePlaybackUi starts it and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int countUp = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, so the time
                    // label shows "0:00".
                    if (countUp != -1) {
                        seekBar.setProgress(countUp);
                        setTimeText(TimeFormatter.format(countUp));
                    } else {
                        seekBar.setProgress(countUp);
                        setTimeText("0:00");
                    }

                    // Reposting only while playing is what stops the ticker; without this check it
                    // would keep running after playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated, and the loop is posted on
                    // that label instead.
                    int countUp = audioService.getCurrentPosition();
                    if (countUp != -1) {
                        setTimeText(TimeFormatter.format(countUp));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Last text given to setTitleText; saved across recreation and compared with the no_track
     * string by the playback receiver to decide whether to blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no pending request; otherwise these hold the PENDING_ type and the playlist index
     * across the write-settings screen and the storage-permission dialog so the choice can be
     * resumed afterwards.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;
    /**
     * Set from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Filled from the swatch in onToolbarSwatchReady and used as the control strip background.
     */
    private int toolbarColor;  // in onToolbarSwatchReady
    /**
     * Default tint for the controls until applyThemeColors derives one from the toolbar theme or
     * an accent color.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarSwatch = 0xdfffffff;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * serviceBinding stays true from the bind call until onStop resets it, which keeps onStart
     * from binding a second time while a connection is pending; serviceBound tracks an established
     * connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Connection for AudioService: on connect it reconciles the activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the following code checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service was left paused on this same playlist, the time label starts
            // blinking at once to show the paused state.
            if (audioService != null && isServicePlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            // Three cases: the service has no or an empty playlist, so it gets this one; it holds
            // the same playlist, so this activity adopts the service's instance; or it plays
            // another playlist, which is then left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist, so hand it the one this activity has loaded.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's own instance keeps its current index and state, and
                    // the adapter is pointed at it so the list marks the track the service is on.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.updatePlaylist(servicePlaylist);
                    }
                }
                // Starts the first track once after connecting when a refresh was requested.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioCacheService; on connect it asks the service to use this activity's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file name is specific to this activity's playlist.
            audioCacheService.requestCache("Radio86209_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            progressTicker = null;
        }
    };

    /**
     * Asks the playlist manager to load the stored playlist if it is younger than maxAge
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter triggers requestPlaylistExpand.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.action.LOAD", null, this,
                Radio86209_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * With accentColor -1 the tint is the foreground color of the toolbar theme; otherwise the
     * accent is used as given. toolbarSwatch gets a contrast color for that tint, and each control
     * is looked up and null-checked because the control strip may not be present.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = accentColor;
        }

        // Without a toolbar theme attribute the swatch simply equals the tint.
        toolbarSwatch = themeColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarSwatch = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the control strip background unchanged, while the tint is reapplied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlStrip = (LinearLayout) findViewById(R.id.music_controls);
            if (controlStrip != null) {
                controlStrip.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, the
     * recycler is set up before any playlist is shown, and saved state is restored before deciding
     * whether to load, expand or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio86209_activity_title);

        // Replaces the stub with the radio controls layout; an inflated id of -1 lets the inflated
        // layout keep its own root id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and listeners are attached only
        // when the view exists.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows don't change the list's size, so the recycler skips re-measuring itself on content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled once per instance; -1 is the unset marker.
        if (colorTheme == -1) {
            colorTheme = AppUtils.getAppId(this);
        }

        boolean autostartPlayer = false;
        // Restores what onSaveInstanceState wrote; the keys, including "LastBad7Html", must match
        // that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info lookup or open info dialog from before recreation makes the later load use
            // max age 0, forcing a fresh playlist.
            if (pendingTrackItem != null || showingTrackInfo) {
                autostartPlayer = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // If a spinner was pending when the activity was recreated, onCreateOptionsMenu shows
            // it once the menu exists.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;
        // If the manager is idle, decide here how to get the playlist; if it is already loading or
        // expanding, its broadcast will deliver the playlist instead.
        if (! Radio86209_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the playlist needs the manager is decided from the track types and files
            // resource arrays.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86209_track_types, R.array.Radio86209_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // For example, a fresh start with no dialog state passes 86400000 ms, so a stored
                // playlist up to 24 hours old is reused; a restored info dialog or lookup passes
                // 0.
                loadPlaylist(!showingTrackInfo && !autostartPlayer ? 86400000L : 0L);  // 0 = always force refresh
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays and shown at once, without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio86209/radio_playlist_438101_260045_86209";

                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio86209_track_files,
                        R.array.Radio86209_track_titles, R.array.Radio86209_track_descriptions,
                        R.array.Radio86209_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // During onCreate both the playlist and audioService are still null, so
                // getPlaylistMode returns SEQUENTIAL here.
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.className = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            // It's already loading or expanding; wait for the playlist manager's broadcast.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored playlistIsExpandable and
                // needRefreshAction values are kept.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86209_track_types,
                        R.array.Radio86209_track_files);
            }

            // Shows the refresh spinner (or marks it pending) while the manager is expanding.
            if (Radio86209_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys in this activity adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // rotation keeps its initial -1 when no default display is available.
            rotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyThemeColors(-1);
    }

    private int rotation = -1;
    /**
     * Created on the thread that builds the activity, so posts from task callbacks run the dialog
     * changes on that thread.
     */
    final Handler handler = new Handler();

    /**
     * Builds the two dialogs of this activity; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        Context context;

        switch (id) {
            case DIALOG_TRACK_INFO:
                context = this;
                builder = new AlertDialog.Builder(context);

                LayoutInflater inflater = LayoutInflater.from(context);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK and on cancel keeps saved state from
                                // reopening a dialog the user has closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog shown while a track's info is fetched;
                // onPrepareDialog starts the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If the track information task is still running, cancel it.
                        if (trackInfoTask != null) {
                            // Clearing pendingTrackItem as well keeps a later recreation from
                            // restarting the cancelled lookup, and removing the dialog makes the
                            // next show build it anew.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs before each display of a managed dialog: for the info dialog it fills the sections, and
     * for the progress dialog it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only when the dialog is flagged as showing and its view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title placeholder.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when the value
                // is non-empty and hidden together otherwise; fillTrackInfo sets artist, album and
                // year to empty strings, so with values it produced these three sections are
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is applied in a posted runnable so it runs after the
                        // dialog has been laid out; scrolling earlier would have no content height
                        // to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams get their info from ShoutcastInfoTask; other items get it from the
            // asset or remote file through a TrackInfoTask.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A uri that failed last time skips the network lookup and goes straight to an
                    // info dialog with empty metadata.
                    if (isNotLastBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastInfoTask.ShoutcastInfoListener listener = new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onTrackInfoError(String url) {
                                // Remembering the failing url makes the next request for the same
                                // stream skip the lookup.
                                lastBadHtml = url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // TrackInfoReadyListener receives the lookup result for this item.
                    TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // for example folder "music" and uri "a.mp3" give "music/a.mp3", while
                            // a null or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // The asset is opened here on the calling thread and its descriptor is
                            // handed to the task; an IOException from openFd lands in the catch
                            // below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                // When the asset cannot be opened, the info dialog is still shown
                                // with item data only; the change is posted so it runs after the
                                // current dialog preparation returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Called from the lookup callbacks; it clears the task and pending item at once, then posts
     * the swap from progress dialog to info dialog so the dialog work happens on the handler's
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With metadata, the title gets the current song appended after a blank line and a five-line
     * status block is built; for example title "Station" and song "Song" give "Station", two line
     * separators, then "Song". Without metadata only the item title is used and the status text is
     * empty.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are reset for every item, and the description always comes from
        // the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null uri that differs from the last failing one, so a null uri never
     * starts a live lookup.
     */
    private boolean isNotLastBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds "title (album, artist, year) uri" from the item, leaving out empty parts, and wraps
     * it in the listening_to string; for example title "Jazz", no album, artist "Ann", year "1999"
     * and uri "u" give "Jazz (Ann, 1999) u". With no title the uri alone is used, and with neither
     * the wrapped text is empty.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            // Track title plus album, artist and year, if available.
            nowPlayingText = audioItem.title;

            String album = audioItem.album;
            String shoutcastAlbum = audioItem.artist;
            String art = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasShoutcastAlbum = shoutcastAlbum != null && shoutcastAlbum.length() > 0;
            boolean hasArt = art != null && art.length() > 0;

            // Parentheses are added only when at least one of the three extra fields is present,
            // and the comma placement depends on which ones are.
            if (hasAlbum || hasShoutcastAlbum || hasArt) {
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasShoutcastAlbum) {
                        nowPlayingText += ", " + shoutcastAlbum;
                    }
                    if (hasArt) {
                        nowPlayingText += ", " + art;
                    }
                } else if (hasShoutcastAlbum) {
                    nowPlayingText += shoutcastAlbum;
                    if (hasArt) {
                        nowPlayingText += ", " + art;
                    }
                } else if (hasArt) {
                    nowPlayingText += art;
                }
                nowPlayingText += ")";
            }
            // The uri follows the title after a single space.
            if (audioItem.hasUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlayingText = audioItem.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Hands the manager an empty playlist carrying only the id and modes, then sends EXPAND with
     * the resource array ids so the manager fills it and saves it; the static setPlaylist must
     * come before startService so the manager finds the playlist when it handles the intent.
     */
    private void requestPlaylistExpand()
    {
        Intent expandIntent = new Intent("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86209_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Playlist playlistToExpand = expander.build();

        Radio86209_PlaylistManager.setPlaylist(playlistToExpand);

        expandIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86209_track_files);
        expandIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86209_track_titles);
        expandIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86209_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86209_track_types);
        expandIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, so the next start can load instead of
        // expanding again.
        expandIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner is hidden again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row index saved by saveListState.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, AUDIO_LIST_ROW_LAYOUT);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(playlist);
                }
            }
            SharedPreferences preferenceStorage = getPreferences(Context.MODE_PRIVATE);
            final String LIST_INDEX = "listIndex";

            if (preferenceStorage != null) {
                // Defaults to row 0 when no index was saved.
                int listIndex = preferenceStorage.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Starts track 0 when a refresh was requested and the service is stopped, or paused on
            // a different playlist; because && binds tighter, a service paused on this playlist is
            // not restarted.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean servicePlaysThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! servicePlaysThisList) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Precedence: the activity's playlist mode, then the service's mode, then SEQUENTIAL; the
     * local variable starts as null, so the first check always passes.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's state name
     * and current index; commit writes synchronously, so the values are on disk before the
     * activity goes on.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != RecyclerView.NO_POSITION) ? listIndex : 0;
            SharedPreferences preferenceStorage = getPreferences(Context.MODE_PRIVATE);

            if (preferenceStorage != null) {
                SharedPreferences.Editor editor = preferenceStorage.edit();
                if (editor != null) {
                    final String LIST_INDEX = "listIndex";
                    final String CURRENT_TRACK = "currentTrack";
                    final String PLAYER_STATE = "playerState";
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Guard used by the receiver and the UI code so service events about another playlist don't
     * touch this screen.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign playlist before calling, so playlist and newPlaylist are the same object
        // here. If the service holds an equal playlist, only the state is copied; if it holds a
        // playlist of another identity, nothing is handed over. Otherwise the service's current
        // item is looked up in the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item being
                    // played; else the item is searched by identity, then by uri, with -1 when
                    // nothing matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps the new playlist's state in step with the
                // service before the service takes it.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the indexes were remapped; the service
            // then plays from the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * These flags gate both adding each context menu entry and acting on it; with these values
     * only the share and track-info entries appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareOnActionBar = false;

    /**
     * Each run flips the time label between visible and invisible; BlinkTimer repeats it while
     * paused. With timeBlinkVisible starting false, the first tick hides the label.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    };
    /**
     * blinkRunnable is declared above, so it is already set when this field initializer runs.
     */
    private BlinkTimer blinkTask = new BlinkTimer(blinkRunnable);
    private boolean timeBlinkVisible = false;

    private void startTimeBlink()
    {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Resets the label to visible so a stop in the middle of a blink doesn't leave the time
     * hidden; with no time label the timer is left running.
     */
    private void stopTimeBlink()
    {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // implements AudioListAdapter.TrackMenuListener
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex)
    {
        // Ignores invalid indexes; the menu item id carries the row index so onContextItemSelected
        // knows which track was chosen.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a phone ringtone is offered only on devices that report telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands this activity's playlist to the service before sending the play intent, so
     * pressing play switches the service over to this list; pause and stop just send their
     * actions.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent mediaBroadcastIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass() );
                int playIndex = 0;
                if (playlist != null) {
                    // Play starts from the playlist's current index, or 0 when there is no
                    // playlist.
                    playIndex = playlist.getCurrentIndex();
                }
                mediaBroadcastIntent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", playIndex);
                mediaBroadcastIntent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                startService(mediaBroadcastIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass() );
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass() );
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next are sent to the service;
            // otherwise only the activity's playlist marker moves and the list is redrawn.
            if (isServicePlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                startService(prevIntent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist it
            // starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the track current, fetches it through the adapter, gives the service this playlist and
     * sends a play intent with the index; nothing is sent when there is no adapter, no item or no
     * service.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackNumber);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent mediaBroadcastIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass() );
            mediaBroadcastIntent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", trackNumber);
            startService(mediaBroadcastIntent);

            // Dropping the cached title view makes updatePlaybackUi call setTitleText again, which
            // looks the view up afresh.
            trackTitleView = null;

            // Binding with the play intent lets the connection callback refresh the UI; when
            // already bound the UI is refreshed directly.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(mediaBroadcastIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // implements AudioListAdapter.TrackClickListener
    @Override
    public final void onTrackClick(int trackNumber) {
        // Negative row positions from the adapter are ignored.
        if (trackNumber >= 0) {
            playTrack(trackNumber);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean isConsumed = false;

        int itemID = item.getItemId();

        // An item id of -1 carries no row index, so the base class handles the selection.
        if (itemID != -1) {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // Ringtone, notification and alarm entries first need write-settings
                        // access, then the storage permission; each group counts as handled even
                        // when its action is not allowed.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PENDING_RINGTONE, itemID);
                        } else {
                            requestWriteSettingsPermission(PENDING_RINGTONE, itemID);
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PENDING_NOTIFICATION, itemID);
                        } else {
                            requestWriteSettingsPermission(PENDING_NOTIFICATION, itemID);
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PENDING_ALARM, itemID);
                        } else {
                            requestWriteSettingsPermission(PENDING_ALARM, itemID);
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemID);
                            if (item2 != null) {

                                // The share text is built the same way as for the options-menu
                                // share; an empty text falls back to the app name.
                                String nowPlayingText = getNowPlayingText(item2);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, colorTheme));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem musicItem = playlist.getItem(itemID);
                        if (musicItem != null) {
                            musicItem.source.isLive();

                            // Setting the pending item before showDialog is required, since
                            // onPrepareDialog reads it to start the lookup.
                            pendingTrackItem = musicItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_CACHE_PLAY:
                    if (playlist != null) {
                        AudioItem gotItem = playlist.getItem(itemID);
                        // Live streams and non-cacheable items are skipped; a bound cache service
                        // downloads directly, otherwise a DOWNLOAD intent starts it, with autoplay
                        // true here and false for the plain download below.
                        if (gotItem != null && gotItem.isCacheable() && ! gotItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(gotItem.uri, false, true);
                            } else {
                                Intent playIntent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", gotItem.uri);
                                playIntent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
                                startService(playIntent);
                            }
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem gotItem = playlist.getItem(itemID);
                        if (gotItem != null && gotItem.isCacheable() && ! gotItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(gotItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", gotItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_CACHE_CANCEL:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem gotItem = playlist.getItem(itemID);
                        if (gotItem != null) {
                            audioCacheService.cancelDownload(gotItem.uri);
                        }
                    }
                    isConsumed = true;
                    break;

                case CONTEXT_MENU_PLAY_TRACK:
                    playTrack(itemID);
                    isConsumed = true;
                    break;
                // Enqueue behaves like play and starts the track at once.
                case CONTEXT_MENU_ENQUEUE_TRACK:
                    playTrack(itemID);
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_PAUSE_TRACK:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null) {
                        boolean servicePlaysThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (servicePlaysThisList && playlist.isCurrentIndex(itemID)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaysThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (servicePlaysThisList && playlist.isCurrentIndex(itemID)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    isConsumed = true;
                    break;
                case CONTEXT_MENU_STATUS_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaysThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // On the current track of this playlist the player is released and its
                        // cache progress reset to 0; on any other row only the progress is reset,
                        // and the list is redrawn in both cases.
                        boolean hasAudioFile = servicePlaysThisList && playlist.isCurrentIndex(itemID);
                        if (hasAudioFile) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(itemID), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(itemID), 0);
                            hasAudioFile = true;
                        }

                        if (hasAudioFile) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    isConsumed = true;
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it isn't bound.
                case CONTEXT_MENU_DELETE_CACHED_TRACK:
                    if (playlist != null) {
                        AudioItem gotItem = playlist.getItem(itemID);
                        if (gotItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(gotItem.uri);
                            } else {
                                Intent deleteCacheItemIntent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteCacheItemIntent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", gotItem.uri);
                                startService(deleteCacheItemIntent);
                            }
                        }
                    }
                    isConsumed = true;
                    break;
            }
        }

        // Unhandled groups and the -1 case fall through to the base class.
        if (! isConsumed) {
            isConsumed = super.onContextItemSelected(item);
        }

        return isConsumed;
    }

    /**
     * Before Android M apps could write system settings without a runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettingOkay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingOkay = Settings.System.canWrite(this);
        }
        return writeSettingOkay;
    }

    /**
     * Stores the pending type and index, then asks for confirmation; OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult matches,
     * and cancel or the negative button clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int resultCode) {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must match the application id, or the settings
                        // screen opens for another app.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the device
     * cannot take calls.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The request code is the PENDING_ type, and the stored pendingResultCode supplies the
     * playlist index; with an empty result array, as on cancel, nothing is set. The pending values
     * are cleared in every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case PENDING_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PENDING_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PENDING_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * The pending values are stored first because the permission result callback reads
     * pendingResultCode; with the storage permission already held the ringtone is set at once and
     * the pending state cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int resultCode) {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system will ask the user whether or not to grant the permission
                                ActivityCompat.requestPermissions(Radio86209.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PENDING_RINGTONE:
                    setAsRingtone(resultCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PENDING_NOTIFICATION:
                    setAsRingtone(resultCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PENDING_ALARM:
                    setAsRingtone(resultCode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * The same click listener is used for both buttons, so it tells them apart by the which
     * argument; dismissing the dialog calls cancelAction instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesAction, DialogInterface.OnCancelListener cancelAction)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, yesAction);
        builder.setNegativeButton(android.R.string.cancel, yesAction);
        builder.setOnCancelListener(cancelAction);
        builder.create().show();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony is present for the ringtone type, then hands the
     * item, folder and type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsRingtone(int itemID, int ringtoneType)
    {
        boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (external) {
            if (playlist != null) {
                AudioItem item2 = null;
                if (playlist.isValidIndex(itemID)) {
                    item2 = playlist.getItem(itemID);
                }
                if (item2 != null) {

                    if (item2.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {

                        // Notification and alarm sounds are allowed without telephony; only the
                        // phone ringtone requires it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item2);
                            setRingtoneIntent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(setRingtoneIntent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code 50 is the write-settings screen; if access is now granted the flow continues to
     * the storage permission with the stored values, otherwise the pending request is dropped.
     * Super still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingResultCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share stays in the menu only when shareOnActionBar is set, and refresh only when the
     * playlist is expandable; a spinner requested before the menu existed is shown now that
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items return false so the base class also sees them; repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String shareText = "";
                    // An active service supplies its current title and uri; otherwise the
                    // playlist's current item is described; with neither, the text names the app.
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getCurrentTitle();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                    String sendText = shareText.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, colorTheme)) : shareText;
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                    startActivity(sendIntent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list scrolls back
                // to it.
                saveListState();
                requestPlaylistExpand();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on pause stores the list position before the activity may be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is taken from its scroll
     * view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View vg = trackInfoView.findViewById(R.id.scrollview);
            if (vg != null) {
                trackInfoScrollY = vg.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, and registers the
     * three receivers, each only if not already done; onStop releases all of them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerSource = PodcastPreferences.getDefaultPlayMode(this);

        // On a restart the audioService reference from the earlier connection is still set, so
        // updatePlaybackUi at the end can draw at once; on the first start it is null and that
        // call does nothing.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent mediaBroadcastIntent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this,
                    AudioService.class);
            mediaBroadcastIntent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
            bindService(mediaBroadcastIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are set to null in onStop, so each start registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter screenActionFilter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            screenActionFilter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            screenActionFilter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            screenActionFilter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            screenActionFilter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
            screenActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, screenActionFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on restart: an expanded one is expanded again and a
     * saved one is reloaded if younger than 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus loadStatus = Radio86209_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * task, unbinds, unregisters and stops the ticker.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (! Radio86209_PlaylistManager.isSavingOrExpanding(this)) {
                save();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        // Callbacks are removed before seekBar is cleared, since progressRunnable may be posted on
        // either view.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        seekBar = null;

        // Hiding the spinner also clears progressStartPending.
        hideRefreshProgress();
    }

    /**
     * Cancels an info lookup so its callback doesn't post dialogs for a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this hook to set the layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playback broadcasts from AudioService; every action is ignored while the
     * service plays a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            String titleText = audioService.getCurrentTitle();
                            setTitleText(titleText);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // On stop the seek bar is looked up again if needed and reset, and the title
                    // is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }

            } else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and the title isn't already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);

            } else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED starts
     * an expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is swapped, so it compares the service's playlist
                // with the old one.
                boolean replaceContent = (null != audioService) && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Taken before the swap so the shuffle mode of the previous playlist or the
                // service carries over to the new one.
                Playlist.ShuffleMode shuffleMode = Radio86209.this.getPlaylistMode();

                // The manager passes the playlist through a static holder; a null result leaves
                // the current playlist in place.
                Playlist savedPlaylist = Radio86209_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    Radio86209.this.playlist = savedPlaylist;
                    Radio86209.this.playlist.repeatMode = repeatMode;
                    Radio86209.this.playlist.shuffleMode = shuffleMode;

                    Radio86209.this.syncServicePlaylist(Radio86209.this.playlist);

                    Radio86209.this.refreshPlaylistView();
                    // The freshly loaded playlist is saved again through the manager.
                    save();

                    // When the service had no playlist or played the old one, it takes the new
                    // object.
                    if (replaceContent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the time label starts blinking.
                    if (audioService != null && isServicePlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as for a loaded playlist but without saving here, since the expand
                // intent already asked the manager to save.
                boolean replaceContent = (null != audioService) && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio86209.this.getPlaylistMode();

                Playlist savedPlaylist = Radio86209_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    Radio86209.this.playlist = savedPlaylist;
                    Radio86209.this.playlist.repeatMode = repeatMode;
                    Radio86209.this.playlist.shuffleMode = shuffleMode;

                    Radio86209.this.syncServicePlaylist(Radio86209.this.playlist);

                    Radio86209.this.refreshPlaylistView();
                    if (replaceContent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (message != null) {

                    // The STATUS extra must be the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, and caches the view
     * after the first lookup.
     */
    private void setTitleText (String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Caches the time label after the first lookup; the progress and blink code rely on this
     * field.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when playing is reported and
     * the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Only show the pause button when the service is playing this activity's playlist.
        isPlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, since they may be
     * different objects, and stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMsg)
    {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service is told directly, the activity's playlist is updated, and the mode name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null) {
            // Tell the AudioService to use new repeat mode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With no refresh item yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            // The options menu isn't ready yet; start the progress once it is.
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a later menu creation won't show a stale spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Acts only while the service plays this playlist: it sets the title if the view isn't cached
     * yet, shows the position or "0:00", restarts the ticker while playing, and sets the buttons.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getCurrentTitle());
                }

                int countUp = audioService.getCurrentPosition();
                if (countUp != -1) {
                    setTimeText(TimeFormatter.format(countUp));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single progressRunnable chain; posting without
                    // removing would stack two one-second loops.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager's static holder before the SAVE intent so the
     * manager saves this playlist.
     */
    private void save()
    {
        Intent saveIntent = new Intent("com.mivorio.dev260045.app438101.Radio86209.PlaylistManager.action.SAVE", null,
                this, Radio86209_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio86209_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reconciles cache entries with files on disk and with the player state in the background;
     * doInBackground returns whether anything changed, and onPostExecute redraws the list only in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio86209 activity;

        CacheSyncTask(Radio86209 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentProgram = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is used, so no row
                    // counts as playing.
                    AudioItem audioItem = isCurrentProgram ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int segmentCount = activity.playlist.size();
                    for (int segmentIndex = 0; segmentIndex < segmentCount && !isCancelled(); ++segmentIndex) {
                        AudioItem item = activity.playlist.getItem(segmentIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisSegment = item.isSameAs(audioItem);
                            boolean needsPurge = false;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry is reset when caching is off, the uri is empty,
                                // or its file no longer exists on disk.
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone (or caching is off) is no longer cached.
                                    if (!keepCached || activity.audioCacheService == null || uri == null || uri.length() <= 0
                                            || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                        needsPurge = true;
                                    }

                                    if (needsPurge) {
                                        activity.audioCacheService.setCached(uri, false);
                                        needsRefresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for cacheable, non-live
                                // items start downloading.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentProgram || !playingThisSegment)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused.
                            if (isCurrentProgram && playingThisSegment) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the stale cached flags are reset; no play state is
                    // changed.
                    int segmentCount = activity.playlist.size();
                    for (int segmentIndex = 0; segmentIndex < segmentCount && !isCancelled(); ++segmentIndex) {
                        AudioItem item = activity.playlist.getItem(segmentIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean needsPurge = false;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!keepCached || activity.audioCacheService == null || uri == null || uri.length() <= 0
                                            || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                        needsPurge = true;
                                    }

                                    if (needsPurge) {
                                        activity.audioCacheService.setCached(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed so the untyped AsyncTask can return it to onPostExecute.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;

            // A cancelled task or a pass with no changes leaves the list alone.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
