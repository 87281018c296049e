/*
 * Runs a radio-station screen. It builds or loads a playlist of stations, lists them in a
 * RecyclerView, and forwards play, pause, stop, skip, shuffle and repeat commands to a bound
 * AudioService through start-service intents. Loading and expanding the playlist happen in a
 * separate playlist-manager service, which answers by broadcast to PlaylistManagerReceiver; that
 * receiver swaps in the new list, syncs it with the audio service and redraws the rows.
 * AudioServiceReceiver turns state, position and now-playing broadcasts into title, elapsed-time,
 * button and blink updates, but only while the service holds this screen's playlist. Services and
 * receivers are attached in onStart and released in onStop, and per-track context actions (info,
 * ringtone, share, cache) keep their pending state in fields that survive recreation through the
 * instance bundle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the transport buttons and as both adapter callbacks, so taps
 * on rows and their context menus come straight back into this activity as list positions.
 */
public class Radio86148 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key material.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when a background swatch is supplied, and painted onto the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text written by setStatusText, kept even when the title view is missing so it can be
     * saved and restored. AudioServiceReceiver compares it with the no_track string before
     * blanking it.
     */
    private String statusText;
    /**
     * Filled in by audioServiceConnection and cleared in onDestroy. Binding is asynchronous, so
     * every path that uses it must allow for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. onStart binds the cache service only while this is false and
     * onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so its background loop stops reading the playlist and
     * services once the screen is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset and text of the track-info dialog. They are filled by setShoutcastTrackInfo or
     * by the tag listener, shown by onPrepareDialog, and all saved to the instance bundle so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context action until a result, an error
     * or a cancel arrives. It is saved as a parcelable so onCreate can tell that a fetch was under
     * way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose Shoutcast fetch reported an error. shouldFetchShoutcastInfo
     * returns false for exactly this URL, so a later request for the same stream opens the dialog
     * with empty Shoutcast data and skips the fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track lists must go through the playlist manager. Then the list
     * arrives by broadcast after loadPlaylist or expandPlaylist and onStop saves it; otherwise
     * onCreate builds it in place.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track starts as soon as both the service and the playlist are ready;
     * onCreate resets it to false, and whichever of refreshPlaylist or the service connection acts
     * first clears it.
     */
    private boolean playOnReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshProgress replaces its
     * icon with a spinner action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog only fills the views while it is true.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist. It may be a different object from the service's playlist;
     * isSamePlaylist decides whether the shared player is currently playing for this screen.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils.getAppId and the share fallback
     * text uses it to get the app name.
     */
    int appNameId = -1;
    /**
     * Both -1 when no ringtone request is pending. Otherwise they hold the request code (1
     * ringtone, 2 notification, 3 alarm) and the list position across the permission dialog, the
     * system prompt and the settings screen; every exit path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType downloadMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;
    /**
     * Starting tint; applyControlColor overwrites it unless it is called with -1 and the toolbar
     * theme attribute resolves to 0.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * Binding guards: onStart binds only when neither is set, so a second bind is not issued while
     * the first connection is still pending; onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches read by onCreateTrackMenu and onContextItemSelected; with these starting
     * values only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item out of the options menu; onCreateOptionsMenu removes it while this is
     * false.
     */
    private boolean shareActionEnabled = false;
    /**
     * Value the blinker applies on its next tick, flipped after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Receives the audio service on bind, refreshes the controls from its current state, then
     * reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks below cover get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            showsElapsedTime();
            updatePlaybackState();
            // A service paused on this screen's playlist starts the elapsed-time blink straight
            // away, as the Paused broadcast would.
            if (audioService != null && isPlayingOwnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance so both share one current index and state. If
            // the service holds no list or an empty one, it is handed this screen's list. A
            // different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the same value this screen sends as the PLAYER_TYPE
                        // extra in its service intents.
                        audioService.playerType = 3;
                        // isCachingSupported returns false here, so auto-start is switched off.
                        audioService.setAutoStart(isCachingSupported());
                        isCachingSupported();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so this screen's list becomes the service's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingSupported());
                }
                isCachingSupported();
                // A play request that came before the service was bound is carried out now and
                // then dropped.
                if (playOnReady) {
                    playTrack(0);
                    playOnReady = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Tracks the cache service; on connect it asks for this screen's cache file, on disconnect it
     * drops the flag and the cache monitor.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The file name is specific to this screen, so its cache entries are kept apart from
            // other screens'.
            audioCacheService.requestCache("Radio86148_cache.dat");
            isCachingSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
            isCachingSupported();
        }
    };
    // Toggles the elapsed time label on and off while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the pending state and then flips it: VISIBLE is 0 and INVISIBLE is
            // 4, and INVISIBLE keeps the label's layout space so the row does not shift while
            // blinking.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Once-a-second ticker for the elapsed time. It reposts itself only while the service reports
     * playing, so after a pause or stop it runs one last time and ends.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service means none is known yet, and the label
                    // falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when there is one, otherwise on
                        // the time label.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    showsElapsedTime();
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Fixed feature switches of this radio screen
    private static boolean showsElapsedTime() {
        return true;
    }

    /**
     * Fixed to false, so every setAutoStart call fed from it passes false.
     */
    private static boolean isCachingSupported() {
        return false;
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds "title (artist, album, year) uri" from whichever parts are non-empty and wraps it in
     * the listening_to string. Example: title "Night Show", artist "Ann", no album, year "2001",
     * uri "s" gives "Night Show (Ann, 2001) s".
     */
    private String getShareText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            // Without a title the text is the bare URI, or an empty string when that is empty too.
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one detail exists, and commas go only
                // between details that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URI follows after a space; the title is non-empty on this path, so the space
                // is always added here.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // A null item or an item with no title and no URI still goes through listening_to, with an
        // empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of a ringtone request. It stores the request, then either calls setRingtone at
     * once when storage writes are already granted, or asks for the permission; the answer arrives
     * in onRequestPermissionsResult with the same request code.
     */
    private void checkStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = position;
        // Zero is PERMISSION_GRANTED, so any other value means the storage permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // After an earlier refusal the system wants a rationale first, so the request is only
            // sent if the user accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; only the positive
                        // button continues, and it reuses the stored request code.
                        switch (which) {
                            case -2:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Radio86148.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog counts as a refusal and drops the pending request.
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. Example: an alarm request
            // (code 3) for row 5 calls setRingtone(5, 4).
            switch (requestCode) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum accepted age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.action.LOAD", null, this,
                Radio86148_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86148_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shared finish for Shoutcast fetches. The task fields are cleared at once, and the dialog
     * work is posted so it runs on the UI thread: close the progress dialog 3, fill the fields,
     * open the info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so the next info request gets a
                    // freshly built progress dialog.
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which can
     * be a separate object, then stores its name under PLAYLIST_MODE. A toast is shown only for a
     * non-empty message; the options-menu paths pass null.
     */
    private void changeShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // The preferences file carries the AudioActivity name, so the stored mode is shared with
        // any screen that reads that file.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Same pattern as changeShuffleMode, but the service gets the mode through setRepeatMode and
     * it is stored under REPEAT_MODE.
     */
    private void changeRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Fills the dialog fields for a stream. Real Shoutcast data adds the song title under the
     * station title and builds a status block of online or offline, current and unique listeners,
     * peak, maximum and bitrate, one per line. Without data only the title is set. Artist, album
     * and year are emptied so onPrepareDialog hides those sections.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        // A reference comparison: only the exact instance returned by ShoutcastInfo.empty() counts
        // as no data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is shown; pause appears only when playing and the service
     * holds this screen's playlist. The views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URI and the URL that last failed both give false.
     */
    private boolean shouldFetchShoutcastInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of a ringtone request when the app may not change system settings. The positive
     * button opens the system settings page for this package with request code 50;
     * onActivityResult then resumes with the stored request and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        {
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service without losing the track being played. If the service
     * holds a different object that is the same playlist, the current position is carried over; if
     * it holds another playlist, nothing is handed over. Otherwise the service's playback state is
     * copied and the new list is set on the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    // A service busy with another playlist keeps it, and this method ends here.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item
                    // actually being played. Otherwise the new list is searched for that item,
                    // first by identity and then by URI. Example: index 4 holds another item, the
                    // playing item sits at 2 in the new list, so index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing gives -1, which leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and then only
     * retargeted.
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
     * Picks the controls' tint and applies it. -1 means take the foreground color of the toolbar
     * theme; any other value is used as is. The secondary color is the theme's contrast color for
     * that tint.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.controlColor = color;
        }
        secondaryControlColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryControlColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color with the tint.
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and a phone for type 1. Only then does it start SetRingtoneService with the item,
     * the playlist folder and the type. Type is 1, 2 or 4, as getRingtoneTypeName expects.
     */
    private void setRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1)
                                .show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1)
                    .show();
        }
    }

    /**
     * Looks the label up once and caches it; onStop does not clear it, so the cached view is kept
     * across restarts.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves this screen's cursor to the position, then starts the service's play action with that
     * index, but only when the adapter has an item there and the service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is switched off so the service plays only what this explicit request asks
            // for.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackState, which writes the title
            // only while that field is null, show the new track's title.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind, and the
            // connection callback refreshes the controls.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * The text is recorded before the view lookup, so it is saved even while the title view is
     * missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4; any other value, including request code 3,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String string;
        switch (type) {
            case 1:
                string = getString(R.string.ringtone);
                break;
            case 2:
                string = getString(R.string.notification_sound);
                break;
            case 4:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return string;
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager. A shell playlist
     * with id, modes and class name is registered first, and the manager receives the array ids
     * and saves the result to the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86148_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio86148/radio_playlist_438101_260045_86148";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio86148_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86148_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86148_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86148_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86148_track_types);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86148_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls swap the list
     * into it. Then the scroll position stored by saveListState is restored, and a pending
     * playOnReady is carried out.
     */
    private void refreshPlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio86148));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playOnReady && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service qualifies on its own while a
                // paused one qualifies only when it holds another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                playOnReady = false;
            }
        }
    }

    /**
     * The mode comes from the playlist, else the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Stores the first fully visible row (-1 when none, stored as 0) under listIndex, plus the
     * playlist's state name and current index, in this activity's private preferences.
     * refreshPlaylist reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Central guard used by the receivers and controls: the shared service is treated as playing
     * for this screen only when its playlist matches this screen's.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so only newer systems need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager is treated as having a phone; phone type 0 is PHONE_TYPE_NONE,
     * which marks a device with no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Without the menu item yet, the request is only recorded and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The blink may have left the label hidden, so it is made visible again when the blink stops.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * Also drops a deferred request, so a menu created later does not start a spinner for finished
     * work.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes the controls from the service, but only for this screen's playlist. An active
     * player updates the title when the view is uncached, the time, and the ticker; an inactive
     * one shows 0:00.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingOwnPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getCurrentTitle());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single ticker loop; posting again without it would
                    // start a second one-second cycle.
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the seek bar, if present, and the time label back to zero after a stop.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Registers the current playlist with the manager and asks it to write it to the JSON file;
     * onStop calls this for expandable playlists when no save is already running.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.action.SAVE", null, this,
                Radio86148_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86148_playlist.json");
        Radio86148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info) and the item id carries the row position, which onContextItemSelected reads back. The
     * info entry needs a non-null item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key material.
        return parentReachability.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the settings page granted
     * write access and a request is pending, it goes on to the storage-permission step; otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    checkStoragePermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play and pause go to the service as intents; previous
     * and next use the service only when it is playing this screen's playlist, otherwise they just
     * move this screen's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Rewind and skip must go through the service while it plays this list, so the
                // player and cursor stay in step.
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle: SEQUENTIAL goes to SHUFFLE and any other mode
                // goes back to SEQUENTIAL, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on to the next one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                switch (repeatMode) {
                    case OFF:
                        changeRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackMenu, and -1 goes straight to the base
     * class. Each handled group falls through to handled = true at the end, while unknown groups
     * return the base class's answer directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 go through write-settings access first, then storage
                        // permission, and finally setRingtone. The break inside the if leaves the
                        // switch, so the settings request only runs when access is missing.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getShareText(audioItem);
                                // An empty share text falls back to listening_to with the app
                                // name.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, 1)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Only the item is recorded here; showDialog(3) reaches
                            // onPrepareDialog, which starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, with and without autoplay.
                // They use the bound cache service when present, otherwise a DOWNLOAD intent that
                // starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                case 16:
                    // Pause and stop act only on the row that is current in this screen's playlist
                    // while the service holds that playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 resets a track: for the current row it releases the player, and for
                    // any row it sets the cached progress to 0 when the cache service is bound.
                    // Rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting the cached copy uses the bound service when present, else a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen and decides where the playlist comes from: a running manager load, a
     * fresh load or expand through the manager, or a list built directly from resources. Saved
     * state is restored before that decision, because the load age depends on whether track info
     * was open.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Radio86148_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppUtils.getAppId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was pending or the dialog was open.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        playOnReady = false;
        // Skipped while the manager is already loading, such as after a rotation, so no second
        // load starts.
        if (!Radio86148_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86148_track_types,
                    R.array.Radio86148_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with track info being restored the age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built here from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Radio86148/radio_playlist_438101_260045_86148";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio86148_track_files,
                        R.array.Radio86148_track_titles,
                        R.array.Radio86148_track_descriptions,
                        R.array.Radio86148_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylist();
            }
        } else {
            if (bundle == null) {
                // On a fresh start during a running load, expandability still decides whether the
                // refresh action is shown.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86148_track_types,
                        R.array.Radio86148_track_files);
            }
            if (Radio86148_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColor to take the tint from the toolbar theme until a swatch
        // arrives.
        applyControlColor(-1);
    }

    /**
     * Dialog 2 is the track-info sheet and dialog 3 the indeterminate progress shown while info is
     * fetched. Both are filled and driven from onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The OK button and cancelling both clear showingTrackInfo, so the dialog is not
                // reopened from saved state afterwards.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog aborts the fetch and removes the dialog, so
                    // the next request builds a fresh one; this happens only while a task is
                    // running.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) only when enabled, otherwise
     * removed. Refresh is kept only for expandable playlists, and a spinner request made before
     * the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancelling with true also interrupts the task's worker thread if it is running, and the
     * service reference is dropped with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share text comes from the service's now-playing title (ignoring the no_track placeholder)
     * plus the current URI, or else from this screen's current item, with the app name as the last
     * fallback. Example: title "Late Mix" and URI "s" give listening_to("Late Mix") followed by "
     * s".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getCurrentTitle();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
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
                // The scroll position is saved first so refreshPlaylist can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // These entries report false although they act, so the base class also gets to see
                // them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class is asked only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers both leaving the screen and recreation, since refreshPlaylist scrolls
        // back from these preferences.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills each section and hides the heading, rule and
     * text (GONE is 8) when the value is empty. For dialog 3 it starts the fetch that matches the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // Scrolling is posted so it runs after the dialog's layout pass; a saved
                        // offset is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams get Shoutcast data unless their URL failed before. An error stores
                // the URL and still opens the dialog, with empty Shoutcast data.
                if (item.source.isLive()) {
                    if (shouldFetchShoutcastInfo(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoTask.ShoutcastInfoListener listener = new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onTrackInfoError(String url) {
                                lastBadHtml = url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    // Files get their tags read. The title falls back to the item's title when the
                    // tag is empty, the Shoutcast section is emptied, and the description comes
                    // from the item.
                    TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfoLoaded(AudioTags tags) {
                            String title = tags.getTitle(), album = tags.getAlbum(), artist = tags.getArtist(), year = tags.getYear();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public void onTrackInfoError(String filePath) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            Toast.makeText(Radio86148.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        setShoutcastTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With nothing pending, for example after recreation, the progress dialog is
                // removed again, posted so showDialog finishes first.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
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
     * Answers the storage request from checkStoragePermission. Codes 1, 2 and 3 become types 1, 2
     * and 4 for the stored row; an empty grantResults means the request was interrupted. The
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Returning to an expandable screen rereads the manager's status: an EXPANDED list is expanded
     * again, and a SAVED one is loaded if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio86148_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the pending fetch item, the failed URL, the spinner and refresh
     * flags, expandability and the title text, so onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise it
        // is not saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reattaches what onStop released: reloads the play mode, binds the audio and cache services,
     * and registers the three receivers. Each receiver is guarded by a null check so it is
     * registered once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        downloadMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The bind intent carries the START action and player type 3.
            Intent intent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Covers a service that is already bound, since its connection callback will not fire
        // again.
        updatePlaybackState();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is running, cancels the cache
     * sync, unbinds both services, unregisters the receivers, then drops the cached title view and
     * seek bar, stops the ticker and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio86148_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 is ignored; the foreground color always goes to applyControlColor, which
     * treats -1 as use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Applies playlist-manager results. A loaded or expanded list replaces this screen's playlist
     * and is synced with the service; a list that could not be loaded triggers an expand; an
     * expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service takes the
                // new list only if it holds no list or the same playlist as this screen.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before the swap, so the new list keeps the current shuffle mode while
                // repeat goes back to the default OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio86148_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylist();
                    // A freshly loaded list is written back at once, which renews the stored copy.
                    savePlaylist();
                    if (updateService) {
                        // audioService cannot be null here, because updateService is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    showsElapsedTime();
                    updatePlaybackState();
                    if (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCachingSupported();
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio86148_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    // Same steps as for a loaded list, but without saving, since the expand
                    // request asked the manager to save it.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingSupported();
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev260045.app438101.Radio86148.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingSupported();
        }
    }

    /**
     * Reflects the service's broadcasts in the controls; all of them are ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOwnPlaylist()) {
                if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                    // throws for any other string.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing already shows the pause button and resets the time, so the
                        // controls react before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetPosition();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            {
                                hasSeekBar();
                                showsElapsedTime();
                                // updatePlaybackState restarts the one-second ticker for the
                                // resumed player.
                                updatePlaybackState();
                                updatePlayPauseButtons(true);
                                stopTimeBlink();
                                break;
                            }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so per-row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
                    // Both branches show the position from the extra, which defaults to 0 when
                    // missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        showsElapsedTime();
                        int position = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String stringExtra = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. A real text is blanked while the
                    // player is stopped, unless no_track is already showing.
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                    } else {
                        stringExtra = getString(R.string.no_track);
                    }
                    setStatusText(stringExtra);
                } else if (!"com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title only when one is supplied.
                    String stringExtra = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setStatusText(stringExtra);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the cache service and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads this activity's playlist and services
         * from the worker thread.
         */
        Radio86148 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean ownPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder item stands in
                    // as current.
                    AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag survives only while caching is on and the file
                                // exists; for example, with caching disabled every cached entry is
                                // marked uncached.
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when auto-download is on.
                                // Otherwise a PLAYING or STREAMING mark left on an entry that is
                                // not this screen's current item is reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (ownPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread and redraws the rows only for an uncancelled run that changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
