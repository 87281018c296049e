/*
 * Runs a screen that lists audio streams built from string-array resources and drives their
 * playback through a bound AudioService, sending play, pause, stop, skip and rewind to it as
 * service intents. When the track list is expandable it is loaded, expanded and saved through
 * Radio86200_PlaylistManager, and the results come back as broadcasts to PlaylistManagerReceiver,
 * which swaps in the new playlist and reconciles it with what the service is playing through
 * applyPlaylistState. onStart binds the audio and cache services and registers three receivers,
 * and onStop undoes each of them, so the two must stay paired. Row context menus carry the row
 * position as the item id and the action as the group id, leading to sharing, ringtone setting
 * behind a write-settings then storage permission chain, cache downloads and a track info dialog
 * filled by background lookup tasks. Dialog contents, the status title and the refresh flags
 * survive recreation through the saved instance bundle.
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
 * Toolbar activity that lists the radio streams and controls their playback.
 */
public class Radio86200 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    private static boolean debugEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the app id has not been looked up yet; onCreate fills it from AppUtils.getAppId,
     * and it is later used to get the app name for the fallback share text.
     */
    int themeId = -1;

    /**
     * Light swatch colour from onToolbarSwatchReady, painted as the background of the inflated
     * music controls row.
     */
    private int toolbarColor;
    /**
     * Colour used to tint the play, pause and stop buttons and to colour the title and time text;
     * applyToolbarColor replaces this starting value with the swatch or the toolbar theme's
     * foreground colour.
     */
    private int toolbarColorOverride = -536870913;
    /**
     * Contrast colour that applyToolbarColor derives from toolbarColorOverride against the toolbar
     * theme; it keeps the override value when the theme attribute does not resolve.
     */
    private int toolbarColorResolved = -536870913;
    /**
     * Set to true when the framework asks for a retained instance during a configuration change,
     * and reset to false on every onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True when the track list must be built by the playlist manager service; it gates loading in
     * onCreate, reloading in onRestart and saving in onStop, and is carried across recreation in
     * the saved bundle.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * refreshMenuItem stays null, which makes the spinner calls fall back to the deferred flag.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on every blink tick; the tick shows the time view when this is true and hides it
     * when false, so the view alternates.
     */
    private boolean blinkVisible = false;

    /**
     * While false the share action is removed from the options menu; the row context menu has its
     * own flag, shareMenuEnabled.
     */
    private boolean shareActionEnabled = false;

    /**
     * Created with the activity and bound to the looper of the thread that builds it; lookup
     * callbacks post through it so dialog and view work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Playlist shown in the list; it can be replaced by the service's own instance on connect or
     * by the playlist manager's copy on a broadcast, so other code must not keep an old reference.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHolder;
    /**
     * Cleared in onCreate; while true, a service connection or refreshList with a bound service
     * starts track 0 and then clears it.
     */
    private boolean pendingAutoPlay;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
            IBinder service)
        {
            // The binder only wraps a reference to the service, and get() may yield null, which is
            // checked after updatePlayerState has run (that method returns early on a null
            // service).
            ServiceBinder binder = (ServiceBinder)service;
            audioService =
                (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlayerState();

            if (audioService == null)
                return;

            // Reconnecting to a service that is paused on this same playlist restarts the blinking
            // of the elapsed time, matching what the Paused broadcast does.
            if (isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist == null) {
                return;
            }
            if (audioService == null) {
                return;
            }

            // Do we have a snapshot of the audioService's playlist?
            final Playlist listCopy = audioService.getPlaylist();
            // An empty or missing service playlist means nothing is loaded there, so ours is
            // pushed without auto-start; the service is not told to play.
            if (listCopy == null || listCopy.size() == 0) {
                // Service isn't initialized, apply our playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            else if (playlist.isSamePlaylist(listCopy)) {
                // Use the service's copy of the playlist
                playlist = listCopy;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                final AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(listCopy);
                }
            }
            // Auto-play waits for the connection because playTrack needs audioService to send the
            // play intent.
            if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference, so code that checks
            // audioService for null still sees it until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name,
            final IBinder service)
        {
            final ServiceBinder binder =
                (ServiceBinder)service;
            // Same binder pattern as the audio connection; the cache file is requested right after
            // binding so cache queries have data to work on.
            audioCacheService =
                (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService
                .requestCache("Radio86200_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheServiceBound = false;
            // The holder is dropped with the cache connection; nothing else in this class assigns
            // it.
            playlistHolder = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set only in onServiceConnected, so it stays false while a bind is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Stops onStart from issuing a second bindService while the first is still pending; onStop
     * clears it together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playbackStyle = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * The ticks toggle the elapsed-time view; the timer is started when playback pauses and
     * stopped on Preparing, Stopped and Playing, each of which forces the view back to visible.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                // Blink the currentTimeView
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * Request code for the ringtone flow while a permission dialog or the settings screen is open;
     * -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite being passed where a type might be expected, this holds the playlist row position
     * given to the permission helpers, and onRequestPermissionsResult hands it on as the position;
     * -1 means none.
     */
    private int pendingRingtoneType = -1;

    /**
     * With these three false, the ringtone, notification and alarm entries are never added to the
     * row menu, and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Controls the Share entry in the row context menu and whether GRP_SHARE builds and sends the
     * text.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Track info dialog fields; they are filled by showTrackInfo or the file tag callback, read in
     * onPrepareDialog and saved in the instance bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up; a non-null value in the saved bundle marks that the wait
     * dialog was up, which makes onCreate request the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Current lookup task; it is cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be up; onPrepareDialog fills the views only
     * when it is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last stream whose info lookup failed, so the next request for that stream skips
     * the network; volatile makes a write from a callback visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;
    /**
     * Vertical scroll of the info dialog's description, saved only while the dialog is showing and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    // root's methods
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Label the base class reports for this screen.
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchLight, int swatchDark)
    {
        // -1 means no light swatch was found, so the controls keep their layout background.
        if (swatchLight != -1) {
            toolbarColor = swatchLight;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The dark swatch, or -1 for none, goes on to set the tint of buttons and text.
        applyToolbarColor(swatchDark);
    }
    // end of root's methods

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio86200_activity_title);

        // The controls stub is filled with the radio layout; an inflated id of -1 lets the
        // inflated root keep the id its own layout declares.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not set yet, and each listener is attached only if the
        // layout has that button, so a layout without one still works.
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

        // Not null-checked: the content layout must contain this list view or the next line
        // throws.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingPending = false;
        if (themeId == -1) {
            themeId = AppUtils.getAppId(this);
        }

        // Restores the dialog, status and refresh state; scroll falls back to 0 when the dialog
        // was not showing at save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_METADATA);
            if (pendingTrackInfoItem != null) {
                showingPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(
                    TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored status title is pushed back into the view at once, since no broadcast
            // repeats it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        pendingAutoPlay = false;

        // When the playlist manager is not already busy, this activity starts the work itself;
        // otherwise it waits for the manager's broadcasts.
        if (!Radio86200_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded through the playlist manager
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio86200_track_types,
                    R.array.Radio86200_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long delay;
                // The max age sent to the manager is 0 while the info dialog or its wait dialog
                // was up, else 24 h, i.e. 24 × 60 × 60 × 1000 = 86,400,000 ms.
                if (showingTrackInfo || showingPending)
                    delay = 0;
                else
                    delay = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(delay);
            }
            else {
                // A list that needs no expansion is built right here from the four resource
                // arrays; on a first create both playlist and audioService are still null, so
                // defaultPlaylistMode yields SEQUENTIAL.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Radio86200/radio_playlist_438101_260045_86200";
                Playlist.PlaylistExpander resourceBuilder =
                    builder.addTracks(
                        this,
                        R.array.Radio86200_track_files,
                        R.array.Radio86200_track_titles,
                        R.array.Radio86200_track_descriptions,
                        R.array.Radio86200_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = defaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes the flags from resources, but a
            // recreated activity keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio86200_track_types,
                        R.array.Radio86200_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio86200_PlaylistManager.isExpanding(this)) {
                // If the refresh item does not exist yet this only sets startProgressWhenReady,
                // and the spinner appears when the menu is built.
                showProgressIndicator();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the toolbar theme's foreground colour.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists need reloading here: an EXPANDED status expands a fresh list, a
        // SAVED status reloads the saved file with the 24 h limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // Check to see if we need to expand a new playlist
            PlaylistStatus status =
                Radio86200_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED){
                long delay;
                delay = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(delay);
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as the -1 a recycler reports for a detached row, are ignored.
        if (position < 0)
            return;

        playTrack(position);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null) {
            return;
        }
        // Invalid positions yield no menu at all; every added item uses the position as its id so
        // onContextItemSelected can recover the row.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GRP_METADATA, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, checked by hasTelephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(GRP_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(GRP_NOTIFICATION, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GRP_ALARM, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GRP_SHARE, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is reread on each start, so changes made elsewhere apply when the
        // user returns.
        playbackStyle =
            PodcastPreferences.getDefaultPlayMode(this);

        // Binding uses the START action with the player type extra and BIND_AUTO_CREATE, so the
        // service is created if it is not running; serviceBindRequested stops a repeat bind before
        // the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent =
                new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE",
                3);
            bindService(intent,
                audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheServiceBound) {
            // The cache service is rebound on every start that follows onStop's unbind.
            bindService(new Intent(this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // each one, so this pairing keeps a receiver from being registered twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                new IntentFilter(
                    "com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.broadcast.ERROR");
            // The default category is added to every filter here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                new IntentFilter(
                    "com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Always update the player controls
        updatePlayerState();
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

        configRetained = false;

        // The scroll position and the playlist's index and state are written on every pause so
        // refreshList can restore them.
        savePlaybackState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The expandable list is saved only when the manager is not already saving or expanding,
        // to avoid starting a second job on the same file.
        if (playlistExpandable) {
            if (!Radio86200_PlaylistManager.isSavingOrExpanding(this)) {
                // Save what we have so we don't have to expand the playlist again
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared with the unbind so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Free view references so they don't linger
        trackTitleView = null;
        // The periodic position update is posted on the time view when no seek bar is known, so
        // its pending callbacks are removed here.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // The spinner is dropped; a running expansion shows it again from onCreate or when its
        // broadcast arrives.
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A lookup still running is cancelled so its callback does not touch a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is going through a configuration change; onPause clears it
        // again.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Returning from the settings screen: if the permission is now granted, the storage
            // permission step runs next with the saved request code and row; otherwise the pending
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Either the share action is shown with its icon, or it is removed from the menu entirely.
        if (shareActionEnabled) {
            // show the share menu item
            final MenuItem share =
                menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and the reference is stored
        // so the spinner can be attached to it later.
        if (needRefreshAction) {
            // Get reference to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (startProgressWhenReady) {
                // Set up refresh indeterminate progress indicator
                showProgressIndicator();
            }
        }
        else {
            // Remove the refresh menu item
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case WRITE_FILE_FOR_RINGTONE:
                // If request is cancelled, the result will be an empty array
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_FILE_FOR_NOTIFY:
                // If request is cancelled, the result will be an empty array
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_FILE_FOR_ALARM:
                // If request is cancelled, the result will be an empty array
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType,
                        RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        // The pending request is cleared after every result, whether granted, denied or handled by
        // the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service and starts it at the current index, or 0 when
            // there is no playlist; nothing happens before the service is connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent =
                    new Intent(audioService.getActionPlay(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE",
                    3);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent =
                    new Intent(audioService.getActionPause(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent =
                    new Intent(audioService.getActionStop(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist it is told to rewind; otherwise only the
            // local index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getActionRewind(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Radio86200.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as Previous: the service skips when it plays this list, else the local
            // index advances with the MANUAL reason.
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getActionSkip(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(
                    Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Radio86200.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SHUFFLE and SEQUENTIAL starting from the mode defaultPlaylistMode
            // reports, and shows a toast with the new state.
            if (defaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // With no playlist the cycle starts from OFF, so the first tap picks ONE_TRACK;
            // setRepeatMode still updates the service and the stored preference.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap moves the playlist's repeat mode on to the next one.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // Share text: with an active service it is "listening to" plus the current title
                // unless that title is empty or the no-track text, then the stream URI; without
                // one it is the local current item; when both give nothing the app name is used.
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri()) {
                        // append url to title
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType(MIME_PLAINTEXT);
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(i);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent =
                        new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the list position first, then expands the list again, which also
                // shows the spinner.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode is applied the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int position = item.getItemId();
        // Item ids are row positions, so -1 marks an item that did not come from a row menu and
        // goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case GRP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first; when it is missing the
                    // settings flow runs and onActivityResult resumes with the storage permission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_FILE_FOR_RINGTONE,
                            position);
                    }
                    else {
                        requestWriteSettingsPermission(
                            WRITE_FILE_FOR_RINGTONE,
                            position);
                    }
                }
                handled = true;
                break;
            case GRP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_FILE_FOR_NOTIFY,
                            position);
                    }
                    else {
                        requestWriteSettingsPermission(
                            WRITE_FILE_FOR_NOTIFY,
                            position);
                    }
                }
                handled = true;
                break;
            case GRP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(WRITE_FILE_FOR_ALARM,
                            position);
                    }
                    else {
                        requestWriteSettingsPermission(
                            WRITE_FILE_FOR_ALARM,
                            position);
                    }
                }
                handled = true;
                break;
            case GRP_SHARE:
                if (shareMenuEnabled) {
                    // text stays null when the item or playlist is missing, and then only a toast
                    // is shown and no share intent is sent.
                    String text = null;
                    if (playlist != null) {
                        AudioItem anItem =
                            playlist.getItem(position);
                        if (anItem != null) {
                            text = formatNowPlaying(anItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                        }
                        else {
                            Toast.makeText(Radio86200.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio86200.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (text != null) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType(MIME_PLAINTEXT);
                        i.putExtra(Intent.EXTRA_TEXT, text);

                        startActivity(i);
                    }
                }
                handled = true;
                break;
            case GRP_METADATA:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Both kinds of item take the same path: the item is parked and the wait
                        // dialog is shown, and onPrepareDialog starts the live or file lookup.
                        if (item2.source.isLive()) {
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                        else {
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                }
                handled = true;
                break;

            case GRP_DOWNLOAD_PLAY:
                if (playlist != null) {
                    final AudioItem itemTarget = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded; the bound cache service is
                    // called directly, else the download intent is sent to start it.
                    if (itemTarget != null && itemTarget.isCacheable() &&
                        !itemTarget.source.isLive()) {
                        // The third argument is true here and false in GRP_DOWNLOAD_NOW; the
                        // intent fallback passes the same difference as the AUTOPLAY extra.
                        if (audioCacheService != null) {
                            audioCacheService.download(itemTarget.uri,
                                false, true);
                        }
                        else {
                            Intent intent =
                                new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI",
                                itemTarget.uri);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                true);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case GRP_DOWNLOAD_NOW:
                if (playlist != null) {
                    final AudioItem itemTarget = playlist.getItem(position);
                    if (itemTarget != null && itemTarget.isCacheable() &&
                        !itemTarget.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(itemTarget.uri, false, false);
                        }
                        else {
                            Intent intent =
                                new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", itemTarget.uri);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case GRP_DOWNLOAD_CANCEL:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (audioCacheService != null) {
                        final AudioItem itemTarget = playlist.getItem(position);
                        if (itemTarget != null) {
                            audioCacheService.cancelDownload(itemTarget.uri);
                        }
                    }
                }
                handled = true;
                break;

            case GRP_PLAY:
                playTrack(position);
                handled = true;
                break;

            case 15:
                playTrack(position);
                handled = true;
                break;

            case GRP_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop act only when the service holds this same playlist and
                        // the row is playable, so they never stop another list's playback.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent =
                                new Intent(audioService.getActionPause(),
                                    null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case GRP_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent =
                                new Intent(audioService.getActionStop(),
                                    null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case GRP_RESET:
                // Reset releases the player when it plays this row's playlist and sets the row's
                // saved progress to 0; without a match only the progress is cleared, and the rows
                // are redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayable(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.release();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.uriAt(position), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.uriAt(position), 0);
                        reset = true;
                    }
                    else {
                        reset = false;
                    }
                    if (reset) {
                        // Update the list rows
                        final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case GRP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem itemTarget = playlist.getItem(position);
                    if (itemTarget != null) {
                        // Deletes through the bound service when available, else starts the cache
                        // service with the DELETE action and the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(itemTarget.uri);
                        }
                        else {
                            Intent intent =
                                new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", itemTarget.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            default:
                // Groups from other menus go to the superclass.
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when set, so onCreate reads null otherwise and does not
        // treat the wait dialog as open.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_METADATA, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_INFO, showingTrackInfo);
        // The scroll is sampled from the live dialog view only while it is showing; otherwise no
        // scroll key is written and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // onCreate reads these keys back; each key here needs a matching read there to survive
        // recreation.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                    LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    // Closing by OK or by cancel clears the flag so the dialog
                                    // contents are not refilled after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;

            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog
                    .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the lookup and forgets the item; the dialog is
                // removed so the next showDialog builds it again and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                TextView v;
                View heading;
                View line;

                // onPrepareDialog runs on every showDialog; when the flag is off the views keep
                // their previous contents.
                if (showingTrackInfo) {
                    if (trackInfoView == null)
                        break;

                    v = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        // The title always shows, with placeholder text when empty; the artist,
                        // album, year, stream and description sections are each hidden with their
                        // heading and divider when their text is null or empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            v.setText(trackInfoTitle);
                        }
                        else {
                            v.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the text is laid out
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new description text
                                // has been laid out; scrolling before layout would have no content
                                // height to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_WAIT_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                // With no pending item there is nothing to look up, so the wait dialog is removed
                // on a later turn of the handler rather than during its own preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (item.source.isLive()) {
                    // Skip the lookup for a stream whose page already failed
                    if (!isHtmlChanged(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else {
                        pendingTrackInfoItem = item;
                        final ShoutcastInfoTask.ShoutcastInfoListener callback =
                            new ShoutcastInfoTask.ShoutcastInfoListener() {
                                public void onTrackInfoLoaded(final ShoutcastInfo metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                public void onTrackInfoError(final String url)
                                {
                                    // The failing URI is remembered so the next request for it
                                    // skips the lookup.
                                    lastBadHtml = url;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                        ShoutcastInfoTask task =
                            new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    final TrackInfoTask.TrackInfoTaskListener callback =
                        new TrackInfoTask.TrackInfoTaskListener() {
                            // A file shows its tag fields; the stream section is set empty and the
                            // scroll starts at the top.
                            public void onTrackInfoLoaded(final AudioTags trackInfo)
                            {
                                // A file shows its own tags, with the item's description.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                                            trackInfoTitle = trackInfo.getTitle();
                                            trackInfoArtist = trackInfo.getArtist();
                                            trackInfoAlbum = trackInfo.getAlbum();
                                            trackInfoYear = trackInfo.getYear();
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void onTrackInfoError(final String filePath)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                                            Toast.makeText(Radio86200.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                    // Asset files are opened through the asset manager; the path is the playlist
                    // folder joined to the URI, e.g. folder "music" and URI "a.mp3" give
                    // "music/a.mp3", while a null or empty folder leaves "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task =
                            new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String path = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + uri : uri;
                            AssetFileDescriptor afd =
                                getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened falls back to showing the item's
                            // title and description with empty stream metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other files are read from their URI by the remote task.
                        RemoteTrackInfoTask task =
                            new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keys for the saved instance bundle; each must match between onSaveInstanceState and
     * onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_INFO = "ShowingTrackInfo";
    private static final String GETTING_METADATA = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs, handled by onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group while the item id
     * carries the row position.
     */
    final static int GRP_RINGTONE = 1;
    final static int GRP_NOTIFICATION = 2;
    final static int GRP_ALARM = 3;
    static final int GRP_SHARE = 4;
    public static final int GRP_METADATA = 6;
    public static final int GRP_DOWNLOAD_PLAY = 11;
    public static final int GRP_DOWNLOAD_NOW = 12;
    public static final int GRP_DOWNLOAD_CANCEL = 13;
    static final int GRP_PLAY = 14;
    static final int GRP_PAUSE = 16;
    static final int GRP_STOP = 17;
    static final int GRP_RESET = 18;
    public static final int GRP_DELETE_DOWNLOAD = 19;

    static final String MIME_PLAINTEXT = "text/plain";

    /**
     * Ringtone request codes, used both as the permission request code and to choose the ringtone
     * type.
     */
    private static final int WRITE_FILE_FOR_RINGTONE = 1;
    static final int WRITE_FILE_FOR_NOTIFY = 2;
    static final int WRITE_FILE_FOR_ALARM = 3;

    /**
     * Request code for the write-settings screen; it differs from the ringtone codes so
     * onActivityResult can tell the two flows apart.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private void requestWriteSettingsPermission(int requestCode,
        int position)
    {
        // The request and row are saved before the dialog, since the answer arrives later in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system write-settings page for this package; the outcome
                            // comes back to onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                            startActivityForResult(intent,
                                REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining, or any button other than OK, drops the pending request;
                            // cancelling the dialog does the same.
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    private void requestRingtonePermission(int requestCode, int position)
    {
        // The pending values are stored first because the permission result arrives asynchronously
        // in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // Check if we've been granted permission
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted, explain to user the benefit we receive by granting it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user
                // After the user sees the explanation, try requesting the permission again.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                            int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Radio86200.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // We already have the permission
            switch (requestCode) {
                // With storage permission already granted, the sound is set at once and the
                // pending values are cleared.
                case WRITE_FILE_FOR_RINGTONE:
                    setRingtoneFromItem(position,
                        RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_FILE_FOR_NOTIFY:
                    setRingtoneFromItem(position,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_FILE_FOR_ALARM:
                    setRingtoneFromItem(position,
                        RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Update the player controls from the audio service
     */
    private void updatePlayerState()
    {
        if (audioService == null)
            return;

        // Controls change only when the service plays this activity's playlist.
        if (isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the view reference is null, and playTrack nulls
                // it so the new track's title is shown.
                if (trackTitleView == null)
                    setTrackTitle(
                        audioService.getCurrentTitle());

                final int currentPosition =
                    audioService.getCurrentPosition();
                // A position of -1 from the service is shown as 0:00.
                if (currentPosition != -1) {
                    setTimeText(
                        TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                // A playing service restarts the one-second position updates; earlier callbacks
                // are removed first so only one chain runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Passes the service's playing state; updatePlayPauseButtons checks again that the
            // playlist is current.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String text)
    {
        // The view is looked up on first use because onStop does not null it but it may not exist
        // yet when the first update comes.
        if (currentTimeView == null) {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button if the player's playing
        boolean enabled = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored even when no title view exists, so the text can still be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved list file, passing the max age in milliseconds; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent =
            new Intent("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.action.LOAD", null, this,
                Radio86200_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
            "Radio86200_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        final Intent intent =
            new Intent("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio86200_PlaylistManager.class);

        // The list's settings are handed to the manager through its static current playlist, while
        // the tracks come from the four resource ids in the intent.
        final Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio86200/radio_playlist_438101_260045_86200";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = defaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio86200_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio86200_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio86200_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio86200_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio86200_track_types);

        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
            "Radio86200_playlist.json");
        // The manager is asked to save after expanding, so PLAYLIST_EXPANDED does not need to save
        // again.
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showProgressIndicator();
    }

    private void showProgressIndicator()
    {
        // Without a refresh item the request is deferred; with one the item's view becomes the
        // indeterminate progress layout.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            // Show it once the menu is created
            startProgressWhenReady = true;
        }
    }

    private void hideProgressIndicator()
    {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the refresh icon; the deferred flag is cleared
            // in both cases.
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.action.SAVE", null, this,
                Radio86200_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
            "Radio86200_playlist.json");

        // The list is passed through the manager's static slot because the intent carries only the
        // file name.
        Radio86200_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message == null || message.length() <= 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is made once with this activity as its context and both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86200));
        }
        else {
            AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updatePlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The list returns to the first row saved by savePlaybackState, or row 0 when none was
            // saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // If auto-play is pending, start now
        if (pendingAutoPlay) {
            if (playlist != null && audioService != null) {
                // Auto-play fires when the service is active, or when it is paused on a different
                // playlist; a service paused on this same list is left paused, and the flag is
                // cleared only once both playlist and service exist.
                boolean autoPlayExisting =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                    (audioService.isPaused() && !autoPlayExisting))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null) {
            // The playlist index is set before the adapter lookup, so it changes even when the
            // adapter has no item there.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter =
            (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem current =
            adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (current == null) {
            return;
        }

        if (audioService != null) {
            // Update the playlist, not doing it automatically
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // start the audio
            Intent intent =
                new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);

            startService(intent);
            // Nulling the title view makes updatePlayerState write the new track's title on its
            // next pass.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // If the service is not bound yet, the same intent is used to bind it, and the
                // connection callback refreshes the controls.
                bindService(intent,
                    audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerState();
            }
        }
    }

    private void applyToolbarColor(int swatchDark)
    {
        // -1 means no dark swatch, so the toolbar theme's foreground colour is used when that
        // attribute resolves; otherwise the previous override value stays.
        if (swatchDark == -1) {
            int theme = ThemeUtils.getAttributeResourceId(Radio86200.this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColorOverride = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Radio86200.this, theme));
            }
        }
        else {
            toolbarColorOverride = swatchDark;
        }

        toolbarColorResolved = toolbarColorOverride;
        int theme = ThemeUtils.getAttributeResourceId(Radio86200.this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The contrast colour is worked out against the chosen colour using the toolbar
            // theme's context.
            toolbarColorResolved =
                ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(Radio86200.this, theme), toolbarColorOverride);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            // Buttons are tinted with SRC_IN, which replaces the icon's colour but keeps its
            // shape; views missing from the layout are skipped.
            button.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarColorOverride);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarColorOverride);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode defaultPlaylistMode()
    {
        // The mode comes from the playlist, else the service, else SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // The playlist's mode wins, then the service's, then SEQUENTIAL; a stored
            // PLAYLIST_MODE preference is not read here.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Both our playlist and the service's copy are updated so the change applies whichever one
        // is playing.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the preference
        SharedPreferences prefs =
            getSharedPreferences(
                "com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode's enum name is stored with a synchronous commit; mode must not be null
                // or name() throws.
                editor.putString("PLAYLIST_MODE",
                    mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            // The service is told through its own setter, while our playlist's field is set
            // directly.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the preference
        SharedPreferences prefs =
            getSharedPreferences(
                "com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, like PLAYLIST_MODE, in the same shared preferences
                // file.
                editor.putString("REPEAT_MODE",
                    mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        // The first fully visible row is saved; NO_POSITION, for example with an empty list,
        // becomes 0.
        int visible =
            layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visible == RecyclerView.NO_POSITION) {
            visible = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
            return;

        edit.putInt("listIndex", visible);

        // Save the playlist state
        if (playlist != null) {
            // The variable is reused: it now holds the current track index, saved together with
            // the playlist state's name.
            visible = playlist.getCurrentIndex();

            edit.putString("playerState", playlist.state.name());
            edit.putInt("currentTrack", visible);
        }
        edit.commit();
    }

    private String formatNowPlaying(AudioItem item)
    {
        String text = "";
        if (item != null) {
            // Builds "title (artist, album, year) uri", skipping empty parts; e.g. title "Jazz",
            // artist "A", no album, year "1999" and a URI give "Jazz (A, 1999) uri", and an item
            // without a title gives only its URI or an empty string.
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist =
                    (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasUri()) {
                    // Append the URL
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the item or its
        // fields are empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Updates the current playback position on the UI.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            // Position updates repeat every 1000 ms, posted on the seek bar when one is known and
            // on the time view otherwise, and stop once the service is no longer playing.
            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    // -1 from the service is passed to the seek bar as is, while the text shows
                    // 0:00.
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }

                if (!audioService.isPlaying()) {
                    // Don't continue to monitor
                    return;
                }
                else {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    setTimeText("0:00");
                }

                if (!audioService.isPlaying()) {
                    return;
                }
                else {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private String ringtoneTypeName(int type)
    {
        String name = "";
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setRingtoneFromItem(int position, int type)
    {
        // Setting a ringtone needs external storage
        boolean hasExternalStorage =
            "mounted".equals(Environment.getExternalStorageState());

        if (!hasExternalStorage) {
            Toast.makeText(Radio86200.this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // Live streams cannot become sounds, and a ringtone is refused on a device without
                // a phone radio.
                if (item.source.isLive()) {
                    Toast.makeText(Radio86200.this,
                        getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio86200.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start a service to create the ringtone
                        final Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the type go to SetRingtoneService,
                        // which reports back by broadcast to SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(Radio86200.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio86200.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing manager yields -1, which differs from PHONE_TYPE_NONE, so that case counts as
        // having telephony.
        final int telephonyType =
            telephonyManager == null ? -1
            : telephonyManager.getPhoneType();
        return telephonyType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        boolean canSaveSettings;
        // Write-settings access is a runtime grant from M onward; earlier versions need no grant
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSaveSettings = Settings.System.canWrite(this);
        }
        else {
            // No additional settings permission is needed on SDKs before 'M'
            canSaveSettings = true;
        }
        return canSaveSettings;
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and switches on which button was pressed; back or
        // touch-outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean isHtmlChanged(String html)
    {
        // True when the URI is non-null and differs from the last failed one; a null URI returns
        // false.
        if (html != null && !html.equals(lastBadHtml))
            return true;

        return false;
    }

    private boolean isCachedFilePresent(String uri)
    {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service maps the URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void showTrackInfo(final AudioItem item,
        final ShoutcastInfo metadata)
    {
        // Task state is cleared at once, while the dialog work is posted to the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    // The check is a reference comparison against the instance
                    // ShoutcastInfo.empty() returns.
                    if (metadata != null &&
                        metadata != ShoutcastInfo.empty())
                    {
                        String lineBreak =
                            System.getProperty("line.separator");
                        // A known song title is added below the item title after two line
                        // separators; otherwise only the item title shows.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                item.title + lineBreak + lineBreak +
                                    metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // One line each: online when streamStatus is not 0 else offline, current
                        // and unique listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast =
                            (metadata.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineBreak +
                                getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams show no tag fields; the description comes from the playlist item and
                    // the scroll starts at the top.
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

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both exist and the service holds the same playlist as ours, whatever its
        // playback state.
        if (audioService == null || playlist == null)
            return false;

        boolean isPlayingCurrent =
            playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlayingCurrent;
    }

    private void applyPlaylistState(Playlist listState)
    {
        // Gives listState to the service after carrying over the service's position and state,
        // unless the service is busy with a different playlist.
        if (audioService == null || listState == null)
            return;

        final Playlist playbackSnapshot =
            audioService.getPlaylist();

        // Do we have a snapshot of the audioService's playlist?
        if (playbackSnapshot != null) {
            Playlist.checkState();
            // When the service's snapshot differs from our current list and is not the same
            // playlist as listState, the service is left alone and nothing is set.
            if (!playbackSnapshot.equals(playlist)) {
                if (!playbackSnapshot.isSamePlaylist(listState)) {
                    return;
                }
                // The snapshot index is kept when its item matches what the service is playing;
                // otherwise the service's current item is searched in listState, first as an item
                // and then by URI, and -1 leaves the index unchanged.
                int index = playbackSnapshot.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(playbackSnapshot.getItem(index),
                    audioService.getCurrentItem()))
                {
                    AudioItem same = audioService.getCurrentItem();
                    if (same != null) {
                        index = listState.indexOf(same);
                        if (index == -1) {
                            // Try to locate the current track by URI
                            index = listState.indexOfUri(same.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (listState.isValidIndex(index)) {
                    listState.setCurrentIndex(index);
                }
            }

            // listState takes the service's playback state so the rows show it.
            listState.state =
                audioService.getPlaybackState();
        }
        audioService.setPlaylist(listState);
        audioService.playerType = 3;
    }

    /**
     * Updates the player controls from audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only react to the playlist being played
            if (!isPlayingCurrentPlaylist())
                return;

            boolean refreshList = false;
            if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the UI
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekStart =
                        intent.getIntExtra(
                            "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekStart);
                    setTimeText(TimeFormatter.format(seekStart));
                }
                else {
                    int seekStart =
                        intent.getIntExtra(
                            "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekStart));
                }
            }
            else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                    "com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While stopped with a real title showing, a new text is blanked so the
                    // cleared title stays; a null or empty text becomes the no-track string.
                    if (audioService != null &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        // Keep the title cleared while stopped
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                    "com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
            else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                    "com.mivorio.dev260045.app438101.extra.STATE");
                // The player type extra is read but its value is not used.
                intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw, so the service must send
                // one of the enum names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        // Preparing already shows the pause button and resets time to 0:00 with
                        // the blink stopped.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up on first stop; once found, progress updates
                        // are posted on it rather than on the time view.
                        if (seekBar == null) {
                            seekBar =
                                (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            // Clear the title when the player's stopped
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Reschedules the progress updates and rewrites the time before the
                        // buttons change.
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // A paused player shows the play button and starts the time view blinking.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Notify adapter data changed to update the rows
                refreshList = true;
            }

            // Only state changes redraw all rows; position and text updates touch the controls
            // alone.
            if (refreshList) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // autoPlayExisting is worked out against the old list before it is replaced: true
                // when the service has no playlist or holds the same one, and never true without a
                // service.
                boolean autoPlayExisting = false;
                if (audioService != null) {
                    autoPlayExisting =
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(
                                playlist);
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is taken from the old list before the swap, so the user's
                // choice carries over; repeat always restarts at OFF.
                final Playlist.ShuffleMode shuffleMode =
                    defaultPlaylistMode();

                Playlist tempPlaylist =
                    Radio86200_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded list is reconciled with the service, shown, and saved back
                    // through the manager.
                    applyPlaylistState(playlist);
                    refreshList();
                    savePlaylist();
                    if (autoPlayExisting) {
                        // audioService cannot be null here because autoPlayExisting stays false
                        // without it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerState();
                    // A paused service on this list starts the blink, as on connection.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // No saved playlist, expand a new one
                expandPlaylist();
            }
            else if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                boolean autoPlayExisting = false;
                if (audioService != null) {
                    autoPlayExisting =
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(
                                playlist);
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode =
                    defaultPlaylistMode();

                Playlist tempPlaylist =
                    Radio86200_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same adoption as PLAYLIST_LOADED but without saving, since the expand
                    // request asked the manager to save afterwards.
                    applyPlaylistState(playlist);
                    refreshList();
                    if (autoPlayExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                hideProgressIndicator();
            }
            else if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
                // no op
            }
            else if ("com.mivorio.dev260045.app438101.Radio86200.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                final String statusStr =
                    intent
                        .getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(
                            statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both ringtone results are received and deliberately left without UI changes.
            if ("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET"
                .equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR"
                .equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Syncs the cache states of the playlist items with the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the background loop reads the activity's playlist and
         * services straight from its fields.
         */
        Radio86200 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off the current playlist the current item is AudioItem.empty(), which is
                    // compared with each row through isSameAs.
                    AudioItem currentItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked cached is cleared when caching is off or its
                                // file is gone, e.g. caching on but the file deleted gives
                                // setCached(uri, false).
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for cacheable non-live
                                // items are started without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item now playing gets STREAMING or PLAYING from the service, or
                            // PAUSED when paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached-file check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                && activity.audioCacheService.getItem(uri).cached
                                && !(cachingEnabled && activity.isCachedFilePresent(uri)))
                            {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // Boxes the flag for onPostExecute, which checks whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
