/*
 * Shows one playlist of tracks in a list and plays them through a bound AudioService, with
 * per-track actions for caching, sharing, track info and setting a phone sound. onStart binds the
 * audio and cache services and registers three broadcast receivers, and onStop saves, unbinds and
 * unregisters them. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio86175_PlaylistManager. The manager answers by broadcast, and
 * PlaylistManagerReceiver turns that answer into the playlist used by the list and the service.
 * Most handlers share the playlist, audioService and the pending permission request fields.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Radio screen: a list of streams with player controls.
 */
public class Radio86175 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    /**
     * Looked up in onCreate and then used without a null check by the state receiver, the context
     * menu, onClick and playTrack. Those paths therefore rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used in both directions for the scroll position. savePlaybackState reads the first fully
     * visible row from it, and refreshList scrolls back to the row stored under the "listIndex"
     * preference.
     */
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Tint for the player icons and the title and time text. applyThemeColors replaces this start
     * value, except when it is called with -1 while the toolbar_theme attribute resolves to 0. In
     * that case the start value stays.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * These flags decide which entries onCreateTrackMenu adds and also whether
     * onContextItemSelected acts on a chosen entry. An entry is acted on only while the same flag
     * that showed it is still set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = false;
    /**
     * serviceBinding is raised before bindService so a second onStart cannot bind again while the
     * first connection is pending. serviceBound is raised only in onServiceConnected. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Phase of the pause blink. The runnable given to statusBlinker reads it to choose VISIBLE or
     * INVISIBLE for the time text, then inverts it for the next tick.
     */
    private boolean statusVisible = false;
    private boolean retainingInstance;
    /**
     * True when showRefreshProgress was asked for the spinner before the refresh menu item
     * existed. onCreateOptionsMenu replays that request. The flag is kept across configuration
     * changes under the key "StartProgressWhenActionReady".
     */
    private boolean progressIndicatorActive;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, because only an expandable playlist is rebuilt by expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between
     * loading through the playlist manager and building the list directly, and it gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection plays track 0 and then clears the flag.
     * onCreate always starts it as false.
     */
    private boolean pendingPlaylistRefresh;
    private static boolean autoPlayEnabled = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The playlist shown in the list. onServiceConnected can replace it with the service's own
     * object, and PlaylistManagerReceiver with the manager's result. Each replacement is passed on
     * to the adapter.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2). The tag and Shoutcast callbacks fill these fields
     * and onPrepareDialog reads them. They are saved in onSaveInstanceState so a recreated screen
     * can rebuild the dialog with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the fetch, and cleared by every completion or cancel path. It is saved as a
     * parcelable so that onCreate can tell a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. The completion callbacks set it back to null.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose Shoutcast request failed. isNewBadHtml compares against it
     * so that the same stream is not queried again and its dialog goes straight to empty stream
     * data. It is volatile so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Copy of the last text given to setTrackTitle. It is kept even when the title view is
     * missing, so it can be saved, restored and compared with the no_track string.
     */
    private String statusText;
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheStore.CacheListener cacheListener;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private CacheCleanupTask cacheCleanupTask;
    private SeekBar seekBar;
    /**
     * -1 means not yet chosen, and onCreate then fills it from AppUtils.getAppId. Both share paths
     * pass it to AppUtils.getAppName to build their fallback text.
     */
    int themeColor = -1;
    /**
     * -1 in either field means no sound request is pending. Otherwise they carry the menu group (1
     * ringtone, 2 notification, 3 alarm) and the track index across the settings screen and the
     * permission dialogs, until the request is finished or dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates on first use and reuses afterwards. Repeated shuffle
     * and repeat messages change one toast's text instead of building a new toast each time.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Static, so every instance of this activity shares it. isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Receive broadcast intents from AudioService to update the UI when the
     * audio service state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every action is dropped unless the bound service is playing this screen's playlist, so
         * playback started from another playlist leaves these controls untouched. With no bound
         * service nothing is updated at all.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {

                // Handle the action
                if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.mivorio.dev260045.app438101.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not the name of a
                    // PlaybackState constant. The service must therefore always send a valid state
                    // name.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // A track is loading. The handler shows its title and the pause button,
                        // stops any pause blink and makes the time visible, and puts the seek bar
                        // and time back at the start.
                        case Preparing:
                            if (audioService != null) {
                                Radio86175.this.setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);

                            if ((statusBlinker != null) && (currentTimeView != null)) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop clears the seek bar reference, so it is looked up again here
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if ((statusBlinker != null) && (currentTimeView != null)) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked, unless it already shows the
                            // no_track text, which is kept as it is.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                Radio86175.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateNowPlayingUi refreshes the title and time, and restarts the
                            // one-second progress updater while the service plays.
                            Radio86175.this.updateNowPlayingUi();
                            updatePlayPauseButtons(true);

                            if ((statusBlinker != null) && (currentTimeView != null)) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Pausing starts the blink that flashes the time text. The Preparing,
                            // Stopped and Playing cases stop the blink and force the text visible.
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so its rows are rebuilt against
                    // the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {

                    // Both branches show the same formatted time, and only the seek bar update
                    // depends on the bar being present. A missing SEEK_POSITION extra is read as
                    // 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                    // Example: an absent or empty text becomes the no_track string. A non-empty
                    // text that arrives while the service is Stopped and the title is not no_track
                    // becomes an empty title. Otherwise the text is shown as sent.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if ((audioService != null)
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {

                    // An error message replaces the title text. An error broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        Radio86175.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receive broadcast intents from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * The playlist reaches the manager through the static setter, not through the intent, so it is
     * set before the SAVE intent goes out. The file name matches the one used by loadPlaylist and
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.action.SAVE",
                null, this, Radio86175_PlaylistManager.class);
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86175_playlist.json");
        Radio86175_PlaylistManager.setPlaylist(playlist);
        startService(service);
    }

    /**
     * Receive track click.
     *
     * @param index The index of the selected track.
     */
    @Override
    public final void onTrackClick(int index) {

        // Negative indexes are ignored. Any other index goes to playTrack, which selects the row
        // and asks the service to play it.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts, and wraps the result in
     * the listening_to string. Example: title "Song", no album, artist "Ann", year "1999" and a
     * URI give "Song (Ann, 1999) " followed by the URI. A null item passes an empty string to
     * listening_to.
     */
    private String formatNowPlaying(AudioItem audioItem) {

        String nowPlaying = "";
        if (audioItem != null) {
            String temp = audioItem.title;
            if ((temp != null) && (temp.length() > 0)) {
                nowPlaying += temp;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses appear only when album, artist or year is non-empty, and commas only
                // go between parts that are present. Album and year alone give "(album, year)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // hasUri decides whether the URI is added. A single space separates it from the
                // text before it.
                if (audioItem.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // A track without a title is described by its URI alone, with no parentheses. An
                // empty URI leaves the text empty.
                temp = audioItem.uri;
                if ((temp != null) && (temp.length() > 0)) {
                    nowPlaying += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Receive context menu click.
     *
     * @param item The MenuItem which has been clicked.
     * @return true if the click was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The menu item id carries the track index and the group id carries the action.
        // onCreateTrackMenu adds groups 1 to 4 and 6, and every listed group is handled the same
        // way whoever added it. An id of -1 and any unlisted group go to the superclass. A listed
        // group reports the click as handled even when its action is skipped.
        boolean handled = true;
        int targetIndex = item.getItemId();

        if (targetIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs the system write-settings grant first. Without it,
                    // requestSettingsPermission sends the user to the settings screen and
                    // onActivityResult resumes the chain. With it, checkStoragePermission goes on
                    // to the storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, targetIndex);
                        } else {
                            requestSettingsPermission(1, targetIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, targetIndex);
                        } else {
                            requestSettingsPermission(2, targetIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, targetIndex);
                        } else {
                            requestSettingsPermission(3, targetIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text comes from formatNowPlaying, and an empty result would
                        // fall back to the app name. A missing playlist or item shows a toast and
                        // no share activity is started.
                        Intent shareIntent = null;
                        String sharePrompt = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(targetIndex);
                            if (audioItem != null) {
                                sharePrompt = formatNowPlaying(audioItem);
                                if (sharePrompt.length() == 0) {
                                    sharePrompt = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // The item is stored in pendingTrack before showDialog(3), because
                    // onPrepareDialog reads it for that dialog to choose and start the info fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);
                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly. Otherwise a DOWNLOAD intent carrying the URI is sent to
                        // AudioCacheService. Group 11 sends AUTOPLAY true and passes true as the
                        // last argument of download, and group 12 uses false in both places.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent service = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra(
                                        "com.mivorio.dev260045.app438101.extra.FROM_URI",
                                        audioItem.uri);
                                service.putExtra(
                                        "com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                        true);
                                startService(service);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent service = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra(
                                        "com.mivorio.dev260045.app438101.extra.FROM_URI",
                                        audioItem.uri);
                                service.putExtra(
                                        "com.mivorio.dev260045.app438101.extra.AUTOPLAY",
                                        false);
                                startService(service);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. Without a binding this choice does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(targetIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(targetIndex);
                    break;
                case 15:
                    playTrack(targetIndex);
                    break;
                case 16:
                    // Pause is sent only when the chosen row is the current track of the playlist
                    // the service is playing. Autostart is turned off before the intent is sent.
                    if ((audioService != null) && (playlist != null)) {
                        boolean nowPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(targetIndex);
                        if (nowPlayingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getActionPause(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean nowPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(targetIndex);
                        if (nowPlayingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getActionStop(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // For the current track the player is also released. For any track the cached
                    // progress is reset to 0 when the cache service is bound. The list is redrawn
                    // only if one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean dirty = false;
                        boolean nowPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(targetIndex);
                        if (nowPlayingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(targetIndex), 0);
                            }
                            dirty = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(targetIndex), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting uses the bound cache service when present. Otherwise a DELETE
                    // intent with the URI is sent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent service = new Intent(
                                        "com.mivorio.dev260045.app438101.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra(
                                        "com.mivorio.dev260045.app438101.extra.FROM_URI",
                                        audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }

        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Create the track context menu.
     *
     * @param menu The menu to add to.
     * @param trackIndex The index of the selected track.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {

        // Entries are added only for an index the playlist accepts. The header shows the track
        // title, or a generic title when no item comes back. The ringtone entry also needs
        // isCellularUnavailable to return true, which is the same check setAsRingtone applies
        // before setting a ringtone.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, trackIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isCellularUnavailable()) {
                    menu.add(1, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, trackIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     *
     * @return "Radio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    /**
     *
     * @return false.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     *
     * @return true to show the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     *
     * @return parent class names array.
     */
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     *
     * @return whether the parent can be reached.
     */
    @Override
    protected boolean isParentReachable() {

        // Answers through the static parentChecker with the key "material".
        return parentChecker.check(this, "material");
    }

    /**
     *
     * @return false, we aren't a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * Called when we return from system settings after giving permission to
     * write settings. If we have permission, we continue and set the ringtone.
     *
     * @param requestCode The request code, 50 for the write settings screen.
     * @param resultCode The result code.
     * @param data The result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the write-settings screen opened by requestSettingsPermission. The result
        // code is ignored and the grant is checked again instead. A stored request then continues
        // to the storage permission check, and a grant that is still missing drops the request.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                        checkStoragePermission(pendingRequestCode,
                                pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }

        // Every result, handled or not, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Show the progress indicator on the refresh action, or remember to show
     * it once the action is ready.
     */
    private void showRefreshProgress() {

        // The spinner replaces the refresh item's icon. Before the menu exists the request is only
        // remembered, and onCreateOptionsMenu calls this again once refreshMenuItem is set.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressIndicatorActive = false;
        } else {
            progressIndicatorActive = true;
        }
    }

    /**
     * Restore the refresh button.
     */
    private void hideRefreshProgress() {

        // Clearing the action view brings the refresh icon back. The remembered request is dropped
        // even when no item exists, so a menu created afterwards shows no spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressIndicatorActive = false;
    }

    /**
     * Start expanding the playlist.
     */
    private void expandPlaylist() {

        // The manager receives an empty playlist skeleton through the static setter and the
        // resource array ids through the intent. It builds the tracks, saves them to the playlist
        // file and broadcasts PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles. The
        // spinner shown at the end stays until that broadcast or an ERROR_EXPANDING status.
        Context context = getApplicationContext();

        Intent service = new Intent("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.action.EXPAND",
                null, context, Radio86175_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // Build the playlist
        builder.playlistId = "Radio86175/radio_playlist_438101_260045_86175";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio86175_PlaylistManager.setPlaylist(builder.build());

        // Help the playlist expander find stuff
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86175_track_files);
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86175_track_titles);
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86175_track_descriptions);
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86175_track_types);
        // Tell it where to save the results
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86175_playlist.json");
        // And to save the results
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);
        showRefreshProgress();
    }

    /**
     * Handle a click on one of the player controls.
     *
     * @param v The clicked view.
     */
    @Override
    public void onClick(View v) {

        // Play hands the service this playlist and starts it at the playlist's current index, or
        // at 0 when there is no playlist. Pause and stop only send their actions. All three do
        // nothing until the service is bound.
        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent service = new Intent(audioService.getActionPlay(), null, this,
                            audioService.getClass());
                    service.putExtra(
                            "com.mivorio.dev260045.app438101.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    service.putExtra(
                            "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                    startService(service);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to it.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this,
                            audioService.getClass()));

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this,
                            audioService.getClass()));

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Handle shuffle
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL, a null mode included, switches to SEQUENTIAL, so
                // the button toggles between just these two modes.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Handle repeat
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or repeat mode counts as OFF, so the first press selects ONE_TRACK.
                switch (repeatMode) {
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
    }

    /**
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio86175_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // -1 is View.NO_ID, so the inflated controls keep the id set in radio_controls instead
            // of taking the stub's id. If inflation returns nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The three buttons are cached and wired to onClick here. updatePlayPauseButtons looks up
        // play and pause again if they are still null.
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

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, otherwise derived once from AppUtils.getAppId.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppId(this);
        }

        boolean refreshing = false;
        // Reads back what onSaveInstanceState wrote, so the keys must match on both sides. A
        // restored pendingTrack means an info fetch was under way, and refreshing then changes the
        // playlist age passed below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrack != null) {
                refreshing = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                "StatusText");
            // The restored title is shown at once rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressIndicatorActive = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // nothing is loaded here. On a configuration change the restored flags are kept as they
        // are.
        if (Radio86175_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // If this isn't a configuration change, reset the
                // playlistExpandable flag
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio86175_track_types,
                        R.array.Radio86175_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio86175_PlaylistManager.isExpanding(this)) {
                // We are still expanding the playlist
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio86175_track_types,
                    R.array.Radio86175_track_files);
            if (playlistExpandable) {
                // Example: a fresh start with no info dialog passes 86400000 ms (24 hours). A
                // recreation while dialog 2 is open or a fetch is pending passes 0.
                needRefreshAction = true;
                // Load the saved playlist; it is only refreshed for age when
                // no track info is being shown or fetched
                loadPlaylist(
                        ((!showingTrackInfo && !refreshing) ?
                                86400000L : 0L));
            } else {
                // Playlist that does not need expanding
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // A playlist that needs no expanding is built from the four resource arrays right
                // away and shown, so no manager broadcast is awaited.
                builder.playlistId = "Radio86175/radio_playlist_438101_260045_86175";
                builder = builder.addTracks(this,
                        R.array.Radio86175_track_files,
                        R.array.Radio86175_track_titles,
                        R.array.Radio86175_track_descriptions,
                        R.array.Radio86175_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is stored in screenRotation, which otherwise stays at -1.
            screenRotation = display.getRotation();
        }

        // Set the theme colors etc.
        applyThemeColors(-1);
    }

    /**
     * The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. OK and cancel both clear showingTrackInfo,
     * which stops the scroll offset from being saved and lets a later onCreate pass the normal
     * playlist age.
     */
    private Dialog buildDialog2() {

        Dialog dialog;
        trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    final int id) {

                    showingTrackInfo = false;

                }
            })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {

                    showingTrackInfo = false;

                }
            })
                .create();

        return dialog;
    }

    /**
     * Cancelling stops the running task, clears pendingTrack and removes the dialog, so the next
     * showDialog(3) builds it again. When no task is running, cancelling only closes it.
     */
    private Dialog buildDialog3() {

        Dialog dialog;
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(
                R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                if (currentTask != null) {
                    currentTask.cancel(true);
                    currentTask = null;

                    pendingTrack = null;
                    removeDialog(3);
                }
            }
        });

        dialog = progressDialog;
        return dialog;
    }

    /**
     *
     * @param id The ID of the dialog to create.
     *
     * @return The appropriate dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Id 2 is the track info dialog and id 3 the progress dialog shown during a fetch. Both
        // get their content in onPrepareDialog, not here.
        Dialog dialog;

        switch (id) {
            case 2:
                dialog = buildDialog2();
                break;
            case 3:
                dialog = buildDialog3();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Make the root menu.
     *
     * @param menu The Menu where the options will go.
     * @return Result of super.onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Share shows as an action only when shareVisible is set, and is otherwise removed. The
        // refresh item is kept, and its reference stored for the spinner, only when
        // needRefreshAction is set. A spinner requested earlier is shown here.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu,
                menu);

        if (shareVisible) {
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
            if (progressIndicatorActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Clean up loose ends.
     */
    @Override
    protected void onDestroy() {

        // An unfinished info fetch is cancelled so its result is not delivered to this screen. The
        // service reference is dropped here, while the unbinding itself happens in onStop.
        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Perform action when user selects menu option.
     *
     * @return true if the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Share text while the service is active: listening_to with its current title (unless the
        // title is empty or no_track), then the current item's URI. Otherwise it is
        // formatNowPlaying of this playlist's selected item. Example: title "Tune" and no URI give
        // listening_to("Tune"). An empty result falls back to listening_to with the app name.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isActive()) {
                    String temp = audioService.getCurrentTitle();
                    if ((temp != null) && (temp.length() > 0)
                            && !temp.equals(getString(R.string.no_track))) {
                        nowPlaying += getString(R.string.listening_to,
                                temp);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // Expand the playlist
                savePlaybackState();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                // Set the shuffle mode to shuffle
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                // Set the shuffle mode to sequential
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Turn repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat a single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // This screen answers every press with the no_current_track message.
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        // Any item not handled above goes to the superclass.
        return handled
                || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row in this activity's private preferences, with
     * INVALID_POSITION (-1) stored as 0, along with the playlist's state name and current index.
     * refreshList restores "listIndex". Nothing is saved when layoutManager is null. commit writes
     * synchronously.
     */
    private void savePlaybackState() {

        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == ListView.INVALID_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {

                    // Save the list index
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save the current playlist state and track
                        prefsEditor.putString(
                                "playerState",
                                playlist.state.name());
                        prefsEditor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // Now save it to shared prefs
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {

        // Saving on every pause means the preferences hold the latest scroll position and track
        // whenever the screen leaves the foreground.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     *
     * @param id The ID of the dialog to prepare.
     * @param dialog The dialog which was created using onCreateDialog().
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Artist,
        // album, year, Shoutcast and description each have a heading, a line view and a text view.
        // All three show when the value is non-empty, and all three are GONE otherwise.
        if (id == 2) {
            // Do any updates
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(
                                R.string.track_has_no_title));
                    }
                }
                View otherView = trackInfoView.findViewById(
                        R.id.artist_heading);
                View rowView = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (otherView != null) {
                        otherView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (otherView != null) {
                        otherView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                otherView = trackInfoView.findViewById(
                        R.id.album_heading);
                rowView = trackInfoView.findViewById(
                        R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (otherView != null) {
                        otherView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (otherView != null) {
                        otherView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                otherView = trackInfoView.findViewById(
                        R.id.year_heading);
                rowView = trackInfoView.findViewById(
                        R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (otherView != null) {
                        otherView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (otherView != null) {
                        otherView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                otherView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                rowView = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (otherView != null) {
                        otherView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (otherView != null) {
                        otherView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                otherView = trackInfoView.findViewById(
                        R.id.description_heading);
                rowView = trackInfoView.findViewById(
                        R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (otherView != null) {
                        otherView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after this method returns and the text
                        // has been set. trackInfoScrollY is 0 for freshly fetched info and the
                        // saved offset after a recreation.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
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
                    if (otherView != null) {
                        otherView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrack. Live streams go through
            // ShoutcastInfoTask unless their URI is the last one that failed, and other tracks
            // read tags through an asset or remote task. Each path finishes with code posted to
            // handler, which removes the progress dialog.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A stream whose URI equals lastBadHtml skips the request and gets its title
                    // and description with empty Shoutcast data.
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo) {

                                fetchTrackInfo(audioItem, shoutcastInfo);
                            }

                            @Override
                            public void onTrackInfoError(String url) {
                                // The failing URI is recorded before the empty info is shown, so
                                // asking again about this stream skips the request.
                                lastBadHtml = url;
                                fetchTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        fetchTrackInfo(audioItem,
                                ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrack = audioItem;
                    TrackInfoTask.TrackInfoTaskListener callback =
                            new TrackInfoTask.TrackInfoTaskListener() {
                        // Title, artist, album and year come from the tags. The Shoutcast text is
                        // blank, the description comes from the playlist item, and the dialog
                        // opens scrolled to the top.
                        @Override
                        public void onTrackInfoLoaded(final AudioTags tags) {

                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = tags.getTitle();
                                        trackInfoArtist = tags.getArtist();
                                        trackInfoAlbum = tags.getAlbum();
                                        trackInfoYear = tags.getYear();
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio86175.this.showDialog(2);
                                    }
                                });
                            }
                        }

                        // On a tag error the task fields are cleared and
                        // Radio86175NoTrackInfoRunnable is posted with this activity.
                        @Override
                        public void onTrackInfoError(String filePath) {

                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio86175NoTrackInfoRunnable(Radio86175.this));
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        currentTask = task;
                        try {
                            String filename = audioItem.uri;
                            // Assets sit under the playlist folder when it is non-empty. Example:
                            // folder "radio" and URI "a.mp3" open the asset "radio/a.mp3".
                            String subdir = playlist != null ? playlist.folder : null;
                            if ((subdir != null) && !"".equals(subdir)) {
                                filename = subdir + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch is abandoned and only the
                            // progress dialog is removed, with no info dialog.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is just removed. The removal is posted
                // rather than done while the dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            removeDialog(3);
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

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI returns false, so
     * onPrepareDialog shows empty data without making a request.
     */
    private boolean isNewBadHtml(String url) {

        boolean newBadHtml = (url != null) && !url.equals(lastBadHtml);

        return newBadHtml;
    }

    /**
     * False without a bound cache service or with a null or empty URI. Otherwise it checks that
     * the file the cache service maps the URI to exists. The background cleanup task calls it.
     */
    private boolean cachedFileExists(String uri) {

        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Clears the task fields at once, then on the main thread removes the progress dialog, builds
     * the info for a live stream and opens dialog 2.
     */
    private void fetchTrackInfo(final AudioItem audioItem,
                                final ShoutcastInfo shoutcastInfo) {

        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String paragraphSeparator = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // means no data. Example: item title "Station" and song title "Tune" give
                    // "Station", two line separators, then "Tune". An empty song title leaves just
                    // "Station".
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + paragraphSeparator
                                    + paragraphSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Joins five lines with the system line separator: online or offline (a
                        // nonzero streamStatus is online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                (shoutcastInfo.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + paragraphSeparator
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + paragraphSeparator
                                + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + paragraphSeparator
                                + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + paragraphSeparator
                                + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    Radio86175.this.showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Respond to permission request result. If it was set ringtone request, set
     * ringtone.
     *
     * @param requestCode The permission request code: 1 = ringtone, 2 =
     * notification sound, 3 = alarm sound.
     * @param permissions The requested permissions.
     * @param grantResults If the permission was granted, set the sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Request codes are the menu groups that checkStoragePermission passes. Groups 1 and 2
        // become sound types 1 and 2, and group 3 becomes RingtoneManager.TYPE_ALARM (4), the
        // value ringtoneTypeName accepts. An empty grantResults array, as when a request is
        // interrupted, counts as a refusal.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingItemId, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingItemId, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingItemId,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending values are cleared after every result, granted, refused or unrelated.
        pendingRequestCode = -1;
        pendingItemId = -1;

    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only an expandable playlist is refreshed on return. An EXPANDED status expands again,
        // and a SAVED status reloads the file with a maximum age of 86400000 ms.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio86175_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     *
     * @param savedInstanceState The saved instance state.
     */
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

    /**
     *
     * @param outState The outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Keys here match the ones onCreate reads. The scroll offset is written only while dialog
        // 2 is shown, and otherwise onCreate reads its default of 0.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view =
                    trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressIndicatorActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action and player type 3. The serviceBinding flag stops a second
        // bind while one is still pending.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent service = new Intent(
                        "com.mivorio.dev260045.app438101.audio.action.START", null, this,
                        AudioService.class);
                service.putExtra(
                        "com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls all three, so every start registers each receiver exactly once.
        if (audioReceiver == null) {
            // Create filter
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter2 =
                    new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter3 =
                    new IntentFilter("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction(
                    "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction(
                    "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction(
                    "com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter3);
            }
        }

        // onStop does not clear audioService, so after a restart this can refresh from the earlier
        // reference before the new connection arrives. On a first start no service is known yet
        // and nothing changes.
        updateNowPlayingUi();

    }

    @Override
    protected void onStop() {

        super.onStop();

        // Save playlist to disk
        if (playlistExpandable
                && !Radio86175_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes setTrackTitle and the Stopped handler look the views up
        // again. The pending progress update is removed from the time view.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // Any spinner is removed and the remembered spinner request is cleared.
        hideRefreshProgress();
    }

    /**
     * This is called by the base activity when the toolbar color is initialized.
     *
     * @param bgColor the title bar background color
     * @param textColor the title bar text color we want to use
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // -1 means no background color was given. Otherwise the controls bar takes the toolbar
        // color. The text color is always applied, where -1 means derive it from the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsBar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(
                        toolbarColor);
            }
        }

        applyThemeColors(textColor);

    }

    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            final int bgColor =
                    ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (bgColor != 0) {
                this.textColor =
                        ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, bgColor));
            }
        } else {
            this.textColor = textColor;
        }
        // toolbarTextColor starts equal to the text color. It is replaced by a contrast color only
        // when the toolbar_theme attribute resolves to a non-zero resource.
        toolbarTextColor = this.textColor;

        final int bgColor2 = ThemeUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);
        if (bgColor2 != 0) {
            // Get the toolbar text color.
            toolbarTextColor =
                    ThemeUtils.getContrastColor(
                            ThemeUtils.getThemedContext(this, bgColor2),
                            this.textColor);

        }

        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its color. The title and time text take the same color.
        ImageView iv =
                (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tv =
                (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingThisPlaylist() {

        // True only when the service is bound and its playlist is one that isSamePlaylist matches
        // to this screen's playlist, and false when either is null. The receiver, the controls and
        // the menu actions use it to decide whether to talk to the service.
        boolean serviceRunning = false;

        if (audioService != null) {
            if (playlist != null) {
                serviceRunning = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return serviceRunning;
    }

    private void playTrack(int trackIndex) {

        // Selects the row, then asks the service to play it with autostart off, since fromStart
        // stays false. The item comes from the adapter. When it is missing or the service is not
        // bound, only the selection changes.
        boolean fromStart = false;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            // In any case, we're about to reinitialize the player with a new list
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(fromStart);
            Intent service = new Intent(audioService.getActionPlay(), null, this,
                    audioService.getClass());
            service.putExtra(
                    "com.mivorio.dev260045.app438101.extra.TRACK_INDEX", trackIndex);
            startService(service);

            // Clearing the title view makes updateNowPlayingUi write the title again, because it
            // only sets the title while that field is null.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected then refreshes the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // As long as we're still bound to the service..
                updateNowPlayingUi();
            }
        }

    }

    private void updateNowPlayingUi() {

        // Runs only when the service plays this playlist. An inactive service shows "0:00", and so
        // does a position of -1. Otherwise the formatted position is shown.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps at most one pending progress update, which
                        // then repeats every 1000 ms while playing.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only when playing is true and the service plays this playlist, and play
        // shows in every other case. Example: playing true for another playlist shows play and
        // hides pause.
        boolean serviceRunning = false;

        if (playing && isPlayingThisPlaylist()) {
            serviceRunning = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceRunning) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceRunning) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    private void loadPlaylist(long maxPlaylistAge) {

        // Asks the manager to read the saved file, passing maxPlaylistAge as the MAX_AGE_MILLISECS
        // extra. Callers pass 86400000 (one day) or 0. The answer arrives as PLAYLIST_LOADED, or
        // as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
        Intent service = new Intent("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.action.LOAD",
                null, this, Radio86175_PlaylistManager.class);
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86175_playlist.json");
        service.putExtra(
                "com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);

        startService(service);
    }

    private boolean canWriteSettings() {

        // From API 23 (M), changing system sounds needs the user's write-settings grant, which
        // Settings.System.canWrite reports. Earlier versions need no grant, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestSettingsPermission(final int setType, final int itemId) {

        // The request is stored before the dialog so onActivityResult can resume it. OK opens this
        // app's write-settings page with request code 50. Cancel, back or a cancelled dialog clear
        // the request.
        pendingRequestCode = setType;
        pendingItemId = itemId;

        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent =
                                new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.mivorio.dev260045.app438101"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String toastMessage) {

        // Applied to the local playlist and to the service's playlist, which may be the same
        // object after onServiceConnected adopts it. It is then stored as PLAYLIST_MODE in the
        // shared AudioActivity preferences. Menu items pass a null message, so they show no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist playlistInService = audioService.getPlaylist();
            if (playlistInService != null) {
                playlistInService.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev260045.app438101.AudioActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        // Takes this playlist's mode first, then the service's mode, and SEQUENTIAL when neither
        // exists. A playlist whose shuffleMode is null yields null.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void showToast(String toastMessage) {

        // A null or empty message shows nothing. Otherwise the single Toast gets the new text and
        // is shown again.
        if (toastMessage != null && toastMessage.length() > 0 ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        // OK and Cancel share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog by back runs the cancel
        // listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Works like setPlaylistMode, but the service is told through its own setRepeatMode and
        // the value is stored as REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev260045.app438101.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        "REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void checkStoragePermission(int setType, int itemId) {

        // Writing the sound needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog may come
        // first, then the request uses the group as its request code and the answer arrives in
        // onRequestPermissionsResult. With it, the sound is set at once and the pending request is
        // cleared.
        pendingRequestCode = setType;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display an explanation first
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio86175.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });

            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
        } else {
            // Permission granted
            // Set the ringtone
            switch (setType) {
                case 1:
                    setAsRingtone(itemId, 1);
                    break;
                case 2:
                    setAsRingtone(itemId, 2);
                    break;
                // Group 3 maps to sound type 4, the alarm type that ringtoneTypeName names.
                case 3:
                    setAsRingtone(itemId, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneTypeFlag) {

        // "mounted" is Environment.MEDIA_MOUNTED, and without it a toast names the sound type.
        // Live streams are refused. Type 1 also needs isCellularUnavailable to return true, and
        // other types go straight to SetRingtoneService with the item, folder and type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneTypeFlag)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone
                        if (isCellularUnavailable()
                                || (ringtoneTypeFlag != 1)) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra(
                                    "com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", audioItem);
                            service.putExtra(
                                    "com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra(
                                    "com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeFlag);
                            startService(service);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneTypeFlag)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isCellularUnavailable() {

        // Returns true when there is no TelephonyManager, or when it reports any phone type other
        // than PHONE_TYPE_NONE. It gates the ringtone menu entry and setting a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Get a title using a type.
     *
     * @param type The type: 1 = ringtone, 2 = notification sound, 4 = alarm
     * sound.
     *
     * @return A type name for use in a title.
     */
    private String ringtoneTypeName(int type) {

        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            // Any other value throws, so callers must pass 1, 2 or 4. The alarm path passes
            // RingtoneManager.TYPE_ALARM, which is 4.
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }

        return typeName;
    }

    private void setTrackTitle(String title) {

        // statusText changes even when the view cannot be found. onSaveInstanceState saves it and
        // the receivers compare it with no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {

        // The time view is found once and then kept. When it is absent, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the
     * track that is playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if ((audioService != null) && (newPlaylist != null)) {
            Playlist nowPlayingPlaylist = audioService.getPlaylist();
            if (nowPlayingPlaylist != null) {
                // Playlist.checkState() runs before the comparison below, whatever the
                // comparison finds.
                Playlist.checkState();
                // Both callers assign newPlaylist to playlist before calling, so this branch runs
                // when the service holds a different object. If isSamePlaylist says that object is
                // another list, the method returns and the service keeps it.
                if (!nowPlayingPlaylist.equals(playlist)) {
                    if (!nowPlayingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list with
                    // indexOf, then with indexOfUri. Example: the service plays item X at index 4
                    // and the new list holds X at 6, so index 6 is selected.
                    int fromIndex = nowPlayingPlaylist.getCurrentIndex();
                    if ((fromIndex == -1)
                            || !AudioItem.areSame(nowPlayingPlaylist.getItem(fromIndex), audioService.getCurrentItem())) {
                        // Look for the playing track in the new playlist
                        AudioItem currentServiceAudioItem = audioService.getCurrentItem();
                        if (currentServiceAudioItem != null) {
                            fromIndex = newPlaylist.indexOf(currentServiceAudioItem);
                            if (fromIndex == -1) {
                                // Use the URI instead
                                fromIndex = newPlaylist.indexOfUri(currentServiceAudioItem.uri);
                            }
                        } else {
                            fromIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(fromIndex)) {
                        newPlaylist.setCurrentIndex(fromIndex);
                    }
                }
                // The new playlist takes the service's playback state, then becomes the service's
                // playlist.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Connection to AudioService. The service object is taken from the binder's serviceRef, and UI
     * refresh and the pause blink follow at once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {

            audioService =
                    (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState()
                        == AudioService.PlaybackState.Paused) {
                    if (statusBlinker
                            != null) {
                        statusBlinker.start();
                    }
                }
            }

            // If the service holds a non-empty playlist that isSamePlaylist matches, this screen
            // adopts the service's object and switches the adapter to it. If the service holds
            // nothing or an empty list, it is given this playlist. A non-empty, different playlist
            // is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistFromService = audioService.getPlaylist();
                if ((playlistFromService != null) && (playlistFromService.size() != 0)) {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        // Use the audio service playlist
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Also refresh the adapter
                        AudioListAdapter listAdapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.updatePlaylist(playlistFromService);
                        }
                    }
                } else {
                    // The audio service doesn't have a real playlist
                    // Give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending refresh plays track 0 once the service is connected, then the flag is
                // cleared.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }

        // Only the flag is cleared, and audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {

            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {

            // As soon as the cache service connects, it is asked for this screen's cache file. On
            // disconnect the flag and cacheListener are cleared while audioCacheService keeps its
            // reference.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Radio86175_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {

            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Brings the cache state of the playlist's items in line with the player.
     */
    final class CacheCleanupTask extends AsyncTask {

        Radio86175 activity;

        /**
         * Walks the playlist off the main thread, stopping early when cancelled. Entries marked
         * cached are unmarked when caching is off or the file is missing. With a known player,
         * QUEUED entries are downloaded when auto download is on, PLAYING or STREAMING entries
         * other than this playlist's current track become STOPPED, and the current track gets
         * STREAMING, PLAYING or PAUSED. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] handlerObjects) {

            boolean dirty;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean loadAll = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean thisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty().
                    // Because thisPlaylistPlaying is false, the PLAYING or STREAMING reset can
                    // then apply to any item.
                    AudioItem nowPlaying = thisPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    for (int index = 0; (index < itemCount)
                            && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // Example: an entry marked cached while caching is disabled is
                                // unmarked even if its file exists.
                                if (item.cached
                                        && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                    // Marked as cached but not usable
                                    activity.audioCacheService.setCached(uri, false);
                                    dirty = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (loadAll
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state
                                        == CacheItem.CacheState.STREAMING))
                                        && (!thisPlaylistPlaying || !isPlayingTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            if (thisPlaylistPlaying && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a known player, only the cached flags are checked.
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    for (int index = 0; (index < itemCount)
                            && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                dirty = false;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean dirtyBoolean = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && dirtyBoolean) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Show the playlist in the list, creating the adapter if needed.
     */
    private void refreshList() {

        // The first call creates the adapter, with this activity as context and as both listeners.
        // Later calls give the existing adapter the new playlist. The scroll comes back from
        // "listIndex", or 0 when it was never saved.
        if (recyclerView != null) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86175);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
                if (audioAdapter != null) {
                    audioAdapter.updatePlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With a refresh pending and a known service, track 0 starts only if the service is
            // stopped, or paused on a different playlist. The flag is cleared either way.
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playingFromList = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingFromList)) {
                    // Play the first track
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Performs house keeping following loading, expanding or saving a playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Fetch the playlist
                boolean audioServiceSetUp = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                        Radio86175_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is shown, then the playlist is written
                    // back to the file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Save the playlist
                    savePlaylist();
                    // The service is given the new playlist when it had none before or held the
                    // old one.
                    if (audioServiceSetUp) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // When no saved playlist was loaded, a full expansion starts, which also brings
                // back the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Fetch the playlist
                boolean audioServiceSetUp = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                        Radio86175_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (audioServiceSetUp) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
                // Nothing to do
            } else if ("com.mivorio.dev260045.app438101.Radio86175.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // Extract the status
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                // A STATUS name outside PlaylistStatus makes valueOf throw. Only ERROR_EXPANDING
                // changes the screen, by hiding the spinner.
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String ringtoneSet = intent.getAction();

            if ("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(
                    ringtoneSet)) {
                // Nothing to do
            } else if ("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(
                    ringtoneSet)) {
                // Nothing to do
            }
        }
    }

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int screenRotation = -1;

    /**
     * Every 1000 ms while the service plays, reads the position and shows it on the seek bar and
     * time text. Once playback stops it no longer reschedules itself, and updateNowPlayingUi
     * starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Playing, run again
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created along with the activity on the main thread. The info-task callbacks post their
     * dialog and field updates through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick of the BlinkTimer runs this runnable, which flips the time text between visible
     * and invisible. The Preparing, Stopped and Playing paths stop it and force the text visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(
            new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });
}
