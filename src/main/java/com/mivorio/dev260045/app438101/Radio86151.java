/*
 * Runs a radio-station screen that lists a playlist's tracks, controls playback through a bound
 * AudioService and manages downloads through a bound AudioCacheService. The playlist is built in
 * one of two ways. It is built directly from resource arrays, or, when those arrays mark it as
 * expandable, Radio86151_PlaylistManager loads or expands it in the background and reports back
 * through broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers, so the shared fields (playlist, audioService, audioCacheService) are only live
 * between those calls. Track-info lookups go from the context menu to a progress dialog whose
 * preparation starts a background task, and that task fills the trackInfo fields shown by a second
 * dialog. Choosing a track as a ringtone, notification or alarm sound first passes through the
 * write-settings screen and the storage-permission prompt.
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
import android.os.Parcelable;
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
 * Acts as click listener for the on-screen player buttons and as the adapter's row-tap and
 * row-context-menu listener, so the RecyclerView rows report back into this activity rather than
 * owning any playback logic.
 */
public class Radio86151 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    private static boolean firstRun = true;

    /**
     * Context-menu entries carry the action in their group id and the list row index in their item
     * id, and onContextItemSelected switches on the group id. The values must stay distinct from
     * one another.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_POPUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_ENQUEUE = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_RESET = 18;
    private static final int MENU_GROUP_ID_DOWNLOAD = 11;
    private static final int MENU_GROUP_ID_ADD_TO_QUEUE = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_DELETE_FILE = 19;

    /**
     * Legacy managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing
     * DIALOG_GETTING_IT_LIVE is what starts the info fetch, and the fetch's result then opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_IT_LIVE = 3;

    /**
     * Used both as the runtime-permission request code and as pendingRequestCode.
     * ensureWritePermission and onRequestPermissionsResult map 1, 2 and 3 to the RingtoneManager
     * ringtone, notification and alarm types.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

    /**
     * Activity-result code for the system write-settings screen. It is kept apart from 1–3 so that
     * onActivityResult can tell this result from the permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 marks "not yet looked up". onCreate fills it from AppUtils.getAppId, and it is used for
     * the app name in the share fallback text.
     */
    int appNameResId = -1;

    /**
     * Together with pendingItemIndex, this carries the chosen sound action and list row across the
     * asynchronous settings screen and permission prompt. -1 means nothing is pending, and every
     * cancel, denial or completion path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private TextView titleView;
    private TextView timeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBinding is raised before bindService so that a second onStart cannot bind again
     * before onServiceConnected sets serviceBound. onStop lowers both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set only by cacheConnection's callbacks. onStart checks it to decide whether to bind the
     * cache service again.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private PlaylistHolder playlistHolder;
    /**
     * These flags gate which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them. Of these flags, only sharing starts enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShareTrack = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu entirely.
     */
    private boolean showShareAction = false;
    /**
     * The trackInfo fields hold exactly what DIALOG_TRACK_INFO displays. They are written by the
     * fetch callbacks, saved in onSaveInstanceState and restored in onCreate, so the dialog's
     * content survives the activity being recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Holds the URI of the last live stream whose info fetch failed, and isNewBadHtml compares
     * against it. It is volatile because it is written from a task callback as well as from the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched, or null when no fetch is pending. onSaveInstanceState
     * parcels it under "GettingTrackInfo" only when it is non-null.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Read and flipped by the blink runnable to alternate the time display between visible and
     * invisible on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created in a field initializer, so it posts to the thread that constructs the activity. Task
     * callbacks use it to make dialog and field changes on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The last text passed to setTrackTitle, whether or not a title view existed. It is saved and
     * restored so the title comes back after recreation, and it is compared with the no_track
     * string to decide whether to clear the title.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast instance.
     */
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * This default is kept until applyTint reads the toolbar theme. accentColor below starts with
     * the same value and is later replaced by a contrast colour.
     */
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    /**
     * True when the track types and files need Radio86151_PlaylistManager to build the playlist.
     * This chooses between the load, expand and save path and the synchronous build in onCreate,
     * and it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList call starts playback of item 0 and then
     * clears it. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean configChanging;

    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu finds it, or when refresh is
     * not needed, and showRefreshProgress can only swap in the spinner while this is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records a request for the refresh spinner made before the menu existed, so that
     * onCreateOptionsMenu can honour it. It is saved across recreation.
     */
    private boolean showProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable delegates
     * to it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Toggles the time display on and off while the player is not paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current value of blinkOn and then flips it: when blinkOn is false
        // the time becomes INVISIBLE and blinkOn becomes true, and the next tick makes it VISIBLE
        // again. The runnable does nothing until timeView has been looked up.
        @Override
        public final void run()
        {
            if (timeView != null)
            {
                if (blinkOn)
                {
                    timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Label reported to the base class for analytics events from this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of permitted parent activities, read from a string-array resource rather
        // than hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen in a fixed order. It inflates the control strip, wires the buttons, sets
     * up the list, restores saved dialog and menu state, then either asks the playlist manager for
     * the playlist or builds it directly. Volume, ads, rotation and tint are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio86151_activity_title);
        // Replaces the music_controls stub with the radio control layout. The value -1 is
        // View.NO_ID, so the inflated root keeps whatever id its own layout gives it. If inflation
        // returns nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View stubView = controlsStub.inflate();
            if (stubView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button lookups tolerate a missing view because the stub may not have inflated. Each
        // button found gets this activity as click listener, and onClick dispatches on the view
        // id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets the RecyclerView skip full
        // relayouts when the adapter's data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app id is looked up only once per instance, because the -1 sentinel is replaced on
        // the first pass.
        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppId(this);
        }

        boolean restoredTrackInfo = false;

        // Restores the state written by onSaveInstanceState. The key strings, including
        // "LastBad7Html", must match that method exactly or the values come back null, false or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch was still pending at save time. This makes the playlist
            // load below pass a zero age instead of one day.
            restoredTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the visible title, and also rewrites statusText to the same value.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is already loading or expanding, nothing is started here, because the
        // running job's broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Radio86151_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86151_track_types, R.array.Radio86151_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Asks the manager for the saved playlist with a maximum age of 24×60×60×1000 =
                // 86,400,000 ms (one day), or 0 when a track-info dialog was showing or being
                // fetched. How the manager treats that age is decided inside the manager.
                loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0 : 24L * 60L * 60L * 1000L);
            }
            else
            {
                // Non-expandable path: the playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with the same playlist id string that
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = "Radio86151/radio_playlist_438101_260045_86151";

                expander = expander.addTracks(this, R.array.Radio86151_track_files, R.array.Radio86151_track_titles, R.array.Radio86151_track_descriptions, R.array.Radio86151_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // On a fresh instance both playlist and audioService are still null here, so
                // getShuffleMode falls through to SEQUENTIAL.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();

                playlist = expander.build();

                // Creates the adapter for the new playlist and scrolls to the position saved in
                // preferences.
                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the flags are computed from the arrays.
            // After recreation, the values restored from the bundle above are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86151_track_types, R.array.Radio86151_track_files);
                refreshNeeded = playlistExpandable;
            }
            // refreshItem is always null during onCreate, so this only records
            // showProgressWhenReady for onCreateOptionsMenu to act on.
            if (Radio86151_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is the Context.WINDOW_SERVICE name. The rotation is read once and stored.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyTint to take the tint from the toolbar theme. onToolbarSwatchReady may
        // later call it again with a concrete colour.
        applyTint(-1);
    }

    /**
     * Sets tintColor, derives accentColor as a contrast colour against it, and recolours the play,
     * pause and stop icons and the title and time text. Because -1 is the theme sentinel, an
     * explicit opaque white (0xFFFFFFFF, which equals -1) also triggers the theme lookup.
     */
    private void applyTint(int tint)
    {
        // -1 means: take the tint from the toolbar theme, if there is one.
        if (tint == -1)
        {
            // A theme resource of 0 means the attribute is absent. In that case tintColor keeps
            // its previous value.
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else
        {
            tintColor = tint;
        }

        // accentColor falls back to the tint itself and is replaced only when a toolbar theme
        // exists to compute a contrast colour from.
        accentColor = tintColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeRes), tintColor);
        }

        ImageView tintView = (ImageView) findViewById(R.id.play);
        if (tintView != null)
        {
            // SRC_IN paints the tint over the icon's opaque pixels only, so the icon's shape is
            // kept and only its colour changes.
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.pause);
        if (tintView != null)
        {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(tintColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
        {
            trackTime.setTextColor(tintColor);
        }
        tintView = (ImageView) findViewById(R.id.stop);
        if (tintView != null)
        {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false leaves window colouring to the default behaviour rather than this
        // activity.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Called by the base class to supply this screen's layout. The views looked up in onCreate
        // come from audio_main together with the inflated control stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view. If the menu has not been
     * created yet, it sets showProgressWhenReady instead, and onCreateOptionsMenu calls this
     * method again once refreshItem exists.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        }
        else
        {
            showProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon by clearing the action view. The pending-spinner flag is
     * cleared even when there is no menu item, so a later menu creation will not show a stale
     * spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        showProgressWhenReady = false;
    }

    /**
     * The intent carries only the action and file name. The playlist object itself is handed to
     * the manager through the static setCurrentPlaylist, which must happen before the service is
     * started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.action.SAVE", null, this, Radio86151_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86151_playlist.json");

        Radio86151_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Results arrive as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The receiver falls
     * back to expandPlaylist on NOT_LOADED, so a missing or rejected file still produces a
     * playlist.
     */
    private void loadPlaylist(long ageMillis)
    {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.action.LOAD", null, this, Radio86151_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86151_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, expand, shuffle and repeat
     * modes and class name. It then passes the resource ids of the four track arrays and asks for
     * a save once expansion is done. The spinner shown at the end is hidden by the
     * PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86151_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Radio86151/radio_playlist_438101_260045_86151";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio86151_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86151_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86151_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86151_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86151_track_types);

        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86151_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Binds the player service unless it is bound or already binding, binds the cache service, and
     * registers the player, ringtone and playlist receivers. Each receiver is registered only when
     * its field is null, so they match the unregister calls in onStop. audioService survives
     * onStop, so after a restart updateNowPlaying can refresh at once, before the new connection
     * callback.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The receiver listens for state, now-playing text, position, track-change and error
            // broadcasts. The DEFAULT category is added so intents that carry that category still
            // pass the filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Listens for SetRingtoneService's success and error broadcasts that follow a
            // setAsSound request.
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Listens for every result the playlist manager can broadcast: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Refreshes the title, time and buttons only when the service holds this activity's playlist.
     * The title is fetched only when titleView is null, which is true after onStop or playItm has
     * cleared it and on first use. A position of -1 shows "0:00".
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isServicePlayingPlaylist())
        {
            if (audioService.isActive())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null)
                {
                    // The pending update is removed before a new one is posted, so repeated calls
                    // keep a single one-second position loop instead of stacking several.
                    timeView.removeCallbacks(positionUpdater);
                    timeView.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position, player state and current track in preferences every time the
        // screen leaves the foreground, so refreshList can scroll back to the same row.
        saveListState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being kept across a configuration change. onPause clears the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in order. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels any cache sync task, unbinds both services, and unregisters and
     * nulls the three receivers so onStart can register fresh ones. It then stops position updates
     * and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio86151_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView makes the next updateNowPlaying fetch the current title from the
        // service again, because that method only sets the title when the view reference is null.
        titleView = null;
        if (timeView != null)
        {
            timeView.removeCallbacks(positionUpdater);
        }
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A still-running info task is cancelled so its callback does not post dialog changes for
        // an activity that is going away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * For expandable playlists, the manager's last recorded status picks the reload. EXPANDED
     * triggers a fresh expansion, and SAVED loads the file with a one-day maximum age (86,400,000
     * ms). Any other status triggers neither call.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio86151_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state that onCreate restores. The track-info scroll offset is read live from the
     * dialog's ScrollView only while the dialog is showing; otherwise the key is omitted and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The "GettingTrackInfo" key is written only while a fetch is pending. Its absence after
        // recreation is what makes restoredTrackInfo false in onCreate.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A background colour of -1 means no colour, so the control strip's background is left alone.
     * The tint is passed on unchanged, which means a tint of -1 again selects the theme colour
     * inside applyTint.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int tint)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout hider = (LinearLayout) findViewById(R.id.music_controls);
            if (hider != null)
            {
                hider.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(tint);
    }

    /**
     * Each entry's item id is the row index and its group id is the action. The header uses the
     * item's title. Track info is offered only for non-null items, ringtone also needs a phone
     * radio, and the other entries depend on their flags.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_ID_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony())
            {
                menu.add(MENU_GROUP_ID_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification)
            {
                menu.add(MENU_GROUP_ID_POPUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm)
            {
                menu.add(MENU_GROUP_ID_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack)
            {
                menu.add(MENU_GROUP_ID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 or an unknown group leaves handled false, and then the base class gets the
     * selection. When a case below handles it, super is not consulted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        boolean handled = true;
        if (index != -1)
        {
            switch (menuItem.getGroupId())
            {
                // The share text is built from the item's title, tags and URI. If that text comes
                // back empty, the app-name message is used instead. A missing playlist or item
                // produces an error toast, and no share intent is started.
                case MENU_GROUP_ID_SHARE:
                {
                    Intent intent = null;
                    if (canShareTrack)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String shareTitle = buildNowPlayingText(audioItem);
                                if (shareTitle.length() == 0)
                                {
                                    shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Deletes the cached file directly through the bound service when it is available.
                // Otherwise it starts AudioCacheService with a DELETE intent carrying the item's
                // URI, so the deletion still happens while unbound.
                case MENU_GROUP_ID_DELETE_FILE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog. The actual fetch starts in
                // onPrepareDialog for DIALOG_GETTING_IT_LIVE.
                case MENU_GROUP_ID_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_IT_LIVE);
                        }
                    }
                    break;
                }
                // Writing system sound settings needs the write-settings grant first, and
                // canWriteSettings is always true below Android M. When the grant is missing, the
                // request goes through the settings screen and comes back through onActivityResult
                // into ensureWritePermission.
                case MENU_GROUP_ID_POPUP_NOTIFICATION:
                {
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_RINGTONE:
                {
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_ALARM_SOUND:
                {
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(REQUEST_WRITE_PERMISSION_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, index);
                        }
                    }
                    break;
                }
                // Play and enqueue both start playback of the chosen row immediately through
                // playItem.
                case MENU_GROUP_ID_PLAY:
                {
                    playItem(index);
                    break;
                }
                case MENU_GROUP_ID_ENQUEUE:
                {
                    playItem(index);
                    break;
                }
                // This acts only when the service holds this playlist and the row is playable. The
                // expression "!playlist.isPlayable(index) == false" is true exactly when
                // isPlayable(index) is true. Auto start is switched off before the pause intent
                // goes out.
                case MENU_GROUP_ID_PAUSE:
                {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && !playlist.isPlayable(index) == false)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_ID_STOP:
                {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && !playlist.isPlayable(index) == false)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // If the service is on this playlist and the row is playable, the service's player
                // is released and the row's saved cache progress is set to 0. Otherwise only the
                // progress is reset, which needs the bound cache service. The list is redrawn only
                // when something changed.
                case MENU_GROUP_ID_RESET:
                {
                    boolean changed = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && !playlist.isPlayable(index) == false)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            changed = true;
                            if (audioCacheService != null)
                            {
                                String url = playlist.uriAt(index);
                                audioCacheService.setProgress(url, 0);
                            }
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                String url = playlist.uriAt(index);
                                audioCacheService.setProgress(url, 0);
                                changed = true;
                            }
                        }
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Only cacheable, non-live items can be downloaded. The bound call's last argument
                // mirrors the AUTOPLAY extra of the fallback intent, which is true here and false
                // for ADD_TO_QUEUE below.
                case MENU_GROUP_ID_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_ADD_TO_QUEUE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service. Unlike download and delete, there is
                // no intent fallback, so while unbound the selection does nothing.
                case MENU_GROUP_ID_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                default:
                {
                    handled = false;
                    break;
                }
            }
        }
        else
        {
            handled = false;
        }

        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Dispatches on the clicked view's id. Play hands the playlist to the service and starts the
     * current index, or 0 when there is no playlist. Pause and stop send plain intents. Previous
     * and next go to the service when it holds this playlist, and otherwise only move the local
     * playlist's index and redraw the list. Nothing happens while audioService is null.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is not on this playlist, previous and next only move the
                // selection shown in the list; no audio starts.
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL, including a null mode, is switched to
                // SEQUENTIAL, so the button acts as a two-state toggle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or a null repeat mode counts as OFF. Each click then moves
                // one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It stores the mode name under PLAYLIST_MODE with a synchronous commit, and
     * shows a toast only for non-empty text. The options menu passes null, so changes made from
     * the menu are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msgText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msgText != null && msgText.length() > 0)
        {
            showToast(msgText);
        }
    }

    /**
     * Updates the service through its setter and the local playlist directly, then stores the mode
     * name under REPEAT_MODE in the same preferences file. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msgText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msgText != null && msgText.length() > 0)
        {
            showToast(msgText);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is either pinned to the toolbar with its icon or removed. The refresh item is
     * either captured into refreshItem, with any spinner request made before the menu existed
     * replayed, or removed. The base class's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (showProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text priority: when the service is active, "listening to" plus the service's title is
     * used, unless that title is empty or equal to no_track, and a space and the current item's
     * URI are appended when it has one. Otherwise the playlist's current item is used, and the app
     * name is the final fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share the current track, else the playlist's current item, else the app name
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The scroll position is saved first, so that refreshList returns the list to the same
            // row once the expanded playlist arrives.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // Always answers with the no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so after the mode changes the base class's
            // onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists, and otherwise fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        // The mode comes from the playlist, else the service, else defaults to SEQUENTIAL.
        if (mode == null)
        {
            // A non-null playlist wins even when its own shuffleMode is null, and in that case
            // null is returned.
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible and -1 comes back,
     * so refreshList can scroll to it later. When a playlist exists, it also saves the playlist's
     * state name and current index. The values go to the activity-private preferences with a
     * synchronous commit.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs before every showing of a managed dialog. For DIALOG_TRACK_INFO it fills five sections
     * (artist, album, year, stream info and description), each with a heading, a rule and a text
     * view that are shown only when that value is non-empty. For DIALOG_GETTING_IT_LIVE it starts
     * the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The view is filled only while showingTrackInfo is set. Once the dialog has been
            // closed by OK or cancel, a later prepare leaves the old contents in place.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or missing title still shows a placeholder rather than hiding the
                    // title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The restore is deferred with post, so the scroll runs after the new
                        // description text has been laid out and the ScrollView knows its content
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_IT_LIVE)
        {
            // Live items get stream metadata from ShoutcastInfoTask unless this URI was the last
            // one to fail, in which case empty info is shown at once without a network call. Other
            // items read file tags: assets from a file descriptor and everything else from the
            // URI. A null item goes to the error path below.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(
                            new ShoutcastInfoTask.ShoutcastInfoListener()
                            {
                                @Override
                                public void onTrackInfoLoaded(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                // Remembering the failed URI means the next info request for the
                                // same stream skips the fetch. The dialog still opens with empty
                                // stream info, together with an error toast.
                                @Override
                                public void onTrackInfoError(String url)
                                {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                    Toast.makeText(Radio86151.this, R.string.error_getting_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    // The error callback reuses onTrackInfoLoaded(null), so success and failure
                    // share one path. All field and dialog changes happen inside handler.post on
                    // the handler's thread.
                    TrackInfoTask.TrackInfoTaskListener taskCompleteListener =
                        new TrackInfoTask.TrackInfoTaskListener()
                        {
                            @Override
                            public void onTrackInfoError(String filePath)
                            {
                                onTrackInfoLoaded(null);
                            }

                            @Override
                            public void onTrackInfoLoaded(AudioTags result)
                            {
                                final AudioTags info = result;
                                // The task and item are cleared before posting, so a save that
                                // happens between now and the posted run no longer records a
                                // pending fetch.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_IT_LIVE);
                                            String cr = System.getProperty("line.separator");

                                            if (info != null)
                                            {
                                                if (info.getTitle() != null && info.getTitle().length() > 0)
                                                {
                                                    // For example, an item titled "Jazz Hour" whose tags
                                                    // give "Blue" becomes "Jazz Hour", two line
                                                    // separators, then "Blue".
                                                    trackInfoTitle = item.title + cr + cr + info.getTitle();
                                                }
                                                else
                                                {
                                                    trackInfoTitle = item.title;
                                                }
                                                trackInfoAlbum = info.getAlbum();
                                                trackInfoArtist = info.getArtist();
                                                trackInfoYear = info.getYear();
                                            }
                                            else
                                            {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                Toast.makeText(Radio86151.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                            }
                                            // Tag-based info has no stream section, so the stream
                                            // field is emptied. The description comes from the
                                            // playlist item, and scrolling restarts at the top.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(taskCompleteListener);
                        trackInfoTask = task;
                        try
                        {
                            String url = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path: folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3". A null or empty folder
                            // uses the URI as it is.
                            if (folderName != null && !"".equals(folderName))
                            {
                                url = folderName + "/" + url;
                            }

                            // openFd throws IOException when the asset cannot be found or opened
                            // as a descriptor. The catch block below shows the dialog with the
                            // item's own title and description instead.
                            task.execute(getAssets().openFd(url));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_IT_LIVE);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        Toast.makeText(Radio86151.this, R.string.no_local_asset_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskCompleteListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // No pending item, for example after recreation without a saved one. The progress
                // dialog is replaced by the info dialog showing whatever the trackInfo fields
                // still hold, together with an error toast.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_IT_LIVE);

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            lastBadHtml = "";
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            Toast.makeText(Radio86151.this, R.string.error_getting_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Records the pending action and row, then explains why the grant is needed. OK opens the
     * system write-settings screen for this package with REQUEST_WRITE_SETTINGS, and the answer
     * comes back through onActivityResult. Any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // User accepted
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },

            // OnCancel
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * The settings screen's result code does not say whether access was granted, so
     * canWriteSettings is checked again. On success the stored action resumes through
     * ensureWritePermission; otherwise the pending pair is cleared. Every request code is also
     * passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    ensureWritePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the action and row, then checks storage permission. If the permission is missing, the
     * user either sees an explanation first or is asked directly, and the grant arrives in
     * onRequestPermissionsResult. If it is already granted, the request code is mapped to a sound
     * type at once (1 ringtone, 2 notification, 3 alarm) and the pending pair is cleared.
     */
    private void ensureWritePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // User accepted
                                    ActivityCompat.requestPermissions(Radio86151.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },

                    // OnCancel
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Any request code other than the three sound codes sets nothing, but still clears the
            // pending pair below.
            switch (requestCode)
            {
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_PERMISSION_ALARM:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener. The negative button reports BUTTON_NEGATIVE, which
        // lands in the listener's default branch and clears the pending state, so cancel and back
        // behave the same.
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only the first grant result is checked. The row comes from pendingItemIndex, which was
     * stored before the prompt. Codes this screen did not issue go to super, and the pending pair
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_PERMISSION_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, and so is a
     * ringtone on a device without a phone radio. Otherwise SetRingtoneService receives the
     * parcelled item, the playlist folder and the sound type, and reports back to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the readable name used in the refusal toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException, so callers must pass only those.
     */
    private String typeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Below Android M no runtime grant exists for system settings, so access counts as granted and
     * the settings-screen step is skipped.
     */
    private boolean canWriteSettings()
    {
        boolean granted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        else
        {
            granted = true;
        }

        return granted;
    }

    /**
     * Negative indices are ignored. Any other tapped row starts playing at once.
     */
    @Override
    public void onTrackClick(int index)
    {
        if (index >= 0)
        {
            playItem(index);
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter that shows
     * the same playlist. When the item and the service both exist, it sends a play intent with the
     * explicit index and clears titleView so the next update refetches the title. If the service
     * is not bound, it binds using that same play intent. Nothing is sent while audioService is
     * null.
     */
    private void playItem(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Connection to the player service. It stores the service, refreshes the display and stops
     * blinking when the service is paused on this playlist. It then reconciles playlists: if the
     * service holds a non-empty copy of this playlist, the activity adopts the service's object,
     * and if the service holds none or an empty one, it receives the activity's playlist. A
     * different non-empty playlist on the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder)
        {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // After this assignment the activity and the service share one playlist
                        // object, so index and state changes made by the service show up directly
                        // in the list.
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.updatePlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A pending refresh is honoured only once both a playlist and a service exist, by
                // starting item 0 and clearing the flag.
                if (pendingRefresh)
                {
                    playItem(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. The audioService reference stays until onDestroy, so
            // other code can still reach the old object.
            serviceBound = false;
        }
    };

    private boolean isServicePlayingPlaylist()
    {
        // True when the service's playlist is this playlist according to isSamePlaylist. The
        // service does not have to be actively playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder ibinder)
        {
            // As soon as the cache service connects, it is asked to use this screen's own cache
            // file, "Radio86151_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Radio86151_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * A file counts as cached only if the cache service is bound, the URL is non-empty and the
     * file at the service's path for that URL actually exists on disk.
     */
    private boolean isFileCached(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
    }

    // Hands a reloaded playlist to the service, keeping the service's current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign playlist to the new list before calling, so equals compares the
        // service's list with the new one. A different playlist on the service returns early and
        // is left untouched. For the same playlist in another object, the service's current index
        // is carried over. If that index does not match the service's current item, the item is
        // looked up by equality and then by URI. For example, index 3 holding the playing item X
        // stays 3, while a playing item Y found at 5 gives 5.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.checkState() runs before the comparisons below.
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists are equal, so the new object
                // reflects whether the service is playing or paused before it is handed over.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the player controls from the service's broadcasts, and ignores them entirely unless
     * the service holds this playlist. On any state change the whole list is redrawn so the row
     * markers follow the playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isServicePlayingPlaylist())
            {
                if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Stopped resets the seek bar and time, shows the play button and starts
                        // blinking. It clears the title unless the title currently shows the
                        // no_track text.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeView != null)
                            {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        // Preparing shows the upcoming title and the pause button, starts blinking
                        // and resets the position display.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeView != null)
                            {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            break;

                        // Playing refreshes the title and time, which also restarts the one-second
                        // position updates, and keeps the time blinking.
                        case Playing:
                        {
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeView != null)
                            {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused shows the play button and stops the blink timer. This state does
                        // not reset the time.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar is updated only after it has been looked up, which happens in
                    // the Stopped case. The time text is updated either way.
                    if (seekBar != null)
                    {
                        int seconds = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seconds);
                        setTimeText(TimeFormatter.format(seconds));
                    }
                    else
                    {
                        int seconds = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(seconds));
                    }
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the no_track string. While the service is stopped, new
                    // text clears the title, unless the title already shows no_track or no status
                    // has been recorded, in which case the new text is shown.
                    String text = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action))
                {
                    // An error message from the service replaces the track title. A missing
                    // message leaves the title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Managed dialogs are built once per id until removeDialog. DIALOG_TRACK_INFO inflates the
     * view kept in trackInfoView for onPrepareDialog to fill. Both OK and cancel clear
     * showingTrackInfo, which onPrepareDialog requires and which onCreate uses when choosing the
     * load age.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface d)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            // Cancelling the progress dialog cancels the running fetch and removes the dialog. A
            // later showDialog then builds and prepares it again, which starts a fresh fetch.
            case DIALOG_GETTING_IT_LIVE:
            {
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface d)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_IT_LIVE);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Clears the pending task and item at once, then posts the UI work. The posted work removes
     * the progress dialog, builds the title and a five-line stream summary (status, listeners,
     * peak, maximum, bitrate), empties the tag fields and opens the info dialog scrolled to the
     * top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_IT_LIVE);

                    String cr = System.getProperty("line.separator");

                    // Only info that is present and not the very object that ShoutcastInfo.empty()
                    // returns (compared with ==) fills the stream section. Otherwise just the
                    // item's own title is shown.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + cr + cr + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online and zero as offline. Each
                        // metadata string then takes its listener counts or bitrate as format
                        // arguments.
                        trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + cr + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + cr +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + cr +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URL gives false. Otherwise the result is true unless the URL equals the last failed
     * stream. After a failure on URI A, a request for A is not new, while URI B still is.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean hasTelephony()
    {
        // A missing telephony manager counts as having telephony. Only a phone type of
        // PHONE_TYPE_NONE makes this false, which hides and refuses the ringtone action.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the results of the playlist manager's jobs. LOADED and EXPANDED take the manager's
     * static playlist, reset repeat to OFF, keep the current shuffle mode, sync it with the
     * service and redraw the list. LOADED also saves it and refreshes the controls. NOT_LOADED
     * triggers an expansion. EXPANDED and an ERROR_EXPANDING status hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean keepPlaylist = true;
                // Because && binds tighter than ||, keepPlaylist becomes false either with no
                // service or when the service has a playlist that differs from the current one. A
                // service with no playlist keeps it true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    keepPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist field is replaced, so it comes from
                // the previous playlist, then the service, and otherwise defaults to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio86151_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (keepPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Once the refreshed controls are in place, blinking stops if the service is
                    // paused on this playlist, matching what the Paused broadcast does.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed or absent saved playlist falls back to building it from the resource
                // arrays, and that build shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean keepPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    keepPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Like the loaded case, except that expandPlaylist already asked the manager to
                // save after expanding, so no save is started here.
                Playlist expandedPlaylist = Radio86151_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (keepPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev260045.app438101.Radio86151.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string names a PlaylistStatus constant. Only ERROR_EXPANDING acts, by
                // hiding the refresh spinner; other statuses are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
     * Reads the service's position once a second. A position of -1 shows "0:00". The runnable
     * posts itself again only while the service reports playing, so the loop ends on its own after
     * a pause or stop, and updateNowPlaying starts it again. When the seek bar is known, it posts
     * through the seek bar; otherwise it posts through the time view.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seconds = audioService.getCurrentPosition();
                    if (seconds != -1)
                    {
                        seekBar.setProgress(seconds);
                        setTimeText(TimeFormatter.format(seconds));
                    }
                    else
                    {
                        seekBar.setProgress(seconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    int seconds = audioService.getCurrentPosition();
                    if (seconds != -1)
                    {
                        setTimeText(TimeFormatter.format(seconds));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records with the playlist in the background, working through
     * the activity held in its radio field. For each item it clears a cached flag whose file is
     * gone or whose caching is disabled, restarts queued downloads when auto-download is on, marks
     * no-longer-current PLAYING or STREAMING items STOPPED, and marks the current item STREAMING,
     * PLAYING or PAUSED. The loops stop early once the task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio86151 radio;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // isCurrentItem only matters together with isCurrentPlaylist: the STOPPED
                    // check below succeeds on its first term when the playlist differs, and the
                    // status update requires the current playlist. The empty item therefore never
                    // decides an outcome.
                    AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                // For example, a record marked cached while caching is disabled,
                                // or whose file no longer exists on disk, is unmarked and counted
                                // as a change.
                                if (cacheItem.cached && (!cacheEnabled || !radio.isFileCached(url)))
                                {
                                    radio.audioCacheService.setCached(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        radio.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the cached-flag check runs, because the play
                    // states cannot be known.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (radio.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                if (cacheItem.cached && (!cacheEnabled || !radio.isFileCached(url)))
                                {
                                    radio.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task uses raw Object types. onPostExecute unboxes it
            // and redraws the list only for true.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();

            // A result that arrives after cancellation is dropped, so a stopped screen's list is
            // not redrawn.
            if (isCancelled())
            {
                return;
            }

            if (changed)
            {
                if (radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as context and as both listeners and
     * the radio row layout. Later calls only swap in the current playlist. The scroll position is
     * then restored from the listIndex value written by saveListState, defaulting to 0.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
            if (currentAdapter == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86151));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.updatePlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh)
            {
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);

                    // Playback of item 0 starts only if the service is preparing, or is paused on
                    // a different playlist. The flag is cleared only when both playlist and
                    // service exist, so onServiceConnected can still act on it later.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !playlistMatches))
                    {
                        playItem(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * The time view is looked up lazily and the reference is kept. Calls made before the view
     * exists change nothing.
     */
    private void setTimeText(String time)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(time);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when no title view exists, so the saved state and the
        // no_track comparisons always see the latest text.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * The pause button is shown only when it is requested and the service holds this playlist;
     * otherwise the play button is shown. For example, playing a different playlist leaves the
     * play button visible here, even when true is passed.
     */
    private void updatePlayPauseButtons(boolean putPause)
    {
        int swap = View.GONE;

        if (putPause && isServicePlayingPlaylist())
        {
            swap = View.VISIBLE;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (swap == View.VISIBLE)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (swap == View.VISIBLE)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a title the text is the URI, or empty when there is no URI, with nothing else added.
     * With a title, any non-empty artist, album and year follow in parentheses, separated by
     * commas, and then a space and the URI when the item has one. For example, title T with artist
     * A and year Y becomes "T (A, Y)" followed by the URI. The result is always wrapped in the
     * listening_to format, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text;

        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                String url = item.uri;
                if (url == null || url.length() <= 0)
                {
                    title = "";
                }
                else
                {
                    title = item.uri;
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }

            text = title;
        }
        else
        {
            text = "";
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Empty or null text shows nothing. Otherwise the one shared Toast is created on first use,
     * and each later message replaces its text before it is shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
