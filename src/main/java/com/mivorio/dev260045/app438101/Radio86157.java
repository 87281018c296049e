/*
 * Drives a radio-style audio screen. It lists a playlist in a RecyclerView, turns play, pause,
 * stop, skip, shuffle and repeat requests into intents for a bound AudioService, and mirrors the
 * service's broadcasts back into the title, time and play/pause views. The playlist is built
 * straight from resource arrays, or, when those arrays are expandable, loaded, expanded and saved
 * in the background by Radio86157_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. A second bound service, AudioCacheService, takes download and cache
 * requests, and CacheStateTask can reconcile its flags with the list. Per-track context menu
 * entries share text, open a track info dialog filled by background tasks, or set ringtone,
 * notification and alarm sounds through a chain of permission prompts; services and receivers are
 * bound and registered in onStart and released in onStop.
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
 * The activity is its own click listener for the transport buttons and is handed to
 * AudioListAdapter in refreshPlaylistView as the track click and track menu listener, so row taps
 * arrive in onTrackClick and long-press menus are built by onCreateTrackMenu.
 */
public class Radio86157 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached from this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key changed in one
     * place but not the other silently drops that piece of state after rotation or process
     * recreation.
     */
    private static final String STATE_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
    /**
     * This key holds the Parcelable AudioItem whose info was still being fetched when the state
     * was saved; onCreate treats its presence as a sign the fetch must be redone and then loads
     * the saved playlist with a maximum age of 0 instead of one day.
     */
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed-dialog ids passed to showDialog: onCreateDialog builds the dialog for each id once
     * and onPrepareDialog fills it on every show, so both switches must know every id used here.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. Binding completes
     * asynchronously after onStart, so nearly every playback path checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Cache actions in onContextItemSelected fall back to
     * starting AudioCacheService with an explicit intent while this is still null.
     */
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog writes the track fields
     * into it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means the app id has not been looked up yet; onCreate fills it once and both share paths
     * pass it to AppUtils.getAppName when no track text is available.
     */
    int fallbackNameId = -1;
    /**
     * Text shown by the track info dialog. showTrackInfo fills these, onPrepareDialog copies them
     * into the views, and onSaveInstanceState stores them so the dialog shows the same text after
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment the track info menu entry is chosen until showTrackInfo runs, the
     * fetch fails or the progress dialog is cancelled; it is also saved to the Bundle so the fetch
     * can restart.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml against a stream URI; onCreate restores it from the Bundle and
     * onSaveInstanceState writes it back.
     */
    volatile String lastBadHtml;
    private String statusText;
    private Playlist playlist;
    private PlaylistHolder pendingLoad;
    /**
     * Cancelled and dropped in onStop so its onPostExecute cannot redraw a stopped screen.
     */
    private CacheStateTask refreshTask;
    /**
     * Holds the refresh item only while the options menu keeps it; showRefreshProgress and
     * hideRefreshProgress swap its action view between a spinner and nothing.
     */
    private MenuItem refreshMenuItem;

    private int musicControlsColor;
    /**
     * Both -1 when nothing is pending. The code is 1 for ringtone, 2 for notification sound and 3
     * for alarm sound, as the switch in setTrackWithPermission maps them, and together with the
     * row index it survives the trips to the settings screen and the permission dialogs.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionCode = -1;
    private Toast toast = null;
    /**
     * Starting colors only; applyColorTheme replaces both in onCreate and again when
     * onToolbarSwatchReady reports a swatch.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * Private and never set to true in this class, so onCreateOptionsMenu removes the share item
     * from the toolbar menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it true whenever the
     * playlist is expandable, and it is saved across recreation.
     */
    private boolean refreshNeeded;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can apply it once the menu is built; it is saved in the Bundle too.
     */
    private boolean startProgressWhenReady;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners clear it, and
     * onCreate uses it to pick the playlist maximum age.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
     * resets it to false and both places clear it after acting.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    private boolean playlistExpandable;

    /**
     * Visibility the blinker applies on its next tick; the first tick while this is false hides
     * the time text.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;

    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted to it touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, making the elapsed time
     * blink. The blinker is started when the service reports Paused and stopped on Preparing,
     * Playing and Stopped, which also force the view back to VISIBLE.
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

    /**
     * Reads the service position, moves the seek bar when one is present and rewrites the time
     * text, then reposts itself 1000 ms later only while the service still reports playing, so the
     * loop ends on its own after a pause or stop. updateNowPlaying starts it and onStop removes
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is treated as no position: the text shows "0:00" while the
                    // seek bar receives -1 unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound, a local playlist exists and the service's playlist is
     * the same list; receivers, the prev/next buttons and the play/pause view updates all hinge on
     * this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds share text from title, artist, album, year and URI. Example: title "Song", artist
     * "A", no album, year "1999" and a URI "u" give "Song (A, 1999) u", which is then wrapped by
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket holds only the non-empty parts joined by ", ": album and year alone
                // give "Song (B, 1999)", year alone gives "Song (1999)", and with none of the
                // three no bracket is added.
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
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // The URI follows the title part after a single space.
                if (audioItem.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Item ids carry the row position and group ids the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info); onContextItemSelected decodes both. Nothing is added for an
     * invalid row, and with the initial flag values only the track info and share entries appear.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // A ringtone entry needs both the flag and a phone radio, since hasPhoneService
                // reports false only when the telephony manager says the device has no phone type.
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission passes to
        // startActivityForResult. The permission is checked again rather than trusting resultCode;
        // if granted and a request is pending, the chain goes on to the storage permission check,
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    setTrackWithPermission(pendingPermissionCode, pendingTrackIndex);
            } else {
                pendingPermissionCode = -1;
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles the order: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL; setPlayOrder applies, persists and announces it.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or a null mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Looks the time view up on first use and keeps it; if the layout has no such view the call
     * does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Sharing builds the same text as buildNowPlayingText for the chosen row
                        // and hands it to any app that accepts ACTION_SEND plain text; a missing
                        // playlist or item shows an error toast instead.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Remembers the row's item and shows the progress dialog; the actual fetch is
                // started by onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item; the last argument (true
                // for 11, false for 12) matches the AUTOPLAY extra used in the intent sent when
                // the cache service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row through playTrack.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // list the service is playing; for any other row nothing is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the service's current row, playback is released and the cached progress
                // reset to 0; for any other row only the progress is reset, and only while the
                // cache service is bound. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState keeps the
     * latest title regardless of the layout.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio86157_activity_title);
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated root with the id it has in radio_controls.
            v.setInflatedId(-1);
            View view = v.inflate();
            if (view == null) {
                v.setVisibility(View.GONE);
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

        // The app id is looked up only once per instance.
        if (fallbackNameId == -1) {
            fallbackNameId = AppUtils.getAppId(this);
        }

        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a saved fetch item sets needTrackInfo, which
        // shortens the playlist maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_INFO);
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        pendingRefresh = false;
        // Nothing new is requested while the manager is still loading or expanding; its result
        // arrives through the receiver registered in onStart.
        if (!Radio86157_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio86157_track_types, R.array.Radio86157_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Expandable arrays turn on the refresh action and load the saved JSON with a
                // maximum age of 24*60*60*1000 = 86,400,000 ms, one day; 0 is passed instead while
                // a track info dialog is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Non-expandable arrays are built straight into a playlist with automatic
                // expansion, the current play order and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio86157/radio_playlist_438101_260045_86157";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio86157_track_files,
                        R.array.Radio86157_track_titles,
                        R.array.Radio86157_track_descriptions,
                        R.array.Radio86157_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlayOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag and the refresh action are recomputed, since
            // there is no saved state to restore them from.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio86157_track_types, R.array.Radio86157_track_files);
            }
            // Shows the spinner, or arms startProgressWhenReady if the menu is not built yet.
            if (Radio86157_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyColorTheme to take the foreground color of the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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

    // Create Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    // When a menu item is selected, do the proper action.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position, asks the manager for a fresh expansion and shows the
            // spinner until an EXPANDED or ERROR broadcast arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the return value comes from the superclass
            // after the order is applied.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat cases report handled only when a playlist exists; with no playlist the
            // item falls through to the superclass unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                        // rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live sources fetch stream statistics unless isNewBadHtml reports the URI as matching
            // lastBadHtml, in which case the dialog opens at once with empty statistics. Other
            // sources use an asset or remote tag task, and both of that listener's callbacks end
            // in showTrackInfo with ShoutcastInfo.empty(), so the dialog shows the item's own
            // title and description.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask.ShoutcastInfoListener listener =
                                new ShoutcastInfoTask.ShoutcastInfoListener() {
                                    @Override
                                    public void onTrackInfoLoaded(ShoutcastInfo trackInfo) {
                                        showTrackInfo(audioItem, (ShoutcastInfo) trackInfo);
                                    }

                                    @Override
                                    public void onTrackInfoError(String url) {
                                        onTrackInfoLoaded(null);
                                    }
                                };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoTask.TrackInfoTaskListener listener =
                            new TrackInfoTask.TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfoLoaded(AudioTags trackInfo) {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }

                                @Override
                                public void onTrackInfoError(String filePath) {
                                    onTrackInfoLoaded(null);
                                }
                            };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "radio" and file "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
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
     * Clears the fetch state at once so the cancel listener and onSaveInstanceState no longer see
     * a fetch, then posts the dialog swap to the main thread: remove the progress dialog, fill the
     * info fields and show the track info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty info leaves only the item title and a blank statistics block.
                    // Otherwise a non-empty song title is appended below the item title after two
                    // line separators.
                    if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // One line each: online when streamStatus is non-zero, otherwise offline;
                        // current and unique listeners; peak listeners; maximum listeners;
                        // bitrate.
                        trackInfoShoutcast = "" +
                                (trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newLine + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are cleared because neither task result fills them,
                    // and the scroll starts at the top for a new dialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is already bound from an earlier start, the title, time and buttons are
        // refreshed at once instead of waiting for the next broadcast.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio86157_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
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

        // Dropping the title view makes the next updateNowPlaying rewrite the title from the
        // service.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The seek bar is looked up again by the Stopped broadcast handler when needed.
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Reconciles the cache service's per-URI flags and states with the playlist off the main
     * thread. It reads everything through its activity field, so that field must be set before
     * execute; onPostExecute redraws rows only when something changed and the task was not
     * cancelled.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Radio86157 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different list, AudioItem.empty() is what each row
                    // is compared against, so rows of this list get no playing status from the
                    // service.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(playingAudioItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: cache kept on and the file still on disk leaves the
                                // flag set; a missing file or caching turned off clears it and
                                // marks the list as changed.
                                if (cacheItem.cached) {
                                    // Clear the cached flag unless the file is kept and still on disk
                                    boolean deleteFile = true;
                                    if (keepCached && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        String fileName = activity.audioCacheService.getFilePath(uri);
                                        File file = new File(fileName);
                                        if (file.exists()) {
                                            deleteFile = false;
                                        }
                                    }
                                    if (deleteFile) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries that are cacheable and not
                                // live start downloading without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.source.isLive()) {
                                            activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other service state leaves its status as it was.
                            if (playingThisPlaylist && isPlaying) {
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
                    // Without a bound audio service only the cached-file check runs; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Clear the cached flag unless the file is kept and still on disk
                                    boolean deleteFile = true;
                                    if (keepCached && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        String fileName = activity.audioCacheService.getFilePath(uri);
                                        File file = new File(fileName);
                                        if (file.exists()) {
                                            deleteFile = false;
                                        }
                                    }
                                    if (deleteFile) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task does not redraw, since onStop cancels it while the screen is going
            // away.
            if (!isCancelled()) {
                boolean changed = result;
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int titleColor) {
        if (baseColor != -1) {
            musicControlsColor = baseColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(musicControlsColor);
            }
        }
        applyColorTheme(titleColor);
    }

    /**
     * Picks the foreground color from the toolbar theme when given -1, otherwise uses the given
     * color, and tints the play, pause and stop icons and the title and time texts with it;
     * toolbarTint becomes the theme's contrast color for that value.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarColor = color;
        }
        toolbarTint = toolbarColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the manager to read Radio86157_playlist.json no older than maxAgeMillis; the answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.action.LOAD", null, this, Radio86157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86157_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is under way; onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null gives false, and a null
     * lastBadHtml makes every non-null string new.
     */
    private boolean isNewBadHtml(String s) {
        boolean isNew = false;
        if (s != null) {
            isNew = !s.equals(lastBadHtml);
        }
        return isNew;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio86157_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_INFO, trackInfoItem);
        }
        savedInstanceState.putString(STATE_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the row
     * saved by saveListState, 0 when nothing was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio86157);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different list; a paused service on the same list is left paused.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean replacingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !replacingPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Builds a playlist with no tracks added and hands it to the manager through
     * setCurrentPlaylist, then sends the resource array ids so the manager fills and saves it.
     * Because SAVE_AFTER_EXPANDING is set, the EXPANDED handler does not save again; the spinner
     * stays until EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86157_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Radio86157/radio_playlist_438101_260045_86157";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio86157_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86157_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86157_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86157_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86157_track_types);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86157_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * From API 23 changing system sounds needs the separate write-settings grant; on earlier
     * versions this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null telephony manager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn that external storage is mounted, a playlist and valid item exist, the item
     * is not a live stream and, for ringtones, the device has a phone; each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    boolean stream = audioItem.source.isLive();
                    if (stream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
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
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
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
     * Records the request, then either runs it at once when storage permission is granted or asks
     * for the permission, showing a rationale dialog first when the platform asks for one. The
     * pending fields are what onRequestPermissionsResult and the rationale dialog read later.
     */
    private void setTrackWithPermission(int code, int index) {
        pendingPermissionCode = code;
        pendingTrackIndex = index;
        boolean showRationale = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationale = true;
            } else {
                // The sound code doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 and 3 back to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            switch (code) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was served directly, so nothing is left pending.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
        // OK re-requests the permission with the stored code; Cancel, any other button and
        // dismissal all drop the pending request.
        if (showRationale) {
            DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio86157.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                            break;

                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            };
            showPermissionDialog(getString(R.string.file_save_permission_request), buttonHandler, cancelHandler);
        }
    }

    /**
     * Explains the need first; OK opens the system write-settings page for this package with
     * request code 50, and onActivityResult resumes the chain from there, while Cancel or
     * dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        pendingPermissionCode = code;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonHandler, cancelHandler);
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument;
     * dismissing the dialog reaches only the cancel handler.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener buttonHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The local playlist's mode wins, then the service's, and SEQUENTIAL is the result when
     * neither is available.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else{
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, 0 when none is fully visible, plus the playlist
     * state name and current index; commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * The list is handed over before the intent is sent so it is in place when the manager handles
     * the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.action.SAVE", null, this,
                Radio86157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86157_playlist.json");
        Radio86157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the local list, stores its name under REPEAT_MODE in the
     * shared AudioActivity preferences, and toasts only when text is given, which the toolbar menu
     * paths skip by passing null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both the local list and the service's list get the mode, since they may be separate objects;
     * the name is stored under PLAYLIST_MODE in the same preferences file.
     */
    private void setPlayOrder(Playlist.ShuffleMode playOrder, String text) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playOrder;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * One Toast is created and reused, so rapid repeat or shuffle taps replace its text instead of
     * stacking several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Moves the cursor even without a service, then, when the adapter has the item and the service
     * is bound, hands over the list and sends the play action for that index. The title view is
     * dropped so updateNowPlaying rewrites the title.
     */
    private void playTrack(int index) {
        int itemIndex = index;
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            trackTitleView = null;
            // If the binding has dropped, the play intent is reused to bind again, and
            // onServiceConnected then refreshes the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track if it is the same list
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds a different object that is the same playlist, its current
                // track is located in the new list: first by item, then by URI, and -1 keeps the
                // new list's own index. A different playlist altogether returns early and the
                // service keeps its list; otherwise the playback state is copied and the new list
                // is handed over.
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
     * On connect the service is read from the binder's serviceRef. If the service already holds
     * this playlist with at least one track, the activity adopts that object so both share one
     * cursor; if the service has no list or an empty one, it is given the local list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A service that is paused on this list starts the blinking time right away.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another list's
     * state changes never touch this screen. After any state change all rows are redrawn to show
     * the new status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
                    String text;
                    String stateAsString = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                    switch (state) {
                        // Preparing shows the service's title, switches to the pause button, stops
                        // blinking and resets the seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                text = audioService.getCurrentTitle();
                                setTrackTitle(text);
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped resets progress and buttons and clears the title unless it
                        // already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int trackPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        int trackPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    }
                } else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track placeholder; text arriving while the service
                    // is stopped is blanked unless the placeholder is already showing, matching
                    // the Stopped branch.
                    String text = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a missing message changes nothing.
                    String error = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Playing counts only for this playlist: while playing, pause is shown and play hidden, and
     * otherwise the reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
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
     * Works only while the service plays this list. The title is rewritten only when the title
     * view was dropped by onStop or playTrack, and any pending updater is removed before a new one
     * is posted, so at most one one-second loop runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    String text = audioService.getCurrentTitle();
                    setTrackTitle(text);
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. For PLAYLIST_LOADED and PLAYLIST_EXPANDED, replacingPlaylist is
     * computed before the field changes: true when the service has no list or holds the same list
     * as the old one. The new list gets repeat off and the current play order, is synced with the
     * service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Radio86157_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again right away, while an expanded one was already
                    // saved by the manager through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (replacingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list is available the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Radio86157_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (replacingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev260045.app438101.Radio86157.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed as a PlaylistStatus name, and only ERROR_EXPANDING
                // hides the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Without a menu item yet the request is remembered in startProgressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any remembered request, so a later menu build shows the plain refresh
     * item.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect the cache service is asked for this screen's cache file, Radio86157_cache.dat; on
     * disconnect the bound flag and any pending load are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Radio86157_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
