/*
 * Runs a radio track list screen: a RecyclerView of playlist entries with play, pause and stop
 * controls, kept in step with a bound audio playback service and an audio cache service. onStart
 * binds both services and registers three broadcast receivers, and onStop unbinds and unregisters
 * them, so playback state, track text and playlist load results reach the screen only while it is
 * started. The playlist is either built at once from resource arrays or loaded and expanded by a
 * playlist manager service, which hands the result back through a static current playlist plus a
 * broadcast. Per-track context menus lead to track info dialogs filled by background tasks, to
 * sharing, to cache downloads, and to setting a track as a system sound after a write-settings and
 * storage permission chain.
 */
package com.mivorio.dev260045.app438101;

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
 * Listens for taps on its own control buttons and, through the adapter's callbacks, for row taps
 * and row context menus; playback actions end up either as an Intent sent to the audio service
 * class with startService or as a direct call on the bound service object.
 */
public class Radio183543 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Group ids of the row context menu: onContextItemSelected switches on the group to pick the
     * action, while the item id of each entry carries the track index it was built for, so one
     * constant covers every row.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Request codes for the permission round trip; the same value is kept in pendingRequestCode
     * and later chooses which RingtoneManager type setAsRingtone gets (1 ringtone, 2 notification,
     * 3 alarm).
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Managed dialog ids: showDialog builds the dialog in onCreateDialog, and onPrepareDialog runs
     * on every show, which is where the track info text is filled in and where the info fetch
     * behind the progress dialog is started.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; its result returns through
     * onActivityResult, which then continues with the storage permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppId; used to look up the app name for
     * the share fallback text.
     */
    int appIndex = -1;
    /**
     * Carry the chosen sound action and track row across the confirm dialog, the settings screen
     * and the permission prompt, because those answers arrive in separate callbacks; -1 in both
     * means nothing is pending, and the callbacks that end the chain (grant, denial, cancel,
     * dismissal) put them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set by onToolbarSwatchReady and painted behind the control bar.
     */
    private int swatchColor;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors for the controls; applyThemeColor replaces textColor from the toolbar theme
     * or the swatch callback and derives tintColor from it.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Last text given to setTrackTitle; it survives recreation through the saved state and is
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * serviceBinding goes true as soon as bindService is called, before the connection arrives, so
     * a second onStart does not bind again while the first bind is in flight; onStop clears both
     * flags after unbinding a bound service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The system sound actions are offered in the row menu only when their flag is true, and
     * onContextItemSelected checks the flag again before acting; share starts out enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareOnActionBar = false;

    /**
     * Set from the binder's service reference in onServiceConnected and dropped in onDestroy;
     * nearly every playback method checks it for null first because it stays null until the first
     * bind completes.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; when the service object is missing, the download and delete
     * actions fall back to start-command Intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Created and registered in onStart only when null, then unregistered and nulled in onStop, so
     * each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Phase of the paused blink: each BlinkTimer tick shows the time when true, hides it when
     * false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Built while the activity is constructed, so it is tied to the main thread's looper;
     * background task callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int lastRotation = -1;

    /**
     * Connection to the playback service; the same object is used for every bind and unbind so
     * unbindService in onStop matches the bind made in onStart or playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through its serviceRef holder, so the cast only
            // works for a binder the audio service returned; if the holder yields null,
            // audioService is null and the null checks below skip the playlist sync.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, before the playlists are reconciled, so the
            // current title and time show even when the two playlists differ.
            refreshPlayerUi();

            // A service that was already paused on this playlist gets the blinking time display
            // back after the screen is recreated.
            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists: when the service already holds a non-empty list that
            // isSamePlaylist matches, this screen adopts the service's object so both share one
            // current index and state; when the service holds nothing, this screen's list is
            // handed over. A non-empty service list for a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted object so the rows show the
                        // service's current track and state.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending auto-play starts from row 0 once both service and playlist exist, and
                // the flag is cleared so a later reconnect does not start it again.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it asks the service to load this screen's cache
     * record file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Radio183543_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playlistHolder = null;
        }
    };

    /**
     * Blink action run by BlinkTimer while playback is paused. blinkOn starts false, so the first
     * tick hides the time and the next shows it again; the Preparing, Stopped and Playing states
     * stop the timer and force the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling progress tick: it reads the service position, shows it, and posts itself
     * again 1000 ms later only while the service reports playing, so a pause or stop ends the
     * chain without an explicit cancel. A position of -1 from the service shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int playPos = audioService.getCurrentPosition();
                    if (playPos != -1) {
                        seekBar.setProgress(playPos);
                        setTimeText(TimeFormatter.format(playPos));
                    }
                    else {
                        seekBar.setProgress(playPos);
                        setTimeText("0:00");
                    }
                    // seekBar is only set by the Stopped broadcast and nulled in onStop, so most
                    // ticks take the else branch below and drive the time text alone.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // setTimeText looks timeView up when it is still null, before the repost below
                    // uses it.
                    final int playPos = audioService.getCurrentPosition();
                    if (playPos != -1) {
                        setTimeText(TimeFormatter.format(playPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Text of the track info dialog, filled by showTrackInfo or showTrackTags and read by
     * onPrepareDialog; all of it goes into the saved state so a recreated screen can show the same
     * dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the info dialog, created in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look its child views up.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, read in onSaveInstanceState and replayed by a
     * posted scrollTo; reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; onPrepareDialog reads it to start the fetch, the result
     * callbacks clear it, and it is saved as a Parcelable so a progress dialog restored after
     * recreation can start the fetch again.
     */
    AudioItem trackInfoItem = null;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * URL of the last failed info fetch; the failure callbacks write it on the main thread through
     * handler, and isNewBadHtml compares against it so a stream that already failed is not queried
     * again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; OK and cancel clear it, and it is saved so the dialog
     * reappears after recreation.
     */
    boolean showingTrackInfo = false;
    /**
     * True when the track resources need the playlist manager's load and expand path rather than a
     * direct build; saved in the instance state and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it then.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the toolbar keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item of the current options menu, or null when the menu removed it or has not been
     * built yet.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start row 0 once both the playlist and the service are ready; refreshList and
     * onServiceConnected each check it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * This screen's playlist; after onServiceConnected or a merge it may be the very object the
     * service holds, so changes to it (current index, modes) can also reach the service.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHolder;

    /**
     * Looked up lazily; seekBar is found only in the Stopped branch of the broadcast receiver, and
     * onStop drops seekBar and trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;

    /**
     * Found in onCreate and wired to this activity's onClick; updatePlayPauseButtons looks them up
     * again if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions (RecyclerView.NO_POSITION is -1) are ignored, so a tap on a row with
        // no adapter position does nothing.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds a row's context menu; every item takes the row's track index as its item id, which
     * onContextItemSelected reads back. For an index the playlist does not hold the menu stays
     * empty, and the info entry appears only when the item itself exists.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        boolean validTrack = false;
        if (playlist != null) {
            validTrack = playlist.isValidIndex(trackIndex);
            if (validTrack) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
            }
        }

        if (validTrack) {
            // The ringtone entry also requires hasPhoneService, matching the check setAsRingtone
            // makes for the ringtone type.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text as "title (artist, album, year)", leaving out blank parts and the
     * brackets when all three are empty, and appends the URI for web links. With artist "A"
     * and no album or year the result is "Song (A)". With no title, the URI alone is used.
     */
    private String getNowPlayingText(AudioItem track) {
        String caption = "";
        if (track != null) {
            caption = track.title;
            // The locals duration, size and bitrate below hold the track's artist, album and year.
            // With title "Song", album "B" and no artist or year, the else-if path gives "Song
            // (B)"; with artist "A", album "B" and no year it gives "Song (A, B)".
            if (caption != null && caption.length() > 0) {
                String duration = track.artist;
                String size = track.album;
                String bitrate = track.year;
                boolean haveDuration = duration != null && duration.length() > 0;
                boolean haveSize = size != null && size.length() > 0;
                boolean haveBitrate = bitrate != null && bitrate.length() > 0;
                if (haveDuration || haveSize || haveBitrate) {
                    caption += " (";
                    if (haveDuration) {
                        caption += duration;
                        if (haveSize) {
                            caption += ", " + size;
                        }
                        if (haveBitrate) {
                            caption += ", " + bitrate;
                        }
                    }
                    else if (haveSize) {
                        caption += size;
                        if (haveBitrate) {
                            caption += ", " + bitrate;
                        }
                    }
                    else if (haveBitrate) {
                        caption += bitrate;
                    }
                    caption += ")";
                }
                // The URI goes after the bracket part with one space; caption cannot be empty here
                // because the title was non-empty.
                if (track.hasUri()) {
                    if (caption.length() > 0) {
                        caption += " ";
                    }
                    caption += track.uri;
                }
            }
            else {
                String path = track.uri;
                if (path != null && path.length() > 0) {
                    caption = track.uri;
                }
                else {
                    caption = "";
                }
            }
        }
        // Every path, including a null track, wraps the caption in the listening_to string.
        return getString(R.string.listening_to, caption);
    }

    /**
     * Step of setting a system sound once write-settings is allowed: the request is parked in the
     * pending fields, then either the sound is set at once (permission already held) or a
     * permission prompt is raised, preceded by a confirm dialog when the system says a rationale
     * should be shown. The prompt's answer comes back in onRequestPermissionsResult, which reads
     * pendingTrackIndex.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode holds this call's requestCode, set at the
                                    // top of the method.
                                    ActivityCompat.requestPermissions(Radio183543.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                // The negative button and any other answer drop the pending
                                // request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(Radio183543.this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Permission already held: the sound is set right away and the pending fields are
            // cleared, since no prompt callback will follow. Codes other than the three sound
            // codes set nothing.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read this screen's saved playlist file, passing the age
     * limit in milliseconds, so 86400000 stands for 24 hours. The reply arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist from resources instead.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.action.LOAD", null,
            this, Radio183543_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio183543_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Shows stream info for a live track. Called from the stream info task's listener, so the
     * dialog work is posted to handler; the task and item fields are cleared first so a later
     * cancel or save finds no fetch in progress. Only the shared ShoutcastInfo.empty() instance
     * counts as no info, because the check compares references.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // With a song title, the dialog title becomes the track title, a blank
                        // line, then the song title, e.g. "Radio X", "", "Song". The stats block
                        // is five lines: online or offline from a non-zero streamStatus, current
                        // and unique listeners, peak, max and bitrate.
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast =
                            (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                            +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                            +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                            +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                            +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * The tags of a file track, shown the way showTrackInfo shows a stream's figures; called on the
     * main thread, the dialog work is posted like there.
     */
    private void showTrackTags(final AudioItem track, final AudioTags tags) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    trackInfoTitle = tags.getTitle();
                    trackInfoArtist = tags.getArtist();
                    trackInfoAlbum = tags.getAlbum();
                    trackInfoYear = tags.getYear();
                    trackInfoShoutcast = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist (they may be the
     * same object), then stores its enum name under PLAYLIST_MODE in the shared preferences file
     * of that name, with commit so the write is finished before returning. The toast appears only
     * for a non-empty message; the options menu passes null for a silent change.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = Radio183543.this.getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service gets the mode through its setRepeatMode
     * method and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = Radio183543.this.getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share confirmListener, so callers switch on the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); cancelListener covers back-key and outside-tap dismissal, which press
     * no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setMessage(message);
        AlertDialog dlg = alert.setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create();
        dlg.show();
    }

    /**
     * Shows exactly one of play and pause. The playing flag is ANDed with isPlaybackActive, so
     * when the service plays another playlist this screen shows play: playing=true with a
     * different service playlist gives play VISIBLE and pause GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and is not the one that last failed; onPrepareDialog uses it
     * to skip a network fetch for a stream that failed before and show empty info instead.
     * Example: after a failed fetch of URL U, lastBadHtml is U, so asking for U again gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean okToGet = html != null && !html.equals(lastBadHtml);
        return okToGet;
    }

    /**
     * Used on API 23 and later when the app may not write system settings: after the confirm
     * dialog, the system's manage-write-settings screen opens for this package, and its result
     * returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which moves on to the storage
     * permission using the parked pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected in it.
    private void mergeTracks(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Playlist.checkState() is called before equals() compares the playlists.
                Playlist.checkState();
                // Index adjustments apply only when the service holds a list that is not equal to
                // this screen's; with an equal list the new one is handed over as it is, apart
                // from the state copy below.
                if (!svcPlaylist.equals(playlist)) {
                    // A service list for an unrelated playlist is left in place: the method
                    // returns without handing the new list over.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item, then by URI. Example: service index 4 no longer matches
                    // and the playing item's URI sits at row 2 of the new list, so row 2 becomes
                    // current; with nothing found the index is -1 and the new list's own index is
                    // left alone.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows render the right
                // play or pause state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Also reached when the service has no list at all, which is how a first load reaches
            // the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of stacking toasts;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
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
     * toolbarColor -1 means derive: the foreground color of the toolbar theme is used, and if the
     * theme attribute resolves to 0 the previous textColor stays. Any other value is used as
     * given. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape
     * and replaces its color, and the title and time text get the same color.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themed = ThemeUtils.getThemedContext(this, themeRes);
                textColor = ThemeUtils.getForegroundColor(themed);
            }
        }
        else {
            textColor = toolbarColor;
        }
        tintColor = textColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeRes);
            tintColor = ThemeUtils.getContrastColor(themed, textColor);
        }
        ImageView icon;
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }
        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, each failure ending with a long toast: external storage mounted, a
     * playlist, an item at the index, not a live stream, and a phone radio when the type is a
     * ringtone. The work itself runs in SetRingtoneService, which gets the item, the playlist's
     * folder and the RingtoneManager type; its outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.source.isLive()) {
                        String toneTypeStr = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, toneTypeStr), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Radio183543.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String toneTypeStr = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, toneTypeStr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and keeps it; does nothing if the layout has none.
     */
    private void setTimeText(String posText) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(posText);
        }
    }

    /**
     * Starts a row: the local current index moves even if nothing can be played, then, when the
     * adapter has an item at the index and the service exists, the service gets this playlist and
     * a play command carrying the index. Starting the service with startService keeps it running
     * on its own beyond the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, Radio183543.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi write the title again, since it
            // only sets the title when trackTitleView is null.
            trackTitleView = null;
            // When not bound, the same play Intent is used to bind; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Keeps the text in statusText as well, so it can be saved and compared even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager service: an
     * empty playlist carrying this screen's id, modes and class name is published as the manager's
     * current playlist, and the EXPAND Intent names the resource arrays to fill it from, the file
     * to write, and that it should be saved after expanding. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the toolbar spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio183543_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Radio183543/radio_playlist_438101_260045_183543";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Radio183543_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183543_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183543_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183543_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183543_track_types);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio183543_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the existing
     * one, so the RecyclerView keeps its adapter and layout manager. Then it scrolls to the row
     * saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Radio183543.this, Radio183543.this, Radio183543.this, playlist, R.layout.audio_list_row_radio183543));
            }
            else {
                final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(playlist);
                }
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending auto-play starts row 0 when the service is stopped, or paused on a
            // different playlist; a service paused on this same playlist is left paused. The flag
            // is cleared either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean serviceIsIdle = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsIdle)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The mode comes from this activity's playlist, then the service, and is SEQUENTIAL when
     * neither exists; the saved PLAYLIST_MODE is not read back here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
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

    /**
     * Saves the first fully visible row (0 when none is) and, when there is a playlist, its state
     * name and current index into this activity's own preferences file; refreshList reads
     * listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final LinearLayoutManager layoutMgr = layoutManager;
            int listIndex = layoutMgr.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and plays the playlist this screen shows, as judged by
     * isSamePlaylist; many controls fall back to local-only behavior when false.
     */
    private boolean isPlaybackActive() {
        boolean active = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Counts as having phone service unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing manager is treated as having service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Puts an indeterminate progress view in place of the refresh item. If the menu is not built
     * yet, only the pending flag is set, and onCreateOptionsMenu calls this again once refreshItem
     * exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending request, so a spinner asked for before the
     * menu existed is not shown later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        refreshProgressPending = false;
    }

    /**
     * Acts only when the service plays this screen's playlist. An active service shows its
     * position (0:00 for -1) and, while playing, restarts the progress tick; removeCallbacks first
     * keeps ticks from doubling when this runs several times. The title is written only when no
     * title view is cached.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                final int playPos = audioService.getCurrentPosition();
                if (playPos != -1) {
                    setTimeText(TimeFormatter.format(playPos));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist slot rather than
     * the Intent, and that slot is filled before the SAVE command is started.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.action.SAVE", null,
            this, Radio183543_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio183543_playlist.json");
        Radio183543_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here: if the grant now holds and a sound
     * request is parked, the flow goes on to the storage permission step; otherwise the parked
     * request is dropped. Every result then also reaches the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by id; play, pause and stop do nothing while no service exists.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this screen's playlist to the service first, so the play command
                    // applies to it, and resumes at the playlist's current index (0 without a
                    // playlist).
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getActionPlay(), null, Radio183543.this, audioService.getClass());
                        int playIndex = 0;
                        if (playlist != null) {
                            playIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", playIndex);
                        intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getActionPause(), null, Radio183543.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getActionStop(), null, Radio183543.this, audioService.getClass()));
                    }
                    break;
                // Prev and next go through the service when it plays this playlist; otherwise only
                // this screen's current index moves and the rows redraw, with no playback started.
                case R.id.prev:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getActionRewind(), null, Radio183543.this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getActionSkip(), null, Radio183543.this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other
                    // than SEQUENTIAL turns shuffle off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves the playlist's repeat mode on to the next one in the cycle.
                    final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the track index set in onCreateTrackMenu, and the group id picks the action.
     * Each known group counts as handled even when its feature flag is off or the action finds
     * nothing to do, so those items never reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound actions first need the write-settings grant on API 23 and later;
                        // with it, the storage permission step follows, and without it the
                        // write-settings screen is offered first.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // Share text comes from getNowPlayingText for this row and is sent
                                // as plain text through ACTION_SEND.
                                String caption = getNowPlayingText(track);
                                if (caption.length() == 0) {
                                    caption = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, caption);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
                // trackInfoItem and launches the matching task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.source.isLive();
                            trackInfoItem = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                // Download-and-play, download and delete prefer the bound cache service; without
                // it, the same request goes to AudioCacheService as a start command carrying the
                // track URI and, for downloads, an AUTOPLAY flag. Live streams and tracks not
                // marked cacheable are skipped.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_PLAY_TRACK:
                    playTrack(trackIndex);
                    handled = true;
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(trackIndex);
                    handled = true;
                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service plays; other rows are ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean setPause = currentTrack && playlist.isCurrentIndex(trackIndex);
                        if (setPause) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getActionPause(), null, Radio183543.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean setStop = currentTrack && playlist.isCurrentIndex(trackIndex);
                        if (setStop) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getActionStop(), null, Radio183543.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Reset releases the service's player when the row is the one playing, and resets
                // the row's cache progress to 0 when the cache service is bound; the rows redraw
                // when anything changed.
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean setStop = currentTrack && playlist.isCurrentIndex(trackIndex);
                        if (setStop) {
                            needUpdate = true;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        // Unhandled items, and everything in other groups, go to the base class.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: the control stub is inflated and the buttons wired, the
     * list gets its layout manager, saved state is restored, then the playlist is built or
     * requested, and finally ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio183543_activity_title);

        // The stub becomes radio_controls; setInflatedId(NO_ID) lets the inflated root keep the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so setHasFixedSize lets it skip
        // relayout on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppUtils.getAppId(this);
        }

        boolean trackInfoReady = false;
        // Restores the info dialog state and flags. trackInfoReady is true when an info dialog was
        // open or a fetch was in progress; LastBad7Html is the key the value is saved under in
        // onSaveInstanceState, and the two keys must stay equal.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoReady = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play starts off false on each create, whatever the saved state held.
        autoPlayPending = false;

        // If the manager is not already loading, the playlist is requested: expandable resources
        // go through the saved-file load (and expansion if that load fails), while plain resources
        // are turned into a playlist here and shown at once.
        if (!Radio183543_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio183543_track_types, R.array.Radio183543_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit for the saved file: 0 when an info dialog or fetch was restored,
                // otherwise 86400000. Example: a fresh start with no saved state gives
                // trackInfoReady false, so 86400000 is passed; a restore with an open info dialog
                // gives 0.
                long maxPlaylistAge = trackInfoReady ? 0 : 86400000L;
                if (!showingTrackInfo && !trackInfoReady) {
                    maxPlaylistAge = 86400000L;
                }
                loadPlaylist(maxPlaylistAge);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio183543/radio_playlist_438101_260045_183543";
                final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio183543_track_files,
                    R.array.Radio183543_track_titles, R.array.Radio183543_track_descriptions, R.array.Radio183543_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, this screen waits for its broadcast, which the receiver
            // registered in onStart picks up; only a fresh start recomputes the flags, and an
            // ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio183543_track_types, R.array.Radio183543_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio183543_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until the swatch callback supplies
        // a color.
        applyThemeColor(-1);
    }

    /**
     * Activity-managed dialogs: each is built here once per id and reused for later shows until
     * removeDialog discards the cached instance, after which the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(this).setCancelable(true);
                dialog = alert.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            // OK and cancel both clear showingTrackInfo so the dialog is not
                            // brought back after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running fetch and drops the item, so no
                        // info dialog follows; with no task set, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * share stays only when shareOnActionBar is set, pinned to the action bar with its icon;
     * refresh stays only when needRefreshAction is set. A spinner requested before this point is
     * shown now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu through its own three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running info task is cancelled so no result is delivered to this finished screen, and
     * audioService is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Toolbar actions. Share prefers the service's current title plus item URI, falls back to this
     * playlist's current item, and uses the app name when both give nothing. The shuffle items
     * leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String caption = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to the no_track placeholder is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        caption = getString(R.string.listening_to, title);
                    }
                    final AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUri()) {
                        if (caption.length() > 0) {
                            caption += " ";
                        }
                        caption += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    caption = getNowPlayingText(playlist.getCurrentItem());
                }
                if (caption.length() == 0) {
                    caption = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, caption);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, Radio183543.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first so refreshList can scroll back to it after
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Radio183543.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so a later refreshList restores it.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each section and hides the heading, divider and text of any empty
     * one. For the progress dialog, starts the fetch that matches the track: stream info for live
     * tracks, tags from a bundled asset file, or tags from a remote URI; results and errors come
     * back through handler on the main thread.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text rather than hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem track = trackInfoItem;
            if (track != null) {
                boolean liveStream = track.source.isLive();
                if (liveStream) {
                    // A stream whose URL failed before gets an empty info dialog at once instead
                    // of a new request.
                    if (isNewBadHtml(track.uri)) {
                        this.trackInfoItem = track;
                        ShoutcastInfoTask.ShoutcastInfoListener taskHandler = new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(final ShoutcastInfo info) {
                                Radio183543.this.showTrackInfo(track, info);
                            }

                            @Override
                            public void onTrackInfoError(final String url) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Radio183543.this,
                                            R.string.error_not_a_valid_shoutcast_path, Toast.LENGTH_LONG).show();
                                        trackInfoTask = null;
                                        // The failed URL is remembered so the next request for it
                                        // skips the network.
                                        lastBadHtml = url;
                                    }
                                });
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(taskHandler);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.trackInfoItem = track;
                    TrackInfoTask.TrackInfoTaskListener taskHandler = new TrackInfoTask.TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfoLoaded(final AudioTags info) {
                            Radio183543.this.showTrackTags(track, info);
                        }

                        @Override
                        public void onTrackInfoError(final String url) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    Toast.makeText(Radio183543.this,
                                        R.string.no_track_info, Toast.LENGTH_LONG).show();
                                    trackInfoTask = null;
                                    lastBadHtml = url;
                                }
                            });
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is non-empty, e.g.
                    // folder "tracks" and uri "a.mp3" open "tracks/a.mp3". If the asset cannot be
                    // opened, the fetch is abandoned and an error toast is posted.
                    if (track.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(taskHandler);
                        trackInfoTask = task;
                        try {
                            final String path = track.uri;
                            String assetsFile;
                            AssetFileDescriptor fd;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetsFile = folder + "/" + path;
                            }
                            else {
                                assetsFile = path;
                            }
                            fd = getAssets().openFd(assetsFile);
                            task.execute(fd);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Radio183543.this, R.string.error_could_not_read_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskHandler);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        Toast.makeText(Radio183543.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches a granted prompt to setAsRingtone with the parked row; a denial sets nothing. The
     * pending fields are cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: a manager status of EXPANDED expands
     * again and SAVED reloads the file with the same age limit as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio183543_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything the info dialogs need; the scroll offset is read from the live ScrollView
     * only while the info dialog is showing, otherwise no TrackInfoScrollY entry is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds and registers everything that onStop releases, then refreshes the controls. The
     * playback service is bound with a START action and player type extra, and BIND_AUTO_CREATE
     * creates it if needed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver listens for this app's own broadcast actions with the default category and
        // is registered only if not already present.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once with whatever service reference remains; onServiceConnected refreshes
        // again when a new bind completes.
        refreshPlayerUi();
    }

    /**
     * Releases what onStart set up: saves an expandable playlist unless a save is running, cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops cached views, ends
     * the progress tick and hides the spinner. unbindService throws for a connection that is not
     * bound, hence the flag checks.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio183543_PlaylistManager.isSaving(this)) {
            saveCurrentPlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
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
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        // swatch -1 means no swatch color, so the control bar keeps its background; the toolbar
        // color is then applied to icons and text through applyThemeColor, where -1 means derive
        // from the theme.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout ctlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (ctlLayout != null) {
                ctlLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's per-URI records in line with the files on
     * disk and with what the playback service is doing, returning whether any record changed so
     * onPostExecute redraws the rows on the main thread. The loops check isCancelled on every
     * track so onStop's cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        Radio183543 radio;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean UISyncNeeded = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                final boolean enableCache = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    final boolean isActivePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem playingTrack = isActivePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isPlayingTrack = track.isSameAs(playingTrack);
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem item = radio.audioCacheService.getItem(uri);
                                // A record marked cached is cleared when caching is off or its
                                // file is gone from disk.
                                if (item.cached && !(enableCache && radio.audioCacheService != null && isCached(uri))) {
                                    radio.audioCacheService.setCached(uri, false);
                                    UISyncNeeded = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // With auto-download on, a QUEUED record starts its download,
                                // again skipping live and non-cacheable tracks.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        radio.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isPlayingTrack) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        UISyncNeeded = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isActivePlaylist && isPlayingTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        UISyncNeeded = true;
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        UISyncNeeded = true;
                                    }
                                } else if (radio.audioService.isPaused()){
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    UISyncNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the cached flags are checked.
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem item = radio.audioCacheService.getItem(uri);
                                if (item.cached && !(enableCache && radio.audioCacheService != null && isCached(uri))) {
                                    radio.audioCacheService.setCached(uri, false);
                                    UISyncNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (radio.playlist != null) {
                    AudioCacheService service = radio.audioCacheService;
                }
            }
            return new Boolean(UISyncNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean UISyncNeeded) {
            // Redraws only for a run that was not cancelled and changed something, and only while
            // the list view exists.
            if (!isCancelled() && UISyncNeeded && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A path counts as cached when it is non-empty and the file the cache service maps it to
         * exists.
         */
        private boolean isCached(String path) {
            boolean cached = path != null && path.length() > 0
                && new File(radio.audioCacheService.getFilePath(path)).exists();
            return cached;
        }

    }

    /**
     * Reacts to playback service broadcasts only while the service plays this screen's playlist;
     * broadcasts arriving while it plays another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
                    String data = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name: Enum.valueOf throws for a null
                    // or unknown value.
                    switch (AudioService.PlaybackState.valueOf(data)) {
                        // Preparing shows pause right away and resets the time to 0:00 before
                        // audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing restarts the progress tick through refreshPlayerUi and stops any
                        // pause blink.
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink; the progress tick ends by itself because the
                        // service no longer reports playing.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // Rows redraw after every state change so each shows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
                    // Both branches read SEEK_POSITION; the seek bar moves only when it has been
                    // found.
                    int position = 0;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        position = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track placeholder; new text arriving while stopped
                    // blanks the title instead, unless it already shows the placeholder.
                    String data = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                    if (data == null || data.length() == 0) {
                        data = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            data = "";
                        }
                    }
                    setTrackTitle(data);
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title until the next text or state broadcast.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist becomes this screen's,
     * a missing file leads to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares against the old list:
                // true when the service has no list or plays the old one.
                boolean serviceIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio183543_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list gets repeat OFF and the shuffle mode read before the swap
                    // (getShuffleMode saw the old list), then is merged into the service, shown
                    // and saved back.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeTracks(playlist);
                    refreshList();
                    saveCurrentPlaylist();
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();
                    // A paused service on this playlist resumes the blink after the reload.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }
            }
            else if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but with no save here, since expandPlaylist
                // already asked the manager to save after expanding; the spinner is hidden whether
                // or not a playlist came back.
                boolean serviceIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio183543_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeTracks(playlist);
                    refreshList();
                    if (serviceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev260045.app438101.Radio183543.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, ending the spinner.
                final String status = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

}
