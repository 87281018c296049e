/*
 * Shows a radio track list and a control bar that drive a separately running AudioService, and
 * mirrors that service's state back on screen. The Playlist comes from one of two places. It is
 * either built directly from the track resource arrays, or loaded and expanded by the
 * Radio86154_PlaylistManager service, which reports back through PlaylistManagerReceiver. Both
 * services are bound and the three receivers are registered in onStart, then unbound and
 * unregistered in onStop. Broadcasts from the audio service update the title, time, seek bar and
 * buttons, but only while the service is playing a playlist equivalent to this activity's own.
 * Context menu items fetch track info through async tasks behind a progress dialog, set a ringtone
 * after a chain of write-settings and storage permission steps, or share the track.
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
 * Listens to clicks on its own control buttons, and to track clicks and context menu creation
 * forwarded by AudioListAdapter. Most methods read and write the shared audioService, playlist and
 * cached view fields, so a null check is needed wherever a service may not be bound yet or a view
 * may not be looked up yet.
 */
public class Radio86154 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Request code passed to startActivityForResult when the system write-settings screen is
     * opened; onActivityResult matches on it to resume the pending ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog id for the finished track info dialog, shown by showTrackInfo once the fetch
     * completes.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing this dialog is what starts the
     * track info fetch in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //
    // context menu groups
    //
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id names one context action. onCreateTrackMenu adds items with these groups and
     * uses the track position as the item id, and onContextItemSelected reads both values back to
     * pick the action and the track.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    /**
     * Both download groups start a cache download of a cacheable, non-live track; this one passes
     * true as the third download argument and true for the AUTOPLAY extra, while the DEFAULT
     * variant below passes false for both.
     */
    private static final int CONTEXT_MENU_GROUP_MARK_FOR_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_MARK_FOR_DOWNLOAD_DEFAULT = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_DOWNLOAD_QUEUE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART_PLAYBACK = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_PHONE = 19;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppId, and the share actions
     * use it to look up the app name for the fallback share text.
     */
    int appId = -1;

    /**
     * request codes for the storage permission
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes double as the requestCode given to requestPermissions and as the values stored
     * in pendingPermissionType, so onRequestPermissionsResult can map a result back to a ringtone,
     * notification or alarm sound.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * The sound type and track index for a permission flow that spans dialogs, the settings screen
     * and the permission callback; -1 means nothing is pending, and every cancel, refusal or
     * completion resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Read from PodcastPreferences in onStart; this field is separate from
     * audioService.playerType, which every code path here sets to 3.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //
    // Activity UI fields
    //
    private Toast toast = null;
    /**
     * Stored by onToolbarSwatchReady only when it receives a color other than -1, and used as the
     * control bar background.
     */
    private int toolbarColor;
    /**
     * Starting value only; applyThemeColor, called at the end of onCreate, replaces it from the
     * toolbar theme or a chosen color before the controls are tinted.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    //
    // playlist
    //
    private Playlist playlist;
    /**
     * Whether the options menu keeps its refresh item. It is true whenever the playlist is
     * expandable, and it is saved across recreation so the item survives rotation.
     */
    private boolean needRefreshAction;

    //
    // services and other async tasks
    //
    private AudioService audioService;
    /**
     * Becomes true only in onServiceConnected. bindRequested is set before bindService, so a
     * second onStart before the connection arrives does not bind twice; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the AudioCacheService binding separately, because the cache service can connect or
     * drop independently of the audio service.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheRefreshTask cacheRefreshTask;

    //
    // playlist manager fields
    //
    private PlaylistHolder playlistHolder;
    /**
     * Result of Playlist.isExpandable for the track arrays. It decides whether the playlist goes
     * through the playlist manager or is built in place, and whether onStop saves it and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as the service connects or the adapter is refreshed, and
     * is then cleared; onCreate resets it to false.
     */
    private boolean autoPlayPending;

    //
    // views and adapters
    //
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshAdapter can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog for the track info dialog and searched by id in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These view references are looked up lazily with findViewById. onStop nulls trackTitleView
     * and seekBar so they are found again after restart, and updateNowPlaying uses a null
     * trackTitleView as the signal to refresh the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    static private boolean sFirstRun = true;

    //
    // misc
    //
    volatile String lastBad7Html;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. startProgressWhenReady records a
     * spinner request made before the menu exists, so the spinner can start once the item appears.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * These flags gate both adding the sound and share items in onCreateTrackMenu and acting on
     * them in onContextItemSelected.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareInContext = true;
    private boolean showShareAction = false;

    /**
     * Flipped on every blink tick so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the thread that constructs the activity; fetch callbacks post their dialog and
     * toast work through it.
     */
    private final Handler handler = new Handler();

    //
    // track info task stuff
    //
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog. It is written in updateTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be filled again after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is under way. It is saved under
     * GettingTrackInfo, and its presence in onCreate changes the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    private BlinkTimer blinkTimer;
    /**
     * Stays -1 unless onCreate can read the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * One static checker shared by every instance; isParentReachable asks it about the material
     * parent.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The blink timer's runnable toggles the time text while playback is paused. For example, on
     * the first tick blinkVisible is false, so the text hides and the flag becomes true; on the
     * next tick it shows again.
     */
    public Radio86154() {
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The time view may not have been looked up yet, and the tick is skipped until it
                // has been.
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    // Next time do the opposite
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /*
     * Text of the now playing line
     */
    private String statusText;

    /*
     * Sets the text of the now playing line
     */
    private void setTrackTitle(String trackTitle) {
        // The text is kept even when no view exists yet, so onSaveInstanceState can persist it and
        // the Stopped and now-playing handlers can compare against it.
        statusText = trackTitle;

        // The view is looked up on first use, and again after onStop has nulled it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /*
     * Sets the text of the time current line
     */
    private void setTimeText(String timeText) {
        // The view is looked up lazily because broadcasts and the progress updater can arrive
        // before any other code has fetched it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false tells MivorioActivity not to apply its own window color for this screen.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label passed to MivorioActivity's analytics hook.
        return "Radio";
    }

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service holds, so rotating or reopening the screen keeps the running track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. get() can yield null, which is why
            // the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef
                    .get();
            serviceBound = true;
            // Pulls the title, time and button state from the service straight away instead of
            // waiting for the next broadcast.
            updateNowPlaying();

            // Restart the Pause indicator animation (blinker)
            if (audioService != null && isServicePlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The blink timer does not outlive a recreated activity, so a paused service on
                // our playlist needs the indicator started again here.
                startBlinking();
            }

            /*
             * Activity may have just started or orientation could have changed
             * (and we lost our playlist reference)
             */
            if (playlist != null && audioService != null) {
                // If the service already holds an equivalent playlist, that instance is adopted so
                // its current index and state match what is actually playing, and the adapter is
                // pointed at it.
                Playlist tmp = audioService.getPlaylist();
                // An empty or missing service playlist counts as "nothing playing", so the
                // activity's own list is handed over instead.
                if (tmp != null && tmp.size() != 0) {
                    if (playlist.isSamePlaylist(tmp)) {
                        playlist = tmp;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.updatePlaylist(tmp);
                    }
                } else {
                    // the service has no playlist yet - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track start requested before the service was bound is carried out now that the
                // service exists.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it asks the service for the cache file named
     * below; a disconnect also drops playlistHolder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();
            cacheBound = true;
            // Each connect requests the same cache file name.
            cacheService.requestCache("Radio86154_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * Turns audio service broadcasts into UI changes. Every broadcast is ignored unless the
     * service is playing a playlist equivalent to ours, so another screen's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // newState must be the name of a PlaybackState constant, because valueOf below
                // throws for any other string or for null.
                String newState = intent
                        .getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE",
                        0);

                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // A new track is loading: its title is shown, the pause button is shown,
                    // blinking stops, and the seek bar and time are reset to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updateControls(true);

                        // make sure the text is visible
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }
                    case Stopped: {
                        // After a stop the title is blanked unless it already shows the no-track
                        // text. For example, "Song A" becomes "", while the no-track string is
                        // left as it is.
                        resetProgress();

                        updateControls(false);

                        // make sure the text is visible
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updateControls(true);

                        // make sure the text is visible
                        stopBlinking();

                        break;
                    }
                    // On pause the play button comes back and the time text starts blinking until
                    // a Preparing, Playing or Stopped broadcast calls stopBlinking.
                    case Paused: {
                        updateControls(false);

                        // start blinking
                        startBlinking();

                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the whole list so each row can show the new playing
                // or paused marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position extra defaults to 0. The time text is updated in both branches, and
                // the seek bar only when it has been looked up.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter
                            .format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter
                            .format(currentPosition));
                }
            } else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String npText = intent
                        .getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string. While the service is
                // stopped, any other text blanks the line unless it already shows no-track, which
                // matches the Stopped handling above.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    npText = "";
                }

                setTrackTitle(npText);

            } else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // no action needed
            } else if ("com.mivorio.dev260045.app438101.broadcast.ERROR"
                    .equals(action)) {

                // An error message replaces the now-playing line; a broadcast with no message
                // changes nothing.
                String errMsg = intent
                        .getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // no action needed
        }
    }

    /**
     * The pause button shows only when enabled is true and the service is playing our playlist;
     * otherwise the play button shows. For example, if enabled is true but the service plays
     * another screen's list, play stays visible.
     */
    private void updateControls(boolean enabled) {
        boolean isServiceActive = enabled && isServicePlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isServiceActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isServiceActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runnable that updates the progress bar
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 in the text; the seek bar is still given the raw
                    // value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter
                                .format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The repeat is posted on the seek bar when one exists and otherwise on
                        // the time view, and onStop removes it from the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        // The blink timer is created in the constructor; the null check only guards against that
        // changing.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            // After stopping, the time text is forced visible, so a stop that lands on the hidden
            // half of a blink does not leave the time hidden. This only happens once the time view
            // exists.
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts both the seek bar and the time text back at zero, looking up the seek bar first if it
     * has not been found yet.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /*
     * This code handles clicks for all the music control buttons.
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Each control needs a bound service for play, pause and stop; prev and next fall back to
        // moving the local playlist cursor when the service is not playing our list.
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given our playlist before the play intent, and the intent carries
                // the current index, or 0 if there is no playlist, so playback starts where the
                // list cursor points.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev260045.app438101.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE",
                        3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionPause(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service is playing our list it rewinds itself; otherwise only the local
            // cursor moves and the list is redrawn so the highlighted row follows.
            if (isServicePlaylistActive()) {
                Intent intent = new Intent(audioService.getActionRewind(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlaylistActive()) {
                Intent intent = new Intent(audioService.getActionSkip(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is treated as
            // "on" and switches back to SEQUENTIAL.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // a null mode is treated as OFF.
            Playlist.RepeatMode r = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (r) {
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

    /**
     * Applies the mode to both the local playlist and the service's playlist so they stay in step,
     * stores the mode name under PLAYLIST_MODE, and shows a toast only for non-empty text; the
     * options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playlist2 = (audioService != null) ? audioService.getPlaylist()
                : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, and stores its name under
     * REPEAT_MODE in the same preference file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Method: showToast
     * 
     * @param s1
     *            Toast to display
     */
    private void showToast(String s1) {
        if (s1 != null && s1.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s1);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out any missing part and the parentheses
     * when none are present, then wraps the result in the listening_to string. For example, title
     * "Song", artist "A", no album, year "1999" and a uri "u" give "Song (A, 1999) u". With no
     * title only the uri is used, and a null item gives an empty text.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The uri is appended after a space only when the item reports that it has one.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                final String path = item.uri;
                text = (path != null && path.length() > 0) ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored, so a click reported without a valid row starts nothing.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index. Each item id is the track position, which
        // onContextItemSelected reads back as the track index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also requires a phone radio, which matches setRingtone's check for
            // the ringtone type.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareInContext) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // get our menu ready
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is removed unless showShareAction is set. The refresh item is kept only
        // while needRefreshAction is true, and a spinner request that arrived before the menu
        // existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        //
        //  share action menu item
        //  remove it or set its behavior
        //
        if (showShareAction) {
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

        //
        // Preserve the fact that we're in progress (delay refresh action check)
        //
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Final setup is handed to MivorioActivity's three-argument overload rather than the
        // framework's one-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // Handle item selection
        if (id == R.id.refresh) {
            // Refresh saves the list position first, then rebuilds the playlist through the
            // playlist manager and shows the spinner.
            savePlaybackState();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items do not set handled, so after changing the mode the selection is
            // also passed to super.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off && playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
        } else if (id == R.id.repeat_mode_single && playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This item only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            // The share text comes from the service's current title and uri while the service is
            // active, otherwise from the playlist's current item, and finally falls back to
            // "listening to" plus the app name.
            String text = "";

            if (audioService != null && audioService.isActive()) {
                String taggedText = audioService.getCurrentTitle();
                if (taggedText != null && taggedText.length() > 0
                        && !taggedText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to,
                            taggedText);
                }

                AudioItem audioItem = audioService
                        .getCurrentItem();
                if (audioItem != null && audioItem.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // fall back to playlist to get appropriate text
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = nowPlayingText(audioItem);
                }
            }

            // if there's no text in the title use the default title
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        }

        // Items not handled here go to super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    // Save state when we stop
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playlist state whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's last status decides what happens: EXPANDED
        // expands again, and SAVED reloads the saved file with a maximum age of 86400000 ms, which
        // is 24 hours.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio86154_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch task is cancelled and references are dropped so nothing calls back into the
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Track info state is saved so a pending or visible dialog can be restored. The scroll
        // position is read only while the info dialog is showing, because only then is its view on
        // screen.
        super.onSaveInstanceState(outState);

        //
        // Save track info related stuff
        //
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save off current show track info scroll position
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        //
        // Preserve the fact that we were in progress
        //
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio and cache services if they are not bound, registers the three receivers only
     * when their fields are null, then refreshes the now-playing line. onStop undoes each of these
     * steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested prevents a second bind while the first connection is still on its way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev260045.app438101.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE",
                    3);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            audioServiceFilter
                    .addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter
                    .addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            audioServiceFilter
                    .addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            audioServiceFilter
                    .addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");

            // The filters add CATEGORY_DEFAULT, so a broadcast only matches if every category it
            // carries is in the filter.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }

        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter
                    .addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter
                    .addAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on stop, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio86154_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding also resets bindRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and their fields nulled, which is what lets onStart register
        // fresh ones.
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View caches are dropped and the progress updater is removed from the time view, so the
        // repeating update stops while the screen is not visible.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Does nothing unless the service is playing our playlist. It sets the time from the service
     * position, restarts the one-second updater while playing, and syncs the buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null && isServicePlaylistActive()) {
            if (audioService.isActive()) {
                // The title is set only when the title view has not been looked up yet; playTrack
                // nulls that view on purpose so this call sets the new title.
                if (trackTitleView == null) {
                    // If playing back a stream with metadata (like a
                    // shoutcast stream) show which track is playing
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter
                            .format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing the updater before posting keeps a single update chain running
                        // instead of adding another each time this is called.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible or the list is empty,
     * under listIndex. It also saves the playlist's state name and current index in the activity's
     * private preferences; refreshAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        // Save the list position and the state of the current playlist
        if (layoutManager != null) {

            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", trackIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * -1 means the color is derived from the toolbar theme's foreground color; any other value is
     * used as given. The contrast color is computed but only stored, while the play, pause and
     * stop buttons and the two text lines are tinted with themeColor.
     */
    private void applyThemeColor(int selectedColor) {
        if (selectedColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, themeColor keeps its previous value.
            if (themeId != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = selectedColor;
        }

        accentColor = themeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Check to see if the service playlist is the playlist associated with
     * this activity.
     *
     * @return true if this playlist is the active playlist, false otherwise.
     */
    private boolean isServicePlaylistActive() {
        // Equivalence is decided by Playlist.isSamePlaylist, not by identity, so a reloaded copy
        // of the same list still counts as active.
        boolean isServicePlaylistActive = false;

        if (audioService != null && playlist != null) {
            isServicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isServicePlaylistActive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar into its stub, wires the buttons and the list, restores saved
        // state, and then chooses how the playlist is obtained.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio86154_activity_title);

        // Resolve the stub for the music controls
        ViewStub viewStub = (ViewStub) findViewById(
                R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // Inflate the actual music controls
            viewStub.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                // Something went wrong, so just get rid of the inflater stub
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // Indicate the the content of each item will not affect the view size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppUtils.getAppId(this);

        // Look for old track info dialog
        boolean gettingTrackInfo = false;

        // Restores track info fields, the title line and the refresh flags. A saved
        // GettingTrackInfo item means a fetch was running, which later makes the playlist load use
        // a zero maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            AudioItem previousItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoItem = previousItem;
            if (previousItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            //
            //  Preserve the fact that we were in progress
            //
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist.
        boolean isExpanding = Radio86154_PlaylistManager.isLoadingOrExpanding(this);

        if (!isExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86154_track_types, R.array.Radio86154_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load asks for a maximum age of 0 instead of 86400000 ms whenever the track
                // info dialog was showing or a fetch was pending.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built synchronously from the four track
                // resource arrays and shown at once, with repeat OFF and the current shuffle mode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Radio86154/radio_playlist_438101_260045_86154";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio86154_track_files,
                        R.array.Radio86154_track_titles, R.array.Radio86154_track_descriptions,
                        R.array.Radio86154_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh launch while the manager is busy, the expandable flags are computed here;
            // after recreation they come from the bundle instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86154_track_types, R.array.Radio86154_track_files);
            }

            // An expand in progress shows the spinner, deferred until the menu exists if
            // necessary.
            if (Radio86154_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Reconciles the cache service with the playlist in the background. It clears cached flags
     * whose file is gone or whose caching is disabled, starts queued downloads when auto-download
     * is on, resets PLAYING or STREAMING entries that are not the playing track, and sets the
     * playing track's status. It returns whether anything changed, so onPostExecute can redraw.
     * The activity field must be assigned before execute, because doInBackground reads it without
     * a check.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {

        Radio86154 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            boolean updated;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isMyServicePlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When our list is not the one playing, an empty item is compared against, so
                    // no track here counts as playing.
                    AudioItem playingItem = isMyServicePlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int entries = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < entries && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisTrackPlaying = item.isSameAs(playingItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem activeItem = activity.cacheService.getItem(uri);

                                // the cached file may have been removed behind the cache service's back
                                if (activeItem.cached && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState status = activeItem.state;
                                if (downloadQueueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    // don't download live streams
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isMyServicePlaylistActive || !thisTrackPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // is it our playing track?  if so update its state
                            if (isMyServicePlaylistActive && thisTrackPlaying) {
                                // The playing track becomes STREAMING or PLAYING depending on
                                // whether the service streams it, or PAUSED when paused; a stopped
                                // track keeps its status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the stale cached flags are cleared and
                    // no statuses are changed.
                    int entries = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < entries && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setCached(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updated = (Boolean) obj;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private boolean cachedFileExists(String uri) {
        // An empty or null uri, or a missing cache service, counts as not cached, and no file path
        // is built in those cases.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than the
     * given age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter triggers a full expand.
     */
    private void loadPlaylist(long loadPlaylistMaxAgeMs) {
        Intent intent = new Intent(this, Radio86154_PlaylistManager.class);
        intent.setAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86154_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", loadPlaylistMaxAgeMs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or hands the existing one the new playlist. It then
     * scrolls back to the saved listIndex and runs a pending auto-play if the service is stopped,
     * or paused on another list.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86154);
                recyclerView.setAdapter(audioListAdapter);
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                if (audioListAdapter != null)
                    audioListAdapter.updatePlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int viewOffset = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(viewOffset);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service paused on our own list is left alone, so reloading the playlist does
                // not restart a track the user paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The mode is taken from the local playlist first, then from the service, and SEQUENTIAL
        // is used when neither exists.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Builds a playlist skeleton with the id, modes and class name, places it in the manager's
     * static slot, and asks the manager to expand the track arrays and save the result. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86154_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio86154/radio_playlist_438101_260045_86154";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // The skeleton is stored before the intent is started, so it is already in place when the
        // service handles the request.
        Radio86154_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86154_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86154_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86154_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86154_track_types);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86154_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private void showRefreshProgress() {
        // If the menu has not been created yet, the request is remembered, and onCreateOptionsMenu
        // starts the spinner once the refresh item exists.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // The deferred request is cleared too, so a later menu creation does not start a spinner
        // for an operation that has finished.
        startProgressWhenReady = false;
    }

    /**
     * Moves the local cursor and takes the item from the adapter. Nothing more happens when there
     * is no adapter item or no service; otherwise the service gets our playlist and a play intent
     * for that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the title view makes updateNowPlaying set the new track's title.
            trackTitleView = null;
            // Without a binding, the same play intent is used to bind, and onServiceConnected
            // refreshes the screen; when bound, the screen is refreshed directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The current playlist goes into the manager's static slot before the save intent starts, so
     * the manager writes this instance to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(this, Radio86154_PlaylistManager.class);
        intent.setAction("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.action.SAVE");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86154_playlist.json");
        Radio86154_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /*
     * Puts the loaded playlist on the service, keeping the service's current
     * track and state if it was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list that is not equivalent, the service is left
        // untouched. For an equivalent copy, the playing position is carried over: the service's
        // own index is kept if it still points at the playing item, otherwise the item is searched
        // in the new list, first by item and then by uri. For example, index 4 that now holds
        // another track gives way to the search result. The playback state is copied and the new
        // list is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist tmp = audioService.getPlaylist();
            if (tmp != null) {
                Playlist.checkState();
                // When the service already holds our current instance, no index search is needed;
                // only the state is copied.
                if (!tmp.equals(playlist)) {
                    if (!tmp.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int savedCurrentTrack = tmp.getCurrentIndex();
                    if (savedCurrentTrack == -1
                            || !AudioItem.areSame(tmp.getItem(savedCurrentTrack), audioService.getCurrentItem())) {
                        // search the new playlist for the playing track
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            savedCurrentTrack = newPlaylist.indexOf(audioItem);
                            if (savedCurrentTrack == -1) {
                                savedCurrentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            savedCurrentTrack = -1;
                        }
                    }

                    // An index of -1, or one past the new list's end, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(savedCurrentTrack)) {
                        newPlaylist.setCurrentIndex(savedCurrentTrack);
                    }
                }

                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling goes to the separate cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        Dialog permissionDialog = builder.create();
        permissionDialog.show();
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone, so only a reported PHONE_TYPE_NONE
        // blocks the ringtone item.
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android 6.0 (API 23) this permission is granted at install, so the check only
        // runs on newer versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Requires mounted external storage and a valid track. Live streams are refused, and the
     * ringtone type also needs telephony, while notification and alarm sounds do not. The work
     * itself is handed to SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        String ringtone = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtone = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtone = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtone = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
        }

        return ringtone;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings page for
     * this package, and the result comes back to onActivityResult under REQUEST_WRITE_SETTINGS;
     * any other button or a cancel clears the pending request.
     */
    private void requestWriteSettings(int code, int trackIndex) {
        pendingPermissionType = code;
        pendingPermissionIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * If storage permission is missing, it shows an explanation first when the platform advises it
     * and then requests with the code, whose result arrives in onRequestPermissionsResult. If the
     * permission is already granted, the sound is set immediately and the pending request is
     * cleared.
     */
    private void requestStoragePermission(int code, int trackIndex) {
        pendingPermissionType = code;
        pendingPermissionIndex = trackIndex;

        // Check if the permission is granted. If not, request it.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType at click
                                // time; it equals code unless another request has replaced it in
                                // the meantime.
                                ActivityCompat.requestPermissions(Radio86154.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        code);
            }
        } else {
            switch (code) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu; -1 and unknown groups go to
        // super.
        int trackIndex = item.getItemId();
        boolean handled = false;

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_MARK_FOR_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.source.isLive()) {
                        // When the cache service is bound it downloads directly; otherwise a
                        // DOWNLOAD intent starts the service so the request is not lost.
                        if (cacheService != null) {
                            cacheService.download(
                                    audioItem.uri,
                                    false,
                                    true);
                        } else {
                            // let's make sure the cache service does this download
                            final Intent intent = new Intent(
                                    "com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.mivorio.dev260045.app438101.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                    true);

                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_MARK_FOR_DOWNLOAD_DEFAULT:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(
                                    audioItem.uri,
                                    false,
                                    false);
                        } else {
                            //  let's make sure the cache service does this download
                            final Intent intent = new Intent(
                                    "com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.mivorio.dev260045.app438101.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_REMOVE_FROM_DOWNLOAD_QUEUE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(trackIndex);
                break;

            case CONTEXT_MENU_GROUP_PLAY_NOW:
                playTrack(trackIndex);
                break;

            case CONTEXT_MENU_GROUP_PAUSE_PLAYBACK:
                // Pause and stop act only when the service plays our list and this row is the
                // current track, so a menu on another row has no effect.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_STOP_PLAYBACK:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    final Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_RESTART_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean refreshUI;
                    // For the current track of our playing list, the player is released and the
                    // saved progress is reset to 0. For any other track, only the progress is
                    // reset, which needs the cache service; the list redraws only when something
                    // changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.release();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(trackIndex), 0);
                        }
                        refreshUI = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(trackIndex), 0);
                        refreshUI = true;
                    } else {
                        refreshUI = false;
                    }

                    if (refreshUI) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_REMOVE_FROM_PHONE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            // let's make sure the cache service does this delete
                            final Intent intent = new Intent(
                                    "com.mivorio.dev260045.app438101.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.mivorio.dev260045.app438101.extra.FROM_URI",
                                    audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Storing the item before showing the progress dialog matters, because
                        // onPrepareDialog reads trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (!showRingtoneMenu)
                    break;

                // Write-settings access is secured first, and the storage permission step follows,
                // either directly or after returning from the settings screen.
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                } else{
                    requestWriteSettings(PERMISSION_REQUEST_RINGTONE, trackIndex);
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (!showNotificationMenu)
                    break;

                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                } else{
                    requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (!showAlarmMenu)
                    break;

                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_ALARM, trackIndex);
                } else{
                    requestWriteSettings(PERMISSION_REQUEST_ALARM, trackIndex);
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (!showShareInContext)
                    break;

                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The share text uses the same format as the now-playing line, with
                        // "listening to" plus the app name as the fallback.
                        String text = nowPlayingText(audioItem);

                        // if there's no text in the title use the default title
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appId));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;

            default:
                // Unknown groups return super's result directly, skipping the handled flag below.
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity manages these dialogs and reuses each one until removeDialog. The progress
        // dialog is removed after every fetch, so it is rebuilt and onPrepareDialog starts a new
        // fetch each time.
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // saved as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item;
                        // nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView descText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoArtist);
                        descText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                descText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoAlbum);
                        descText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                descText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoYear);
                        descText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                descText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoShoutcast);
                        descText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                descText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // this restores the saved offset after rotation, and showTrackInfo
                            // sets it to 0 for a fresh dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use ShoutcastInfoTask unless their URL equals lastBad7Html, in which
            // case empty info is shown at once. Other tracks use an asset or remote tag task.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        ShoutcastInfoTask.ShoutcastInfoListener callback = new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info) {
                                // remember a stream without usable metadata
                                if (info == null) {
                                    // A null result records this URL, so the next request for the
                                    // same stream skips the network fetch.
                                    lastBad7Html = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onTrackInfoError(String url) {
                                onTrackInfoLoaded(null);
                            }
                        };

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoTask.TrackInfoTaskListener callback = new TrackInfoTask.TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfoLoaded(AudioTags info) {
                            // Loaded tags are not used; the dialog is filled from the item with
                            // empty stream info, and an error passes null, which updateTrackInfo
                            // treats the same way.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        @Override
                        public void onTrackInfoError(String filePath) {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String assetFile = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Assets are opened as folder/uri when the playlist has a non-empty
                            // folder, otherwise by uri alone.
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + assetFile : assetFile;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }

            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }

        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work through the handler. The posted step
     * removes the progress dialog, fills the fields, resets the scroll to 0, marks the dialog as
     * showing and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    updateTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updateTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Empty info is recognised by identity with ShoutcastInfo.empty(). With real info, a
        // non-empty song title is added below the track title after a blank line: title "X" and
        // song "Y" give "X", two line breaks, then "Y". The stream section then lists status,
        // listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String eol = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A streamStatus of 0 shows the offline text; any other value shows online.
            trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + eol
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + eol
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))
                    + eol
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))
                    + eol
                    + getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied, so those dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url) {
        // A null URL is never new, and a URL equal to lastBad7Html is not new.
        return url != null && !url.equals(lastBad7Html);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // A cancelled request delivers empty arrays and sets nothing. A grant sets the sound for
        // the stored track index, and the pending request is cleared in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, 
            int resultCode,
            Intent data) {

        // Back from the settings screen: if writing is now allowed and a request is still pending,
        // the storage permission step follows; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.mivorio.dev260045.app438101.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist, sync it
     * to the service and redraw; only LOADED also saves the file and restarts blinking, and only
     * EXPANDED hides the spinner. NOT_LOADED falls back to a full expand, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist is replaced, so it compares the service
                // against the previous list; a service with no playlist also counts as ours.
                boolean isMyServicePlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the new list keeps the old list's
                // shuffle choice while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist tempPlaylist = Radio86154_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter refresh, so the current index
                    // carried over from the service is in place when the rows redraw.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylistFile();

                    if (isMyServicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restart the Pause indicator animation (blinker)
                    if (audioService != null && isServicePlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isMyServicePlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist tempPlaylist = Radio86154_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isMyServicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();

            } else if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved

            } else if ("com.mivorio.dev260045.app438101.Radio86154.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent
                        .getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; a
                    // missing extra is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar color was found, and the control bar background is left unchanged;
        // textColor is still applied, where -1 makes applyThemeColor use the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

}
