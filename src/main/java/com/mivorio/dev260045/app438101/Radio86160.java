/*
 * Runs a playlist screen: it lists tracks in a RecyclerView, sends play, pause, stop and skip
 * intents to AudioService and mirrors that service's state in the controls. The playlist is built
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio86160_PlaylistManager, which answers through broadcasts. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop unbinds and unregisters them. When the
 * service holds the same playlist its instance is adopted, and most UI updates run only while
 * isPlayingThisPlaylist holds. Row menus lead to an info dialog fed by async tasks, sharing, cache
 * actions and a permission chain for sounds.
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
 * Acts as the click listener for the control buttons and as both the track-click and track-menu
 * listener of AudioListAdapter. refreshPlaylistView passes this activity to the adapter for those
 * roles, so onTrackClick and onCreateTrackMenu are reached from the list rows.
 */
public class Radio86160 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAppId, and the share paths
     * pass it to AppUtils.getAppName for their fallback text.
     */
    int themeId = -1;
    /**
     * Request type of a ringtone, notification or alarm action that is waiting on a permission
     * dialog or the system settings screen: 1, 2 or 3, or -1 when nothing is pending. It doubles
     * as the permission request code, so onRequestPermissionsResult can tell the actions apart.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position paired with pendingRequestType; both are cleared together on cancel,
     * denial or completion, so a later permission result never acts on an old position.
     */
    private int pendingRequestItem = -1;

    /**
     * The activity's view of the playlist. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so code must not
     * hold on to an earlier reference.
     */
    private Playlist playlist;
    private PlaylistHolder cacheObserver;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the toast on screen instead of
     * queueing another one.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Semi-opaque white until applyThemeColor derives the tint from the toolbar theme or a swatch
     * color.
     */
    private int tintColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set only by the connection callbacks and cleared in onStop after unbinding.
     */
    private boolean audioServiceBound = false;
    /**
     * Marks a bind call in flight, so onStart does not bind again before onServiceConnected sets
     * audioServiceBound; onStop resets it together with the bound flag.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both the entries added in onCreateTrackMenu and the handling in
     * onContextItemSelected, so turning one off hides and disables its action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
     * icon; when false the item is removed from the menu.
     */
    private boolean shareInMenu = false;

    /**
     * Cleared by the cache connection on disconnect and by onStop after unbinding, which lets the
     * next onStart bind again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Last text written by setTrackTitle; it survives recreation through the saved state, so the
     * title is restored before the service reconnects.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * True while the track info dialog is open; its OK button and cancel clear it. When restored
     * as true, onCreate loads the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; the
     * track-info callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Fetch running behind the progress dialog; the dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; when it is non-null, preparing dialog 3 starts a fetch
     * for it. It is saved under "GettingTrackInfo" and restored in onCreate, where it also drops
     * the playlist load age to 0.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Texts shown by the info dialog. They are filled before showDialog(2), read in
     * onPrepareDialog, and saved and restored across recreation, so the reopened dialog shows the
     * same content without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Compared against a track uri by isNewStatus; a matching uri makes onPrepareDialog skip the
     * live stream fetch. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The view fields below are looked up lazily and some are cleared in onStop, so each user
     * checks for null and finds the view again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu exists or when refresh is removed;
     * startRefreshAnimation falls back to progressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the menu item existed; onCreateOptionsMenu
     * starts the spinner when it finds this set.
     */
    private boolean progressWhenReady;
    /**
     * When true, the next onServiceConnected or refreshPlaylistView may start playback at track 0
     * and then clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is built by the manager service rather than directly from resources; it
     * decides the load path in onCreate and the save and reload in onStop and onRestart.
     */
    private boolean playlistExpandable;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder or the cast throws; the service object is taken
            // from its serviceRef.
            Radio86160.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio86160.this.audioServiceBound = true;

            // Refreshes the controls first, so they reflect whatever the service is already doing
            // before the playlists are reconciled.
            Radio86160.this.updatePlaybackUi();
            // Resumes the blinking time display for a paused session of this playlist, for example
            // after the activity was recreated while paused.
            if (Radio86160.this.audioService != null &&
                Radio86160.this.isPlayingThisPlaylist() &&
                Radio86160.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio86160.this.blinkTimer != null) {
                    Radio86160.this.blinkTimer.start();
                }
            }

            // Reconciles the two playlists: an empty service receives ours, the same playlist
            // makes us adopt the service's instance, and any other playlist in the service is left
            // untouched.
            if (Radio86160.this.playlist != null && Radio86160.this.audioService != null) {
                Playlist servicePlaylist = Radio86160.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio86160.this.audioService.setPlaylist(Radio86160.this.playlist);
                    Radio86160.this.audioService.playerType = 3;
                    Radio86160.this.audioService.setAutoStart(false);

                } else if (Radio86160.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio86160.this.playlist = servicePlaylist;
                    Radio86160.this.audioService.playerType = 3;
                    Radio86160.this.audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio86160.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.updatePlaylist(servicePlaylist);
                    }
                }

                // Runs after reconciliation, so playTrackAt hands the service the playlist
                // instance chosen above.
                if (Radio86160.this.refreshPending) {
                    Radio86160.this.playTrackAt(0);
                    Radio86160.this.refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so
            // isPlayingThisPlaylist can still consult the last service object.
            Radio86160.this.audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio86160.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio86160.this.cacheServiceBound = true;
            // Asks the freshly bound cache service for this activity's own cache file; the binding
            // is released in onStop.
            Radio86160.this.audioCacheService.requestCache("Radio86160_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Radio86160.this.cacheServiceBound = false;
            // Drops the cache observer together with the binding.
            Radio86160.this.cacheObserver = null;
        }
    };

    // Toggles the elapsed time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips blinkOn, so with blinkOn starting false the first tick hides the time
            // and the next shows it. Visibility 4 is View.INVISIBLE, which keeps the text's space
            // so the layout does not shift. BlinkTimer decides when the runs happen.
            if (Radio86160.this.timeCurrentView != null) {
                if (Radio86160.this.blinkOn) {
                    Radio86160.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio86160.this.timeCurrentView.setVisibility(4);
                }

                Radio86160.this.blinkOn = !Radio86160.this.blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then reschedules itself one second later only while the
     * service reports playing, so the loop ends by itself on pause or stop; updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio86160.this.audioService != null) {
                if (Radio86160.this.seekBar != null) {
                    int currentPosition = Radio86160.this.audioService.getCurrentPosition();
                    // -1 means the service has no position: the bar receives the raw value and the
                    // time falls back to "0:00". Otherwise TimeFormatter turns the position into
                    // the displayed text.
                    if (currentPosition != -1) {
                        Radio86160.this.seekBar.setProgress(currentPosition);

                        String timeText = TimeFormatter.format(currentPosition);
                        Radio86160.this.setTimeText(timeText);

                    } else {
                        Radio86160.this.seekBar.setProgress(currentPosition);
                        String timeText = "0:00";
                        Radio86160.this.setTimeText(timeText);
                    }
                    if (Radio86160.this.audioService.isPlaying()) {
                        Radio86160.this.seekBar.postDelayed(Radio86160.this.progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = Radio86160.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        String timeText = TimeFormatter.format(currentPosition);
                        Radio86160.this.setTimeText(timeText);
                    } else {
                        String timeText = "0:00";
                        Radio86160.this.setTimeText(timeText);
                    }
                    if (Radio86160.this.audioService.isPlaying()) {
                        Radio86160.this.timeCurrentView.postDelayed(Radio86160.this.progressUpdater, 1000);
                    }
                }
            }
        }

    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share sentence for one track. With a title, any of album, artist and year are
     * added in parentheses joined by ", ", then the uri of a non-asset item. Example: title
     * "Morning", album "", artist "Band", year "1999" gives "Morning (Band, 1999)". A null item
     * gives an empty description; the result always passes through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            desc = item.title;
            // A missing title skips the metadata and the uri suffix below, leaving the bare uri,
            // or "" when there is none.
            if (desc == null || desc.length() == 0) {
                String fileName = item.uri;
                desc = (fileName != null && fileName.length() > 0) ? item.uri : "";
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }

                // Asset uris point inside the package, so only other uris are appended to the
                // shared text.
                if (item.hasUri() && !item.isAsset()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Maps the sound type codes used by setAsRingtone (1 ringtone, 2 notification, 4 alarm) to
     * labels. Any other code throws IllegalArgumentException, so the menu's request type 3 must be
     * turned into 4 first, as requestStoragePermission and onRequestPermissionsResult do.
     */
    private String getSetTypeName(int setType) {
        String result = "";
        switch (setType) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return result;
    }

    /**
     * Storage step of the sound-setting chain. It records the pending action first so every later
     * callback can read it, then either asks for storage write access or, when it is already held,
     * performs the action at once and clears the pending pair.
     */
    private void requestStoragePermission(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingRequestItem = position;

        int granted = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the storage permission
        // is missing.
        if (granted != 0) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShow) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button: the system request is made with the request
                        // type as request code, so the answer arrives in
                        // onRequestPermissionsResult under the same number. Any other button
                        // abandons the action.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio86160.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    Radio86160.this.pendingRequestType);
                                break;
                            case -2:
                            default:
                                Radio86160.this.pendingRequestType = -1;
                                Radio86160.this.pendingRequestItem = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch also abandons the pending
                // action.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio86160.this.pendingRequestType = -1;
                        Radio86160.this.pendingRequestItem = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);

            } else {
                // No explanation is needed, so the system dialog appears directly; the pending
                // pair stays set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            }

        } else {
            // Request types 1, 2 and 3 become sound types 1, 2 and 4 for setAsRingtone; an unknown
            // type does nothing but clear the pending pair.
            switch (requestType) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingRequestItem = -1;
        }

    }

    /**
     * Settings step of the sound-setting chain, used when system settings cannot be written. It
     * stores the pending action, explains the need, and on OK opens the system screen for this
     * package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingRequestItem = position;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent modifySystemSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        modifySystemSettingsIntent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                        Radio86160.this.startActivityForResult(modifySystemSettingsIntent, 50);
                        break;
                    case -2:
                    default:
                        Radio86160.this.pendingRequestType = -1;
                        Radio86160.this.pendingRequestItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio86160.this.pendingRequestType = -1;
                Radio86160.this.pendingRequestItem = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the button index it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks the manager service to load the saved playlist JSON no older than the given age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.action.LOAD", null, this, Radio86160_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
            "Radio86160_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager" +
            ".extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Completion path of the live stream info fetch. It drops the task references, then on the
     * handler's thread closes the progress dialog, fills the dialog texts and opens the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");

                    // A null info or the shared empty() instance, compared by identity, means
                    // there is no stream data and gives a title-only dialog.
                    if (shoutcastInfo != null &&
                        shoutcastInfo != ShoutcastInfo.empty()) {
                        // A song title goes below the station title after a blank line: title
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Radio86160.this.trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();

                        } else {
                            Radio86160.this.trackInfoTitle = item.title;
                        }

                        // Builds the listener statistics block: online or offline from a nonzero
                        // streamStatus, then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        Radio86160.this.trackInfoShoutcast =
                            (shoutcastInfo.streamStatus != 0 ?
                                Radio86160.this.getString(R.string.metadata_status_online) :
                                Radio86160.this.getString(R.string.metadata_status_offline)) + separator +
                                Radio86160.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                                Radio86160.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                                Radio86160.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                                Radio86160.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    } else {
                        Radio86160.this.trackInfoTitle = item.title;
                        Radio86160.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year stay empty for stream info, so onPrepareDialog hides
                    // those sections.
                    Radio86160.this.trackInfoArtist = "";
                    Radio86160.this.trackInfoAlbum = "";
                    Radio86160.this.trackInfoYear = "";
                    Radio86160.this.trackInfoDescription = item.description;
                    Radio86160.this.trackInfoScrollY = 0;


                    Radio86160.this.showingTrackInfo = true;
                    Radio86160.this.showDialog(2);

                    isNewStatus(item.uri);

                }

            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewStatus(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise checks that
     * the file at the service's path for that uri exists.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
            && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, which may be the
     * same object, then stores its enum name under PLAYLIST_MODE. commit() writes synchronously. A
     * null or empty message keeps the change silent, which the menu paths use.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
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
     * Same pattern as setPlaylistMode for repeat: the service gets setRepeatMode, our playlist its
     * field, and the enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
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
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service plays some other playlist the method returns without touching it; with a null
     * service or argument it does nothing.
     */
    private void applyPlaylist(Playlist playlist) {
        if (this.audioService != null &&
            playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service still holds our current instance the index is left as it is;
                // otherwise the current track is located in the new list.
                if (servicePlaylist.equals(this.playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(playlist) == false) {
                        return;
                    }

                    // The service's index is trusted only if it points at the item actually
                    // playing; otherwise the item is searched by identity, then by uri. Example:
                    // service index 3, but item 3 is not the current item, which sits at 5 in the
                    // new list, so index 5 is used. An invalid result leaves the new playlist's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()) == false) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the list shows the same playing or paused state as
                // the service.
                playlist.state = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; the toast is created on first use with a short duration and
     * reused afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color: the tint comes from the foreground of the toolbar theme, keeping
     * the default if that attribute is absent. The accent is the theme's contrast color for that
     * tint. Each control found in the layout is then tinted, and missing views are skipped.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.tintColor = themeColor;
        }
        this.accentColor = this.tintColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                this.tintColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.tintColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.tintColor);
        }


        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for the item at index after these checks in order: external
     * storage mounted, a playlist, a valid index with an item, not a live stream, and for type 1
     * that isPhoneNotGsm is true. Each failed check shows a long toast instead; results return as
     * broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSetTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    } else if (isPhoneNotGsm() == false &&
                        type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use; a layout without it makes this a no-op.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the track at position. The index is set on our playlist first, but nothing is sent
     * unless the adapter has an item there and a service reference exists. The service then gets
     * our playlist and a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);

                Intent serviceIntent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing the cached title view makes updatePlaybackUi write the service's
                // current title again.
                this.trackTitleView = null;
                // After onStop the reference remains while the binding is gone, so the service is
                // bound again with the play intent and flag 1 (BIND_AUTO_CREATE);
                // onServiceConnected then refreshes the UI.
                if (this.audioServiceBound == false) {
                    this.bindRequested = true;
                    bindService(serviceIntent, this.audioConnection, 1);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            int index;
            // Play resends our playlist and starts at its current index, or at 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                    index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }

            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getActionRewind(), null, this, this.audioService.getClass());
                    startService(intent);

                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getActionSkip(), null, this, this.audioService.getClass());
                    startService(intent);

                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, reading the current one through
                // getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. With no playlist the mode counts
                // as OFF, so a tap sets ONE_TRACK on the service and in the preferences.
                Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentMode) {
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
            }
        }

    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * result starts as null, so the playlist, then the service, then SEQUENTIAL decide the
     * returned mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;

            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();

            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the radio controls into the stub, wires the buttons and the
        // list, restores saved state, then picks how the playlist is obtained. Ads, display
        // rotation and the initial tint follow.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio86160_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            View inflatedViewStub = viewStub.inflate();
            if (inflatedViewStub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }


        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeId == -1) {
            this.themeId = AppUtils.getAppId(this);
        }

        boolean waitsForTrackInfo = false;
        // Restores the dialog texts, the pending fetch and the menu flags written by
        // onSaveInstanceState; a restored track item means a fetch was under way.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            waitsForTrackInfo = this.pendingTrackItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation, so a restored activity does not start playback on its own.
        this.refreshPending = false;

        // How to load is decided only when the manager is idle. Expandable playlists are loaded
        // from the saved JSON with a one-day limit, 86400000 ms = 24 × 60 × 60 × 1000, dropping to
        // 0 when the info dialog is open or pending. Other playlists are built here from the
        // resource arrays.
        if (Radio86160_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio86160_track_types,
                    R.array.Radio86160_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                long maxAgeMillisecs = 86400000L;
                if (this.showingTrackInfo || waitsForTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);

            } else {
                // Builds the playlist in place from the four parallel resource arrays, with the
                // saved shuffle mode and repeat off, and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio86160/radio_playlist_438101_260045_86160";
                expander = expander.addTracks(this,
                    R.array.Radio86160_track_files,
                    R.array.Radio86160_track_titles,
                    R.array.Radio86160_track_descriptions,
                    R.array.Radio86160_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                this.playlist = expander.build();

                refreshPlaylistView();
            }

        } else {
            // While the manager is busy its broadcast will deliver the playlist; a fresh start
            // only computes the flags, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio86160_track_types,
                    R.array.Radio86160_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio86160_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change playback volume on
        // this screen.
        setVolumeControlStream(3);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service; the rotation is read once here.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 requests the theme-derived tint until onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart() {
        // Pairs with onStop: binds the audio service unless it is bound or a bind is pending,
        // binds the cache service and registers the three receivers. Each receiver is created only
        // while its field is null, so a repeated onStart does not register twice.
        super.onStart();

        // Reads the default play mode from the preferences on each start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (this.audioServiceBound == false &&
            this.bindRequested == false) {
            this.bindRequested = true;
            // Binding with the START action and flag 1 (BIND_AUTO_CREATE) creates the service if
            // needed; the connection callback does the rest.
            Intent intent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }
        if (this.cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Uses a service reference kept from an earlier binding, if any, so the controls are right
        // before the new binding completes.
        updatePlaybackUi();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service reference exists, our playlist exists and the service's
        // playlist is the same playlist. Broadcast handling and most UI updates depend on it.
        boolean playingThisPlaylist = this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        return playingThisPlaylist;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when playing and the service plays this playlist;
        // hidden buttons use GONE so they take no space.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (showPause) {
            if (this.playButton != null) {
                this.playButton.setVisibility(View.GONE);
            }
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Syncs title, time and buttons with the service; it does nothing while the service plays
        // another playlist or there is no service reference.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                // The title is written only when the title view is not cached, which playTrackAt
                // and onStop arrange by clearing it.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getCurrentTitle());
                }

                int currentPosition = this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    String timeText = TimeFormatter.format(currentPosition);
                    setTimeText(timeText);
                } else {
                    String timeText = "0:00";
                    setTimeText(timeText);
                }

                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        // Removing pending posts first keeps a single one-second loop even when
                        // this runs repeatedly.
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                String timeText = "0:00";
                setTimeText(timeText);
            }

            updatePlayPauseButtons(this.audioService.isPlaying());


        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate restores. The scroll offset is written only while the info
        // dialog is showing; otherwise the key is absent and the restore falls back to 0.
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo &&
            this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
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
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the manager's saved status decides between expanding
        // again (EXPANDED) and reloading the JSON with the one-day limit (SAVED).
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio86160_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call with this activity as its listeners, otherwise
        // swaps in the current playlist, then scrolls to the position stored by
        // savePlaylistPosition.
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio86160);
                this.recyclerView.setAdapter(adapter);

            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.updatePlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // A pending start plays track 0 if the service is stopped, or paused on a different
            // playlist; a playing session, or one paused on this playlist, is left alone. The flag
            // is cleared either way once the service is known.
            if (this.refreshPending &&
                this.playlist != null &&
                this.audioService != null) {
                boolean accept = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) ||
                    (this.audioService.isPaused() && accept == false)) {

                    playTrackAt(0);
                }

                this.refreshPending = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write settings screen. The result code is not used;
        // the permission is checked directly, and if granted the flow continues with the storage
        // step, otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 &&
                    this.pendingRequestItem != -1) {
                    requestStoragePermission(this.pendingRequestType, this.pendingRequestItem);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestItem = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending action types, and 0 is PERMISSION_GRANTED. An empty
        // result array, as from an interrupted request, does nothing. The pending pair is cleared
        // in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestItem = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position whenever the screen leaves the foreground, so
        // refreshPlaylistView can restore it.
        savePlaylistPosition();
        this.retainingInstance = false;
    }

    private void savePlaylistPosition() {
        // Stores the first fully visible row, the playlist state name and the current index in the
        // activity's private preferences. -1, meaning no row is fully visible, is stored as 0.
        // Nothing is saved without a layout manager.
        if (this.layoutManager != null) {
            int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) {
                scrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime check for writing settings, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPhoneNotGsm() {
        // "phone" is the telephony service. The result is true when there is no telephony manager
        // or the phone type is anything but PHONE_TYPE_NONE (0), so it is false only on a device
        // reporting no phone radio.
        TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
        boolean result = telManager == null || telManager.getPhoneType() != 0;
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Builds the two managed dialogs: 2 shows track info and 3 is the progress dialog shown
        // while info loads. The info view is kept in a field so onPrepareDialog and
        // onSaveInstanceState can reach it.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio86160.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio86160.this.showingTrackInfo = false;
                    }
                }).create();

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch with interruption and forgets the
                // pending track; removeDialog discards the managed dialog, so the next
                // showDialog(3) builds a fresh one. With no task running the cancel does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio86160.this.trackInfoTask != null) {
                            Radio86160.this.trackInfoTask.cancel(true);
                            Radio86160.this.trackInfoTask = null;
                            Radio86160.this.pendingTrackItem = null;
                            Radio86160.this.removeDialog(3);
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
        // For dialog 2 this fills the kept view from the stored texts; for dialog 3 it starts the
        // fetch that ends by opening dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo &&
                this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null &&
                        this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);

                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section follows the same rule: text present shows heading, rule and body
                // with the text, otherwise all three are GONE. Artist comes first, then album,
                // year, listener statistics and description.
                View headerTextView = this.trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView bodyTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null &&
                    this.trackInfoArtist.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setText(this.trackInfoArtist);
                        bodyTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setVisibility(View.GONE);
                    }
                }

                headerTextView = this.trackInfoView.findViewById(R.id.album_heading);
                ruleView = this.trackInfoView.findViewById(R.id.album_line);
                bodyTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null &&
                    this.trackInfoAlbum.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setText(this.trackInfoAlbum);
                        bodyTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setVisibility(View.GONE);
                    }
                }

                headerTextView = this.trackInfoView.findViewById(R.id.year_heading);
                ruleView = this.trackInfoView.findViewById(R.id.year_line);
                bodyTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null &&
                    this.trackInfoYear.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setText(this.trackInfoYear);
                        bodyTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setVisibility(View.GONE);
                    }
                }

                headerTextView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                bodyTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                    this.trackInfoShoutcast.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setText(this.trackInfoShoutcast);
                        bodyTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setVisibility(View.GONE);
                    }
                }

                headerTextView = this.trackInfoView.findViewById(R.id.description_heading);
                ruleView = this.trackInfoView.findViewById(R.id.description_line);
                bodyTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                    this.trackInfoDescription.length() > 0) {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setText(this.trackInfoDescription);
                        bodyTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog content is laid out,
                        // restoring the offset kept across recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio86160.this.trackInfoScrollY);
                                }

                            });
                        }
                    }

                } else {
                    if (headerTextView != null) {
                        headerTextView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (bodyTextView != null) {
                        bodyTextView.setVisibility(View.GONE);
                    }

                }

            }


        } else if (id == 3) {
            // Chooses the fetch by track kind: live streams get stream info, asset tracks are read
            // from the package assets, other tracks go through their uri. Each task is stored in
            // trackInfoTask so a cancel can reach it.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    // A live uri equal to lastBadHtml skips the network and shows the dialog with
                    // empty stream info.
                    if (isNewStatus(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        ShoutcastInfoTask.ShoutcastInfoListener handler = new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                Radio86160.this.showTrackInfo(trackItem, shoutcastInfo);
                            }

                            // A failed stream fetch is handled as no data, giving a title-only
                            // dialog.
                            @Override
                            public void onTrackInfoError(String url) {
                                onTrackInfoLoaded(null);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(handler);
                        this.trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }

                } else {
                    this.pendingTrackItem = trackItem;
                    // Non-live results go to Radio86160TrackInfoListener, created for this
                    // activity and track.
                    TrackInfoTask.TrackInfoTaskListener handler = new Radio86160TrackInfoListener(this, trackItem);


                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(handler);
                        this.trackInfoTask = task;

                        try {
                            String filePath = trackItem.uri;
                            // Asset paths are relative to the playlist folder when it has one:
                            // folder "radio" and uri "a.mp3" give "radio/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null &&
                                !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio86160.this.removeDialog(3);
                                        Radio86160.this.trackInfoTitle = trackItem.title;
                                        Radio86160.this.trackInfoShoutcast = "";
                                        Radio86160.this.trackInfoArtist = "";
                                        Radio86160.this.trackInfoAlbum = "";
                                        Radio86160.this.trackInfoYear = "";
                                        Radio86160.this.trackInfoDescription = trackItem.description;
                                        Radio86160.this.trackInfoScrollY = 0;
                                        Radio86160.this.showingTrackInfo = true;
                                        Radio86160.this.showDialog(2);
                                    }
                                });
                            }

                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(handler);
                        this.trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // With no pending track the info dialog opens directly with the texts already
                // held.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio86160.this.showDialog(2);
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
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache check, unbinds both services, unregisters the receivers and
        // stops the progress loop. Cached views are cleared so they are looked up again, and the
        // spinner stops.
        super.onStop();

        if (this.playlistExpandable &&
            Radio86160_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }


        if (this.audioServiceBound) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }


        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }


        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.seekBar = null;

        stopRefreshAnimation();
    }

    private void setTrackTitle(String title) {
        // Records the text even when the title view is missing, so it is still written to the
        // instance state.
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from onCreateTrackMenu carry the playlist position as item id and the action as
        // group id. Items with id -1 and unknown groups go to the superclass; every known group
        // reports handled even when its action was skipped.
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Track info: storing the track and showing dialog 3 makes onPrepareDialog start
                // the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            this.pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Sound actions need write settings first, then storage; each step is skipped when
                // its permission is already held, ending in setAsRingtone.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    handled = true;
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    handled = true;
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    handled = true;
                    break;
                // Shares the described track as plain text through the system; an empty
                // description falls back to the app name.
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(index);
                            if (trackItem != null) {
                                String description = describeItem(trackItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;
                // Groups 11 and 12 download a cacheable, non-live track with and without autoplay;
                // the bound cache service is called directly, otherwise the cache service is
                // started with a DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null &&
                            trackItem.isCacheable() &&
                            trackItem.source.isLive() == false) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                    true);
                                startService(intent);
                            }
                        }
                    }


                    handled = true;
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null &&
                            trackItem.isCacheable() &&
                            trackItem.source.isLive() == false) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }


                    handled = true;
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null &&
                        this.audioCacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            this.audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    handled = true;
                    break;
                case 14:

                    playTrackAt(index);

                    handled = true;
                    break;
                case 15:

                    playTrackAt(index);

                    handled = true;
                    break;
                // Pause and stop act only when the service plays this playlist and the selected
                // row is its current track.
                case 16:

                    if (this.audioService != null &&
                        this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);

                            Intent intent = new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                case 17:

                    if (this.audioService != null &&
                        this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);

                            Intent intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Resets a track's saved progress to 0. For the current track of this playlist the
                // service's player is released first. The rows are redrawn only if something
                // changed.
                case 18:

                    if (this.audioService != null &&
                        this.playlist != null) {
                        boolean updateProgress = false;

                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.release();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.uriAt(index), 0);
                            }
                            updateProgress = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.uriAt(index), 0);
                            updateProgress = true;
                        }

                        if (updateProgress) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }


                    handled = true;
                    break;
                // Deletes the cached file for the track, through the bound service or a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }


                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item stays only when a refresh is
        // possible, and a spinner requested before the menu existed starts now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareInMenu) {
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

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference that onStop leaves in place.
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds text from the service's current track when the service is active: the title
        // unless it is the no_track placeholder, plus the uri of a non-asset item. Otherwise our
        // current item is described, and an empty text falls back to the app name.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                if (this.audioService != null &&
                    this.audioService.isActive()) {
                    String title = this.audioService.getCurrentTitle();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null &&
                        trackItem.hasUri() && !trackItem.isAsset()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + trackItem.uri;
                    }
                } else if (this.playlist != null &&
                    this.playlist.getCurrentIndex() != -1) {
                    message = describeItem(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list.
                savePlaylistPosition();
                expandPlaylist();

                handled = true;
                break;
            // Shuffle items leave handled false, so the superclass also sees them after the mode
            // changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            case R.id.goto_current_track:
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void expandPlaylist() {
        // Starts a rebuild: a template playlist with id, modes and class name goes into the
        // manager's shared slot, and the resource array ids go into the intent. The manager saves
        // after expanding and answers with PLAYLIST_EXPANDED or ERROR, which stop the spinner
        // started here.
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86160_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Radio86160/radio_playlist_438101_260045_86160";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio86160_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio86160_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio86160_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio86160_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio86160_track_types);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
            "Radio86160_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Places our playlist in the manager's shared slot, then asks the manager to write the
        // JSON file.
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.action.SAVE", null, this, Radio86160_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86160_playlist.json");

        Radio86160_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Shows an indeterminate spinner in the refresh item, or defers it through
        // progressWhenReady when the item does not exist yet.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }


    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int themeColor) {

        // -1 as default color leaves the controls background alone; the tint is reapplied either
        // way.
        if (defaultColor != -1) {
            this.toolbarColor = defaultColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(themeColor);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds the row menu: the item id is the position and the group id the action read by
        // onContextItemSelected. An invalid position adds nothing. The ringtone entry also needs
        // isPhoneNotGsm, matching the check in setAsRingtone.
        AudioItem trackItem;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                trackItem = this.playlist.getItem(position);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled && isPhoneNotGsm()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Receives manager results; loaded and expanded playlists replace ours with repeat forced off
     * and the current shuffle mode kept.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the replacement: the service takes the new playlist only if it
                // has none or holds the one being replaced.
                boolean accept = Radio86160.this.audioService != null &&
                    (Radio86160.this.audioService.getPlaylist() == null || Radio86160.this.audioService.getPlaylist().isSamePlaylist(Radio86160.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still in place, so its shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = Radio86160.this.getPlaylistMode();
                Playlist updatedPlaylist = Radio86160_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    Radio86160.this.playlist = updatedPlaylist;
                    Radio86160.this.playlist.repeatMode = repeatMode;
                    Radio86160.this.playlist.shuffleMode = shuffleMode;
                    Radio86160.this.applyPlaylist(Radio86160.this.playlist);
                    Radio86160.this.refreshPlaylistView();
                    // A loaded playlist is written back at once, so the saved copy matches the
                    // modes set here.
                    Radio86160.this.savePlaylist();
                    if (accept) {
                        Radio86160.this.audioService.setPlaylist(Radio86160.this.playlist);
                        Radio86160.this.audioService.playerType = 3;

                    }

                    // Then the controls are synced and the blink restarted for a paused session,
                    // as onServiceConnected does.
                    Radio86160.this.updatePlaybackUi();
                    if (Radio86160.this.audioService != null &&
                        Radio86160.this.isPlayingThisPlaylist() &&
                        Radio86160.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio86160.this.blinkTimer != null) {
                            Radio86160.this.blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the playlist is rebuilt from resources instead.
                Radio86160.this.expandPlaylist();

            } else if ("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean accept = Radio86160.this.audioService != null &&
                    (Radio86160.this.audioService.getPlaylist() == null || Radio86160.this.audioService.getPlaylist().isSamePlaylist(Radio86160.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio86160_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    Radio86160.this.playlist = updatedPlaylist;
                    Radio86160.this.playlist.repeatMode = repeatMode;
                    Radio86160.this.playlist.shuffleMode = shuffleMode;
                    Radio86160.this.applyPlaylist(Radio86160.this.playlist);
                    Radio86160.this.refreshPlaylistView();
                    if (accept) {
                        Radio86160.this.audioService.setPlaylist(Radio86160.this.playlist);
                        Radio86160.this.audioService.playerType = 3;

                    }
                }
                // The spinner stops even when no playlist arrived.
                Radio86160.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev260045.app438101.Radio86160.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // any other text; only ERROR_EXPANDING is acted on.
                String status = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio86160.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, which also covers
            // a missing service.
            if (!Radio86160.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws otherwise.
                String stateName = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets bar and time, shows play, ends the blink with the time
                    // visible, and blanks the title unless it is the no_track placeholder.
                    case Stopped:

                        if (Radio86160.this.seekBar == null) {
                            Radio86160.this.seekBar = (SeekBar) Radio86160.this.findViewById(R.id.seekbar);
                        }
                        if (Radio86160.this.seekBar != null) {
                            Radio86160.this.seekBar.setProgress(0);
                        }
                        Radio86160.this.setTimeText("0:00");

                        Radio86160.this.updatePlayPauseButtons(false);

                        if (Radio86160.this.blinkTimer != null) {
                            if (Radio86160.this.timeCurrentView != null) {
                                Radio86160.this.blinkTimer.stop();
                                Radio86160.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (Radio86160.this.statusText != null &&
                            !Radio86160.this.statusText.equals(Radio86160.this.getString(R.string.no_track))) {
                            Radio86160.this.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button before sound starts.
                    case Preparing:

                        if (Radio86160.this.audioService != null) {
                            Radio86160.this.setTrackTitle(Radio86160.this.audioService.getCurrentTitle());
                        }
                        Radio86160.this.updatePlayPauseButtons(true);
                        if (Radio86160.this.blinkTimer != null) {
                            if (Radio86160.this.timeCurrentView != null) {
                                Radio86160.this.blinkTimer.stop();
                                Radio86160.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (Radio86160.this.seekBar != null) {
                            Radio86160.this.seekBar.setProgress(0);
                        }
                        Radio86160.this.setTimeText("0:00");

                        break;
                    // Playing syncs everything through updatePlaybackUi, which restarts the
                    // one-second progress loop, and ends any blink.
                    case Playing:

                        Radio86160.this.updatePlaybackUi();
                        Radio86160.this.updatePlayPauseButtons(true);
                        if (Radio86160.this.blinkTimer != null &&
                            Radio86160.this.timeCurrentView != null) {
                            Radio86160.this.blinkTimer.stop();
                            Radio86160.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused starts the blink; onServiceConnected restarts it after a reconnect.
                    case Paused:

                        Radio86160.this.updatePlayPauseButtons(false);
                        if (Radio86160.this.blinkTimer != null) {
                            Radio86160.this.blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                // Redraws every row so the playing and paused markers follow the new state.
                RecyclerView.Adapter adapter = Radio86160.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {

                if (Radio86160.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    Radio86160.this.seekBar.setProgress(seekPosition);

                    String timeText = TimeFormatter.format(seekPosition);
                    Radio86160.this.setTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);

                    String timeText = TimeFormatter.format(seekPosition);
                    Radio86160.this.setTimeText(timeText);
                }

            } else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes the no_track placeholder. Non-empty text is blanked when the
                // service is stopped and the title is not the placeholder: "Song" arriving while
                // stopped with title "Old" becomes "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0) {
                    nowPlayingText = Radio86160.this.getString(R.string.no_track);
                } else if (Radio86160.this.audioService != null &&
                    Radio86160.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    Radio86160.this.statusText != null &&
                    !Radio86160.this.statusText.equals(Radio86160.this.getString(R.string.no_track))) {

                    nowPlayingText = "";
                }
                Radio86160.this.setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio86160.this.setTrackTitle(errorMessage);

                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone result actions are matched but lead to no action.
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache state of each playlist item in line with the player and the cached files.
    final class CacheCheckTask extends AsyncTask {
        /**
         * The activity whose playlist and bound services the task reads and updates.
         */
        Radio86160 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and reconciles each playlist item with the cache service,
            // returning whether any entry changed. Without a playlist or cache service it reports
            // no change.
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item is what each row is compared
                    // with, so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled, so the cancel in onStop stops it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone.
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded without autoplay when auto download
                                // is on; a PLAYING or STREAMING mark on anything but the current
                                // item of this playlist becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves its mark as it is.
                            if (playingThisPlaylist && isCurrent) {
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
                    // Without an audio service only stale cached flags are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                && activity.audioCacheService.getItem(uri).cached
                                && !(cachingEnabled && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
