/*
 * Runs a radio screen that lists a playlist in a RecyclerView and steers a bound AudioService
 * through play, pause, stop, skip and per-track context actions, while a bound AudioCacheService
 * tracks downloads. Loading, expanding and saving the playlist go to Radio86145_PlaylistManager as
 * started-service intents. The results come back as broadcasts, which PlaylistManagerReceiver uses
 * to replace the playlist, sync it with the service and redraw the list. onStart binds both
 * services and registers three receivers, and onStop undoes each step, so the two must stay
 * paired. Service state broadcasts drive the buttons, seek bar, time text and blinking, alongside
 * the track info dialogs, ringtone setting and sharing.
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
 * Radio activity that plays tracks from a playlist.
 */
public class Radio86145 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Playlist file name sent as the filename extra on every save, load and expand request, so all
     * three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Radio86145_playlist.json";
    /**
     * Cache file name that the cache service is asked to open each time the cache connection comes
     * up.
     */
    private static final String CACHE_FILE = "Radio86145_cache.dat";
    /**
     * Shared preferences file for the shuffle and repeat modes. The list position and player state
     * go through getPreferences instead, which is the activity's own preferences file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev260045.app438101.AudioActivity";
    /**
     * Key for the first fully visible list row. savePosition writes it and refreshList reads it to
     * scroll back, defaulting to row 0.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Key for the playlist's playback state, stored as the enum's name(); written only by
     * savePosition.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    /**
     * Key for the playlist's current index as savePosition reads it; -1 is stored as is when
     * nothing is selected.
     */
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    /**
     * Key under which setShuffleMode stores the mode's enum name.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Key under which setRepeatMode stores the mode's enum name.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * String id used for the share fallback text; -1 means not yet looked up. onCreate fills it
     * from AppUtils.getAppId only in that case, so a value set earlier is kept.
     */
    int fallbackTextId = -1;
    /**
     * When true, the next refreshList or service connection that has a playlist starts track 0 and
     * then clears the flag. onCreate resets it to false.
     */
    private boolean startPlaybackPending = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration-change retain and
     * cleared again in onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Created in onCreate. savePosition reads the first fully visible row from it, and refreshList
     * scrolls it back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Menu items
    private MenuItem refreshItem;            // The refresh item in the action bar
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays. It is set when the playlist
     * is expandable and kept across recreation.
     */
    private boolean needRefreshAction;       // True if we should add refresh to action bar
    /**
     * Remembers a spinner request made before the refresh item existed. onCreateOptionsMenu
     * replays it once the menu is built, and it is saved across recreation.
     */
    private boolean refreshSpinning;         // True if the refresh item should show a spinner
    /**
     * Gates the playlist work in onRestart and the save in onStop; computed by
     * Playlist.isExpandable from the track type and file arrays.
     */
    private boolean playlistExpandable;      // True if the playlist can be expanded/refreshed

    /**
     * Replaced wholesale by the manager broadcasts, by the resource build in onCreate, and by the
     * service's own playlist object when both describe the same playlist. It can be null until one
     * of those happens, so its users check it first.
     */
    private Playlist playlist;        // The current playlist for this activity
    /**
     * Set from the binder when the player connection comes up and dropped in onDestroy; a service
     * disconnect does not clear it.
     */
    private AudioService audioService; // The audio service we communicate with
    /**
     * Set when the cache connection comes up. While it is null, download and delete requests from
     * the context menu go out as started-service intents instead of direct calls.
     */
    private AudioCacheService cacheService; // The (optional) caching service

    // Broadcast receivers that listen for messages from the service(s)
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while its receiver is registered. onStart creates and
     * registers it when null, and onStop unregisters and nulls it, which prevents a second
     * registration of the same kind.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background cache sync task; onStop cancels it with interruption and drops the reference.
     */
    private CacheStateTask cacheStateTask;   // Task that syncs items with the cache store

    // State used when displaying TrackInfo
    int trackInfoScrollY;             // Last known scroll Y of track info pane
    /**
     * The track info strings are filled by applyTrackInfo, saved and restored across recreation,
     * and read by onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;            // To store the track info title
    String trackInfoAlbum;            // To store the track info album
    String trackInfoArtist;           // To store the track info artist
    String trackInfoYear;             // To store the track info year
    String trackInfoShoutcast;        // To store the track info shoutcast info
    String trackInfoDescription;      // To store the track info description
    /**
     * Inflated each time the track info dialog is created; onPrepareDialog and onSaveInstanceState
     * look up its children.
     */
    private View trackInfoView;       // Current view of track info
    /**
     * True from showTrackInfo until the dialog's OK or cancel. On recreation it forces a zero max
     * age playlist load, and while it is true the dialog's scroll offset is saved.
     */
    boolean showingTrackInfo;         // True if we're showing track info
    /**
     * Item whose track info is being fetched. It is set before showDialog so onPrepareDialog knows
     * which fetch to start, and it is parcelled into saved state while non-null.
     */
    AudioItem pendingItem;            // Item currently being dealt with in track info task
    /**
     * Running track info task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;      // Task currently populating pending item
    /**
     * URL that shouldResolve refuses; saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;      // Last URL asked to resolve and got a bad response

    // State associated with permission requests
    private int pendingRequestCode = -1;     // The last recorded pending request
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step; -1 means nothing is pending. They are set before any dialog or request so the later
     * callbacks can finish the job, and cleared once used or declined.
     */
    private int pendingTrack = -1;           // The last pending track index

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode before the service is
     * bound.
     */
    private PlayerType playerType = PlayerType.STREAM; // Default until the preferences are read

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheStore;           // Persistent cache state

    /**
     * These views are looked up lazily by the methods that use them, and a null means look again
     * next time. That is why playTrack and onStop drop trackTitleView, and onStop drops seekBar.
     */
    private SeekBar seekBar;                 // Seek bar (can be null)
    private TextView currentTimeView;        // Current time view (can be null)
    private TextView trackTitleView;         // Title of current track (can be null)

    /**
     * Looked up in onCreate and again lazily in updateControls if still null; every click is
     * routed to onClick.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one showing rather
     * than queuing another.
     */
    private Toast toast = null;              // The current toast

    /**
     * ARGB colors. applyThemeColor rewrites textColor, which tints the play, pause and stop icons
     * and both text views.
     */
    private int textColor = 0xdfffffff;      // Store last known text color
    private int themeColor = 0xdfffffff;     // Store last known theme color
    /**
     * Last swatch passed to onToolbarSwatchReady, used as the controls background; a swatch of -1
     * is ignored.
     */
    private int swatchColor;                 // Store last known swatch color

    // State associated with connecting to the play service
    private boolean serviceBound = false;    // True while we are bound to the audio service
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect, and bindRequested
     * marks a bind in flight. onStart binds only when both are false, and onStop resets both after
     * unbinding so the next start binds again.
     */
    private boolean bindRequested = false;   // True while we are binding to service

    /**
     * True while the cache connection is up. onStart binds only when it is false, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;              // True while bound to cache service
    /**
     * Last text passed to setStatusText. It is saved across recreation and compared with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;               // Current status text

    // Context menu and share options
    private boolean ringtoneEnabled = false;
    /**
     * Context menu feature flags. They decide both which entries onCreateTrackMenu adds and
     * whether onContextItemSelected acts on a chosen entry.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu keeps the share action, shown always with an icon, or removes it.
     */
    private boolean shareVisible = false;

    private static boolean enabled = true;
    /**
     * Shared checker that isParentReachable delegates to.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    // Visibility toggle for the blinking time display
    private boolean blinkOn = false;         // True if time blink is on

    // The current device rotation
    private int lastRotation = -1;

    /**
     * Handler bound to the main thread's looper, where activities are created. It is used to post
     * track info results and error runnables to that thread.
     */
    private final Handler handler = new Handler();

    // Periodically updates the progress bar and time display
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run pushes the service position to the seek bar and the time text. It
            // reschedules itself one second later only while the service is playing, so the loop
            // ends on its own after a pause or stop. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text updates, and the repost goes through
                    // the time view instead.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asynchronously collect cache status information about the cached files.
     *
     * We make sure the track list and progress bars are accurate.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Activity whose fields the task reads. It must be assigned before execute, because
         * doInBackground dereferences it at once.
         */
        Radio86145 radio;           // The asynchronous task needs access to activity state

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean redraw = false;

            if (radio.playlist != null && radio.cacheService != null) {
                // With the cache setting off, wifiAvailable is false, so every entry marked cached
                // is flipped to uncached below, even if its file exists.
                boolean wifiAvailable = CacheSettings.isCacheEnabled();
                // Controls whether queued entries start downloading during this pass.
                boolean isDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // The service's current item only counts when the service holds this same
                    // playlist; otherwise items are compared against AudioItem.empty().
                    boolean isCurrentItemValid = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentItemValid
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int length = radio.playlist.size();
                    // isCancelled() is checked on every iteration, so the cancel in onStop ends
                    // the pass early.
                    for (int ii = 0; ii < length && !isCancelled(); ii++) {
                        AudioItem item = radio.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.cacheService.contains(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Mark items as uncached when their cached file is not usable.
                                    boolean cacheFileExists = wifiAvailable && radio.isCachedFile(uri);
                                    if (!cacheFileExists) {
                                        radio.cacheService.setCached(uri, false);
                                        redraw = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only for a cacheable, non-live
                                // item; a live item stays queued.
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        radio.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    // Items that are not the current item can't be playing.
                                    if (!(isCurrentItemValid && isCurrentItem)) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        redraw = true;
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it was. redraw is set on each write, even when the state
                            // did not change.
                            if (isCurrentItemValid && isCurrentItem) {
                                // Mirror the audio service state on the current item.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        redraw = true;
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        redraw = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    redraw = true;
                                }
                            }
                        }
                    }
                } else {
                    int length = radio.playlist.size();
                    for (int ii = 0; ii < length && !isCancelled(); ii++) {
                        AudioItem item = radio.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.contains(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Mark items as uncached when their cached file is not usable.
                                    boolean cacheFileExists = wifiAvailable && radio.isCachedFile(uri);
                                    if (!cacheFileExists) {
                                        radio.cacheService.setCached(uri, false);
                                        redraw = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService cacheService = radio.cacheService;
                }
            }

            // Boxed result read back by onPostExecute.
            return new Boolean(redraw);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the UI thread. A cancelled task, or a pass with no changes, skips the full
            // adapter redraw.
            boolean redraw = (Boolean) o;
            if (!isCancelled() && redraw) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Helper that checks the play state of the current track and updates the play/pause button state
     */
    private void updatePlaybackStatus() {
        // Does nothing unless the service is playing this activity's playlist, so a service busy
        // with another playlist never drives these controls.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // While the service is active, the time text shows its position, or 0:00 when it
            // reports -1; when it is inactive, the text shows 0:00.
            if (audioService.isActive()) {
                // The title is pushed from here only while no title view is cached.
                if (trackTitleView == null) {
                    setStatusText(audioService.getCurrentTitle());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Calling removeCallbacks before postDelayed keeps repeated calls from stacking
                // extra ticks through this view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The controls follow isPlaying, and updateControls also rechecks that the playlist
            // matches.
            boolean playerActive = audioService.isPlaying();
            updateControls(playerActive);
        }
    }

    /**
     * Save the playlist through the <code>PlaylistManager</code>
     */
    private void savePlaylist() {
        // Save the playlist using the Playlist Manager
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Radio86145_PlaylistManager.class);
        // The playlist itself goes through the manager's static setter, not the intent. It is
        // handed over before startService, and the intent carries only the file name.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILE);
        Radio86145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set the ringtone or other sound for the specified track, requesting permission if necessary
     *
     * @param type The request code (1 ringtone, 2 notification, 3 alarm)
     * @param track The 0-based index of the track
     */
    private void setRingtoneWithPermission(int type, final int track) {
        // The request is recorded first, so every later path (rationale dialog, system request,
        // write-settings return) can read the type and track from the fields.
        pendingRequestCode = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: OK issues the system request with pendingRequestCode as its
                // request code, which onRequestPermissionsResult maps back to a sound type.
                // Cancel, any other button or Back clears the pending request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                Radio86145.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionDialog(message, onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
                // We keep the request vars set so the callback can use them.
            }
        } else {
            // Permission has already been granted so use it.
            switch (type) {
            // Permission is already held, so the type maps straight to its RingtoneManager
            // constant; for example, 2 becomes TYPE_NOTIFICATION. Any other value is ignored, and
            // the pending fields are cleared afterwards in every case.
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break; // Ignore unknown request code
            }
            // Permission granted and task done so clear the pending variables.
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Set the ringtone or other sound for the specified track
     *
     * @param track The 0-based index of the track
     * @param type {@link android.media.RingtoneManager#TYPE_RINGTONE},
     * {@link android.media.RingtoneManager#TYPE_NOTIFICATION},
     * or {@link android.media.RingtoneManager#TYPE_ALARM}
     */
    private void setRingtone(int track, int type) {
        // External storage must be mounted first. Each failing outcome is reported with a long
        // toast, while the success path hands the work to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null and shows the could-not-get error.
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    // Live streams are refused for all three sound types.
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SRS_EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(SRS_EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(SRS_EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeLabel supplies the type word for the message.
            String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return a human-readable label for the specified type of sound type
     *
     * @param type One of the type constants defined in @link android.media.RingtoneManager
     * @return The corresponding string from our list of text labels
     */
    private String getSoundTypeLabel(int type) {
        // Only the three RingtoneManager types have labels. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        String soundTypeLabel;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeLabel = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeLabel = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeLabel;
    }

    /**
     * Show the track info dialog for the given item
     */
    void showTrackInfo(final AudioItem item, ShoutcastInfo streamStats) {
        // Clearing the task and the pending item first means a state save from this point on no
        // longer records a fetch in progress.
        trackInfoTask = null;
        pendingItem = null;

        // The dialog work is posted to the handler rather than run inline. It removes the progress
        // dialog so the next fetch creates a fresh one, then shows the info dialog with its scroll
        // reset to the top.
        if (handler != null) {
            final ShoutcastInfo finalStats = streamStats;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Show the track information.
                    applyTrackInfo(item, finalStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    shouldResolve(item.uri);
                }
            });
        }
    }

    /**
     * Collect track information together so it can be displayed in a dialog
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo stats) {
        // Without stream stats, or with the exact instance returned by ShoutcastInfo.empty()
        // (compared by reference), the title is the item title and the stats section is empty.
        if (stats == null || stats == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineEnd = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                // A non-empty song title is appended after a blank line; for example, title
                // Morning and song Tune give Morning, two line separators, then Tune.
                trackInfoTitle = item.title + lineEnd + lineEnd + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            // One stats line per separator: online when streamStatus is non-zero (offline
            // otherwise), then current and unique listeners, peak listeners, max listeners and
            // bitrate.
            builder.append(stats.streamStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate));
            trackInfoShoutcast = builder.toString();
        }
        // Album, artist and year are always blank here, so onPrepareDialog hides those sections
        // and only the title, stats and description can show.
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Set the shuffle mode to a new value and optionally display a {@link Toast} with some text
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode is written to both the activity's playlist and the service's playlist, since
        // these can be different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Now save the preference for next time.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Persisted as the enum name with commit(), which writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Null or empty text means no toast; the options menu passes null.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set the repeat mode to a new value and optionally display a {@link Toast} with some text
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its setter, while the activity's playlist field is
        // assigned directly; the preference is then saved the same way as the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Now save the preference for next time.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Individual controls connected to service

    /**
     * Show or hide the play and pause buttons depending on whether the audio service is playing
     *
     * @param isPlaying True if the component stream is currently playing
     */
    private void updateControls(boolean isPlaying) {
        // Where both buttons exist, exactly one is visible: pause only when the service is playing
        // this playlist, play otherwise.
        boolean serviceOnCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceOnCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Only show if current playlist is playing.
            if (serviceOnCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Respond to playlist being loaded and refresh list contents
     */
    private void refreshList() {
        // Nothing happens until the RecyclerView exists.
        if (recyclerView != null) {
            // The adapter is created once, with this activity as context and as both listeners;
            // later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio86145);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(playlist);
                }
            }
            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Restores the row saved by savePosition from the activity's own preferences.
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 when the service is stopped, or when it is paused on a
            // different playlist. && binds tighter than ||, so a service paused on this same
            // playlist is left alone. The flag is cleared either way.
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Play the specified track by starting the audio service with the selected track index
     */
    private void playTrack(int trackIndex) {
        // The playlist's cursor moves first, so the service starts from the chosen index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter item is used only to check that the track exists; the service plays from the
        // playlist and the index extra.
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();

        AudioItem song = null;
        if (adapter != null) {
            song = (AudioItem) adapter.getItem(trackIndex);
        }
        // Nothing starts unless there is an item at that index and the service is connected.
        if (song != null && audioService != null) {
            // The service is handed the playlist, player type 3 and auto-start off before the play
            // intent is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra(MPS_EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            trackTitleView = null; // to make sure we don't use the old one
            // The play intent both starts the service and, if needed, binds it. When already
            // bound, the controls update at once; otherwise onServiceConnected does it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackStatus();
            }
        }
    }

    /**
     * Return the shuffle mode that we should use.
     *
     * @return The shuffle mode to use
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // The result comes from the playlist, else the service, else SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // The activity's playlist takes priority over the service, and SEQUENTIAL applies only
            // when neither exists.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Ask the playlist manager service to load the saved playlist.
     */
    private void startLoadPlaylist(long maxAgeMilliseconds) {
        // The max age travels as an extra. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms (one
        // day), or 0 from onCreate while track info is showing or pending.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Radio86145_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Remember the current position in the list
     */
    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_PREF, listIndex);

                    // The player state and current index are written only when a playlist exists;
                    // the list index is always written.
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_PREF, playlist.state.name());
                        prefsEditor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Synchronize activity and player state once we see the playlist has expanded
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist
        // yet, the new one is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already uses the activity's playlist object, no index matching
                // is needed.
                if (!servicePlaylist.equals(playlist)) {
                    // The service isn't using the activity's playlist so only try to
                    // match based on the playlist loaded into the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is doing something completely different so don't sync.
                        return;
                    }

                    // Finds the service's active item in the new playlist. It keeps the service's
                    // index if that item still matches what is playing, otherwise it searches by
                    // item and then by URI. Example: the service is at index 4 but the item moved
                    // to 2, so indexOf yields 2.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    boolean currentItemValid = activeIndex != -1
                            && AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem());
                    if (!currentItemValid) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = newPlaylist.indexOf(activeItem);
                            if (activeIndex == -1) {
                                // Fall back to looking the item up by its URI.
                                activeIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // cursor unchanged.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // Use the playback state from the audio service.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Also reached when the service held the activity's own playlist; the new playlist and
            // player type 3 replace it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Make the time display for the current track blink on and off
     */
    private void startTimeBlink() {
        // Blinking needs both the timer and the time view, and the view is made visible as
        // blinking starts.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset the seek bar
     */
    private void resetSeekBar() {
        // The seek bar is looked up lazily, then zeroed together with the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stop making the time display for the current track blink
     */
    private void stopTimeBlink() {
        // Stopping leaves the time view at whatever visibility the last tick gave it.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Toggles the visibility of the time display
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick sets visibility from the flag and then flips it, so successive ticks alternate
        // between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Helper to set the current time text view
     */
    private void setCurrentTimeText(String time) {
        // Looked up on first use, so calls made before the controls are inflated simply try again
        // next time.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Throw up a toast if we have something to say
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and short duration; setText then reuses
            // it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Describe the current item being played in a reasonably nice format
     *
     * @param item The item to describe
     * @return A reasonably nice description
     */
    private String describeItem(AudioItem item) {
        String text;
        // Builds title (artist, album, year) uri, dropping any missing part together with its
        // separator, then wraps the result in the listening_to string. Example: title Song, artist
        // A, no album, year 1999 and uri s.mp3 give Song (A, 1999) s.mp3.
        if (item != null) {
            String trackTitle = item.title;
            // Without a title, the raw URI is used alone, or an empty string when there is none.
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    // If there is no name for the track, we'll just use the URL
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                // The description is: title (artist, album, year) url
                // If any of artist, album or year is missing we skip it
                // together with its separator
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder descriptionInProgress;
                if (hasArtist || hasAlbum || hasYear) {
                    descriptionInProgress = new StringBuilder(trackTitle);
                    descriptionInProgress.append(" (");
                    if (hasArtist) {
                        descriptionInProgress.append(artistName);
                        if (hasAlbum) {
                            descriptionInProgress.append(", ").append(albumName);
                        }
                        if (hasYear) {
                            descriptionInProgress.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        descriptionInProgress.append(albumName);
                        if (hasYear) {
                            descriptionInProgress.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        descriptionInProgress.append(year);
                    }
                    descriptionInProgress.append(")");
                } else {
                    descriptionInProgress = new StringBuilder(trackTitle);
                }

                // The URI is added only when the item reports one, separated by a space.
                if (item.hasUri()) {
                    if (descriptionInProgress.length() > 0) {
                        descriptionInProgress.append(" ");
                    }
                    descriptionInProgress.append(item.uri);
                }

                text = descriptionInProgress.toString();
            }
        } else {
            // A null item gives empty text, which is still wrapped in listening_to.
            text = "";
        }
        String description = getString(R.string.listening_to, text);
        return description;
    }

    /**
     * Ask the playlist manager service to expand the playlist from the resources.
     */
    private void expandPlaylist() {
        // The manager receives a descriptor playlist through its static setter: the id, current
        // shuffle mode, repeat OFF and this class name. The intent adds the resource array ids to
        // expand from and asks for a save afterwards. The spinner runs until an EXPANDED or
        // ERROR_EXPANDING broadcast, or until onStop.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Radio86145_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio86145/radio_playlist_438101_260045_86145";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Playlist current = builder.build();
        Radio86145_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Radio86145_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Radio86145_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio86145_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio86145_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Return true if the audio service is using this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // Most controls, and every audio service broadcast, are gated on this check.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Methods overridden from ancestors

    /**
     * Play the track that was clicked
     */
    @Override
    public final void onTrackClick(int track) {
        // Negative positions are ignored.
        if (track >= 0) {
            playTrack(track);
        }
    }

    /**
     * Build the context menu for a long press of an item in the playlist
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int track) {
        // Each entry's item id is the track index, so onContextItemSelected reads the track from
        // getItemId and the action from the group. The literal groups 1 to 4 equal the ringtone,
        // notification, alarm and share group constants.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                // Track info is offered only for a real item; otherwise a generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, track, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle long press of an item in the playlist displayed as a list
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean dealtWith = false;
        // The item id carries the track index. -1 means no track, and the item is passed to the
        // superclass.
        int currentIndex = item.getItemId();
        if (currentIndex != -1) {
            switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Each sound group rechecks its flag. If writing settings is already allowed, it
                // goes straight to the storage permission step; otherwise it goes through the
                // write-settings dialog. Disabled groups still count as handled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, currentIndex);
                    } else {
                        showWriteSettingsDialog(1, currentIndex);
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, currentIndex);
                    } else {
                        showWriteSettingsDialog(2, currentIndex);
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, currentIndex);
                    } else {
                        showWriteSettingsDialog(3, currentIndex);
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // Sharing sends plain text: the item's description, or the app name inside
                    // listening_to when the description is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(currentIndex);
                        if (selection != null) {
                            String description = describeItem(selection);
                            if (description.length() == 0) {
                                String fallback =
                                        AppUtils.getAppName(this, fallbackTextId);
                                description = getString(R.string.listening_to, fallback);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                dealtWith = true;
                break;
            // Both play groups start the selected track the same way.
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(currentIndex);
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_PLAY_2:
                playTrack(currentIndex);
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the index is
                // playable; the intent carries no index.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isPlayable(currentIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isPlayable(currentIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                // On the service's own playlist, the player is released and the saved position
                // cleared. Otherwise only the position is cleared, and only while the cache
                // service is bound. The list redraws only when something changed.
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(currentIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.release();
                        if (cacheService != null) {
                            // Remove the past position marker.
                            cacheService.setProgress(playlist.uriAt(currentIndex), 0);
                        }
                        doRefresh = true;
                    } else {
                        if (cacheService != null) {
                            // Remove the past position marker.
                            cacheService.setProgress(playlist.uriAt(currentIndex), 0);
                            doRefresh = true;
                        }
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_DELETE:
                // Deletes through the bound cache service when connected, otherwise through a
                // DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(currentIndex);
                    if (selection != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selection.uri);
                        } else {
                            Intent intent = new Intent(AUDIO_CACHE_ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, selection.uri);
                            startService(intent);
                        }
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(currentIndex);
                    if (selection != null) {
                        selection.source.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the right fetch.
                        pendingItem = selection;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                // Downloads need a cacheable, non-live item. The direct call's third argument
                // matches the AUTOPLAY extra of the intent path: true here, false for the second
                // download group.
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(currentIndex);
                    if (selection != null && selection.isCacheable() && !selection.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selection.uri, false, true);
                        } else {
                            // Ask the service to download asynchronously.
                            Intent intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, selection.uri);
                            intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_2:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(currentIndex);
                    if (selection != null && selection.isCacheable() && !selection.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selection.uri, false, false);
                        } else {
                            // Ask the service to download asynchronously.
                            Intent intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, selection.uri);
                            intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                dealtWith = true;
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem selection = playlist.getItem(currentIndex);
                    if (selection != null) {
                        cacheService.cancelDownload(selection.uri);
                    }
                }
                dealtWith = true;
                break;
            // Unknown groups go to the superclass.
            default:
                dealtWith = super.onContextItemSelected(item);
                break;
            }
        } else {
            dealtWith = super.onContextItemSelected(item);
        }
        return dealtWith;
    }

    /**
     * Set the view up with the correct layout and content view initialization
     */
    @Override
    protected void setContentView() {
        // The audio_main layout holds the controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Create the on activity which handles initializing the audio player
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title.
        setToolbarTitle(R.string.Radio86145_activity_title);

        // Inflate the radio controls into the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The radio controls replace the music_controls stub. NO_ID keeps the inflated root's own
        // id, and a failed inflate hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all report to onClick.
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

        // The recycler must exist in the layout; it is used here and in later methods without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTextId == -1) {
            fallbackTextId = AppUtils.getAppId(this);
        }

        boolean needPlaylistRefresh;
        if (savedInstanceState != null) {
            // Restore the track info state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These key names must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or a showing dialog both call for a fresh playlist load below.
            needPlaylistRefresh = pendingItem != null ? true : showingTrackInfo;
            // Restore track info fields.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // The spinner, refresh action and expandability flags are restored so the options menu
            // is rebuilt as it was.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needPlaylistRefresh = false;
        }
        // Nothing asks for automatic playback at creation.
        startPlaybackPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file, and a
        // fixed one is built straight from the resource arrays and shown. When the manager is
        // already loading or expanding, a broadcast will deliver the playlist, so only the flags
        // and spinner are set.
        if (!Radio86145_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio86145_track_types, R.array.Radio86145_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; a zero max age forces a reload while
                // track info is showing or pending.
                startLoadPlaylist(!showingTrackInfo && !needPlaylistRefresh ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Built with repeat OFF and the current shuffle mode. playlist is not set yet, so
                // the mode comes from the service if it is connected, else SEQUENTIAL.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Radio86145/radio_playlist_438101_260045_86145";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                       R.array.Radio86145_track_files,
                       R.array.Radio86145_track_titles,
                       R.array.Radio86145_track_descriptions,
                       R.array.Radio86145_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandability flags are computed here; a restored state already
            // carries them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio86145_track_types, R.array.Radio86145_track_files);
            }
            // Show the refresh spinner while expanding.
            if (Radio86145_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the main content ad
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the current rotation of the device.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        // Rotation is recorded once at creation; it stays -1 if no display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The sentinel tells applyThemeColor to read the color from the toolbar theme.
        applyThemeColor(THEME_COLOR_INDICATOR_GET);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; the superclass
        // supplies the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the current service state for later resumption
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when non-null, so a missing key restores as null in
        // onCreate.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playerType member must be updated to the correct value.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The service is bound with player type 3, and bindRequested prevents a second bind while
        // the first is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(AS_ACTION_START, null, this, AudioService.class);
            intent.putExtra(AS_EXTRA_PLAYER_TYPE, 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the cache service if needed; the connection callback then
            // asks it to open the cache file.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to be notified about state changes by the audio service.
        if (audioServiceReceiver == null) {
            // The filter lists every broadcast that AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter(MPS_BROADCAST_STATE_CHANGED);
            intentFilter.addAction(MPS_BROADCAST_NOW_PLAYING_TEXT);
            intentFilter.addAction(MPS_BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(MPS_BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(MPS_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to be notified about state changes by the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
            intentFilter.addAction(RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to be notified about state changes by the playlist manager.
        if (playlistManagerReceiver == null) {
            // Load, expand and error broadcasts drive PlaylistManagerReceiver; the saved broadcast
            // matches the filter but triggers nothing.
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
            intentFilter.addAction(PLAYLIST_MANAGER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start this runs before the service connects and so does nothing;
        // onServiceConnected repeats it.
        updatePlaybackStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remember the list position.
        savePosition();

        // savePosition above runs on every pause, and the retain flag set by
        // onRetainCustomNonConfigurationInstance is cleared here.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. EXPANDED status re-expands, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio86145_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persist the playlist state to disk.
        if (playlistExpandable && !Radio86145_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved unless the manager is already saving or expanding, so no
            // second request is sent while one is underway.
            savePlaylist();
        }

        // Cancel the cache state task.
        if (cacheStateTask != null) {
            // cancel(true) may interrupt the background pass, and its loop also checks
            // isCancelled.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Stop listening to the player service.
        if (serviceBound) {
            // Unbinding mirrors onStart, and both bind flags reset so the next onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from state changes by the audio service.
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart registers a fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from state changes by the ringtone service.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from state changes by the playlist manager.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop cached view references.
        trackTitleView = null;
        // The pending progress tick is removed so it does not keep running while the activity is
        // stopped; seekBar is dropped and looked up again later.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // Hide the refresh spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop the track info task if necessary.
        if (trackInfoTask != null) {
            // A running track info fetch is cancelled, and the pending item dropped.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Drop the audio service reference.
        audioService = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 means none, and the controls background keeps its color; the theme color
        // is applied in every case.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(themeColor);
    }

    private void applyThemeColor(int suggestedColor) {
        // Use the suggested color or read it from the toolbar theme.
        if (suggestedColor != THEME_COLOR_INDICATOR_GET) {
            // An explicit color is used as given. The -1 sentinel reads the foreground color of
            // the toolbar theme, keeping the last color if the theme has none.
            textColor = suggestedColor;
        } else {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            } // else Stick with default color.
        }

        // Initialize the theme color from the toolbar theme, if any.
        themeColor = textColor;
        // themeColor starts as the text color and becomes its contrast color when the toolbar
        // theme exists.
        int iconTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, iconTheme), textColor);
        }

        // Update play button color.
        ImageView vectorIcon = (ImageView) findViewById(R.id.play);
        // Only textColor is applied to views: it tints the play, pause and stop icons with SRC_IN
        // and colors the title and time text.
        if (vectorIcon != null) {
            vectorIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Update pause button color.
        vectorIcon = (ImageView) findViewById(R.id.pause);
        if (vectorIcon != null) {
            vectorIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Update track title text color.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        // Update current time text color.
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        // Update stop button color.
        vectorIcon = (ImageView) findViewById(R.id.stop);
        if (vectorIcon != null) {
            vectorIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /* Dialog methods */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            // Created once per dialog instance, with its contents filled in onPrepareDialog each
            // time it shows. OK and cancel both clear showingTrackInfo, so a recreated activity
            // does not show the dialog again.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Build the alert dialog itself.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate progress while a fetch runs. Cancelling it stops the task, drops the
            // pending item and removes the dialog, so the next request builds a new one. When no
            // task is running, cancelling does nothing here.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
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

        // Runs on every showDialog call, after onCreateDialog the first time.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title falls back to track_has_no_title when empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its string is
                // non-empty, and hides all three otherwise. The same pattern repeats for album,
                // year, shoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text is in place. It is restored only when a description
                        // is shown.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch for pendingItem.
            AudioItem item = pendingItem;
            if (item != null) {
                // A live item queries stream stats unless its URL is the one recorded as bad, in
                // which case empty stats are shown at once.
                if (item.source.isLive()) {
                    if (shouldResolve(item.uri)) {
                        pendingItem = item;
                        Radio86145ItemListener infoCallback = new Radio86145ItemListener(this, item);
                        ShoutcastInfoTask resolver = new ShoutcastInfoTask(infoCallback);
                        trackInfoTask = resolver;
                        resolver.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items get file metadata: assets from the APK, anything else from its
                    // URI.
                    pendingItem = item;
                    Radio86145TrackInfoListener infoCallback = new Radio86145TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(infoCallback);
                        trackInfoTask = task;
                        try {
                            // Assets sit under the playlist folder when one is set; for example,
                            // folder music and uri a.mp3 open music/a.mp3.
                            String trackFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFile) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable for this item is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio86145TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoCallback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example after it was cleared, the error runnable is
                // posted.
                if (handler != null) {
                    handler.post(new Radio86145ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Display a dialog asking the user if we can give them write permissions
     */
    private void showWriteSettingsDialog(final int soundType, final int trackIndex) {
        // Records the request before asking, like setRingtoneWithPermission. OK opens the system
        // write-settings screen for this package under request code
        // PLAYLIST_REQUEST_WRITE_SETTINGS_PERMISSION, and onActivityResult resumes from there.
        // Cancel or Back clears the request.
        pendingRequestCode = soundType;
        pendingTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                    startActivityForResult(intent, PLAYLIST_REQUEST_WRITE_SETTINGS_PERMISSION);
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        };
        showPermissionDialog(message, onClick, onCancel);
    }

    /**
     * Show a dialog containing a permission request and OK and Cancel buttons
     *
     * @param message The message shown explaining why the app needs the permission
     * @param onClick The callback to invoke on a button click
     * @param onCancel The callback to invoke if the Back button is pressed
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Handle permission requests by responding to user choice
     *
     * @param requestCode Permission request code (1 ringtone, 2 notification, 3 alarm)
     * @param permissions The requested permissions
     * @param grantResults Whether a permission was granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes. Each one sets the sound for
        // pendingTrack only when the first result is granted; other codes go to the superclass.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Only use it once.
        pendingRequestCode = -1;
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingTrack = -1;
    }

    /**
     * Handle requests to write system settings
     *
     * @param requestCode Activity request code
     * @param resultCode Activity result code
     * @param data Intent data (not used)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a pending request goes back through
        // setRingtoneWithPermission, which still checks the storage permission. If writing is
        // still not allowed, the request is dropped.
        if (requestCode == PLAYLIST_REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return true if the app may write system settings
     */
    private boolean canWriteSettings() {
        boolean mayWrite;
        // Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mayWrite = Settings.System.canWrite(this);
        } else {
            mayWrite = true;
        }
        return mayWrite;
    }

    /**
     * Return true unless the device reports that it has no phone radio
     */
    private boolean canSetRingtone() {
        // True when there is no TelephonyManager or the phone type is anything but
        // PHONE_TYPE_NONE, so only a device reporting no phone radio gets false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean scrubTelephony = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return scrubTelephony;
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
    protected String getActivityTypeForAnalytics() {
        // Label this activity reports as its type for analytics.
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        String[] parentClasses =
                  getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override protected boolean isParentReachable() {
        // Delegates to the shared checker with the material key.
        return helper.check(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the basics.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is true the share item is always shown, with an icon; otherwise it is
        // removed from the inflated menu.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is kept for the spinner methods, and a spinner requested
        // before the menu existed is shown now. Without the refresh action, the item is removed
        // and the reference dropped.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        switch (item.getItemId()) {
        // goto_current_track only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            selected = true;
            break;
        // The shuffle items change the mode but leave selected false, so the superclass also
        // receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break; // Don't "handle" this.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break; // Don't "handle" this.
        // The repeat items need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                selected = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                selected = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                selected = true;
            }
            break;
        case R.id.refresh:
            // Refresh saves the list position first, so refreshList can scroll back once the
            // expanded playlist arrives.
            savePosition();
            expandPlaylist();
            selected = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            selected = true;
            break;
        case R.id.share:
            // Share text comes from the service when it is active: listening_to of the current
            // title (skipped when empty or no_track) plus the item URI. Otherwise describeItem of
            // the playlist's current item is used, with the app name as a last resort. Example:
            // title Jazz and uri s.mp3 give listening_to(Jazz), a space, then s.mp3.
            String description = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeItem(playlist.getCurrentItem());
            }

            if (description.length() == 0) {
                String fallback =
                        AppUtils.getAppName(this, fallbackTextId);
                description = getString(R.string.listening_to, fallback);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            selected = true;
            break;
        default:
            // Don't "handle" the menu item; let the parent decide
            selected = false;
        }

        // Handled items short-circuit; unhandled ones reach the superclass.
        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Show the refresh spinner in the action bar
     *
     * If the refresh menu item is not available yet, we just set the flag to
     * ensure that the spinner is shown when it is available
     */
    private void showRefreshSpinner() {
        // When the item exists, the progress layout replaces its view and the flag clears;
        // otherwise the flag waits for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Hide the refresh spinner in the action bar
     */
    private void hideRefreshSpinner() {
        // The flag clears even without an item, so a later menu build does not show the spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Handle click events for the clickable controls on this activity.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, with player type
            // 3; unlike playTrack, it does not bind the service.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra(MPS_EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AS_EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist; otherwise they
                // move the playlist's cursor and redraw the list.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast. A null playlist counts as OFF, so it moves to ONE_TRACK, which still
                // reaches the service and the preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Respond to ringtone setting intents the music activity expects to receive
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results to the activity and the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action)) {
                // samePlaylist is computed against the old playlist before it is replaced. It is
                // true when the service has no playlist or one matching the old one, and in that
                // case the new playlist is handed over below.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat resets to OFF, and shuffle is read now, from the old playlist, so the
                // loaded playlist keeps the current mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist current = Radio86145_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync comes first, so the new playlist's cursor and state match the service
                    // before the list redraws.
                    syncPlaylist(playlist);
                    refreshList();

                    // Persist the loaded playlist.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls update, and blinking stops if the service is paused on this
                    // playlist.
                    updatePlaybackStatus();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                stopTimeBlink();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action)) {
                // We didn't manage to load the playlist since maybe it wasn't there.
                expandPlaylist();
            } else if (PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action)) {
                // The same replacement as for a load, but without a save, because the expand
                // request already asked for one. The spinner is hidden afterwards whether or not a
                // playlist arrived.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist current = Radio86145_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if (!PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action)
                    && PLAYLIST_MANAGER_ERROR.equals(action)) {
                // Error broadcasts carry a PlaylistStatus name, and only ERROR_EXPANDING has an
                // effect, hiding the spinner. valueOf throws for a name outside the enum.
                String state = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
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
     * Respond to audio playlist and state intents the music activity expects to receive
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service is playing this activity's playlist.
            String action = intent.getAction();

            // Ignore update from playlist we aren't currently playing.
            if (isPlayingCurrentPlaylist()) {
                // The state name is turned into a PlaybackState, and each state sets the controls,
                // blinking and seek bar. The whole list redraws after any state change.
                if (MPS_BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(AS_EXTRA_STATE);
                    intent.getIntExtra(AS_EXTRA_PLAYER_TYPE, 0);

                    AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);
                    switch (serviceState) {
                    // Preparing shows the title, shows pause, starts blinking and zeroes the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getCurrentTitle());
                        }
                        updateControls(true);
                        startTimeBlink();
                        // Reset seek bar.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackStatus();
                        updateControls(true);
                        startTimeBlink();
                        break;
                    // Paused shows play and stops blinking.
                    case Paused:
                        updateControls(false);
                        stopTimeBlink();
                        break;
                    // Stopped resets the seek bar, shows play, blinks, and blanks the title unless
                    // it is already no_track.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        startTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (MPS_BROADCAST_POSITION_CHANGED.equals(action)) {
                    // Position updates move the seek bar, when present, and the time text; a
                    // missing extra reads as 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // If a seek bar hasn't been put up we just update the current time.
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (MPS_BROADCAST_NOW_PLAYING_TEXT.equals(action)) {
                    // An empty title shows no_track. A real title is blanked while the service is
                    // stopped and the status is not already no_track.
                    String titleText =
                            intent.getStringExtra(AS_EXTRA_NOW_PLAYING_TEXT);
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else {
                        // Don't show a title while the service is stopped.
                        if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                    setStatusText(titleText);
                } else if (!MPS_BROADCAST_TRACK_CHANGED.equals(action)
                        && MPS_BROADCAST_ERROR.equals(action)) {
                    // An error message replaces the status text when present.
                    String errorMessage =
                            intent.getStringExtra(AS_EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Set the status text in the proper view
     */
    private void setStatusText(String statusText) {
        // The text is stored even when the view is missing, so it is saved across recreation and
        // can be shown later.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /*
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder yields the service through serviceRef, and the checks below handle a null
            // result.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackStatus();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    stopTimeBlink();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this activity's playlist,
                    // player type 3 and auto-start off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // When both describe the same playlist, the activity adopts the service's
                        // object so both share one instance, and the adapter switches to it.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final AudioListAdapter adapter =
                                    (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.updatePlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A pending start is served now that the service is reachable.
                    if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag clears; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /*
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file is requested every time the connection comes up.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Ask the cache service to open the cache file.
            cacheService.requestCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheStore are cleared here; cacheService keeps its reference.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Determine if a track is downloaded to the app directory for streaming from disk
     *
     * This check will not go to the network.
     *
     * @param audioUri The audio URI for the target item
     */
    private boolean isCachedFile(String audioUri) {
        // True only when the cache service is bound, the URI is non-empty and the file at the
        // service's path exists locally.
        return cacheService != null && audioUri != null && audioUri.length() > 0
                && new File(cacheService.getFilePath(audioUri)).exists();
    }

    /**
     * Return <code>true</code> if this is a URL we might resolve with the service
     * or <code>false</code> if it is the same URL we have resolved before to an
     * error page, in which case we won't bother again.
     */
    private boolean shouldResolve(String url) {
        // Example: once a URL is stored in lastBadHtml, that URL returns false and track info
        // shows empty stats. Any other non-null URL returns true, and null returns false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sentinel telling applyThemeColor to read the color from the theme.
     */
    private static final int THEME_COLOR_INDICATOR_GET = -1;

    /**
     * Ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids; the first three also equal the sound type numbers used as permission
     * request codes.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_2 = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_2 = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Intent actions and extras sent to Radio86145_PlaylistManager; they must match what the
     * manager reads.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD
            = "com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE
            = "com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND
            = "com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.action.EXPAND";

    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME
            = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID
            = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID
            = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS
            = "com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions the manager sends back, registered in onStart and matched in
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED
            = "com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED
            = "com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED
            = "com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR
            = "com.mivorio.dev260045.app438101.Radio86145.PlaylistManager.broadcast.ERROR";

    /**
     * Audio service broadcast actions, registered in onStart and matched in AudioServiceReceiver.
     */
    private static final String MPS_BROADCAST_STATE_CHANGED
            = "com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED";
    private static final String MPS_BROADCAST_NOW_PLAYING_TEXT
            = "com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String MPS_BROADCAST_POSITION_CHANGED
            = "com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED";
    private static final String MPS_BROADCAST_TRACK_CHANGED
            = "com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED";
    private static final String MPS_BROADCAST_ERROR
            = "com.mivorio.dev260045.app438101.broadcast.ERROR";
    private static final String MPS_EXTRA_TRACK_INDEX
            = "com.mivorio.dev260045.app438101.extra.TRACK_INDEX";

    /**
     * Start action and extras exchanged with AudioService.
     */
    private static final String AS_ACTION_START
            = "com.mivorio.dev260045.app438101.audio.action.START";
    private static final String AS_EXTRA_PLAYER_TYPE
            = "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE";
    private static final String AS_EXTRA_STATE
            = "com.mivorio.dev260045.app438101.extra.STATE";
    private static final String AS_EXTRA_NOW_PLAYING_TEXT
            = "com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT";
    private static final String AS_EXTRA_ERROR_MESSAGE
            = "com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE";

    /**
     * SetRingtoneService broadcast actions and the extras that setRingtone sends.
     */
    private static final String RINGTONE_SET
            = "com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR
            = "com.mivorio.dev260045.app438101.SetRingtoneService.ERROR";
    private static final String SRS_EXTRA_AUDIO_ITEM
            = "com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM";
    private static final String SRS_EXTRA_AUDIO_FOLDER
            = "com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER";
    private static final String SRS_EXTRA_RINGTONE_TYPE
            = "com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE";

    /**
     * AudioCacheService actions and extras for the intent fallback used when the cache service is
     * not bound.
     */
    private static final String AUDIO_CACHE_ACTION_DOWNLOAD
            = "com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_ACTION_DELETE
            = "com.mivorio.dev260045.app438101.AudioCache.action.DELETE";
    private static final String AUDIO_CACHE_EXTRA_FROM_URI
            = "com.mivorio.dev260045.app438101.extra.FROM_URI";
    private static final String AUDIO_CACHE_EXTRA_AUTOPLAY
            = "com.mivorio.dev260045.app438101.extra.AUTOPLAY";

    /**
     * Request code for the write-settings screen, checked in onActivityResult; it differs from the
     * sound type codes 1 to 3.
     */
    private static final int PLAYLIST_REQUEST_WRITE_SETTINGS_PERMISSION = 50;
}
