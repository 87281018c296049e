/*
 * Shows a list of radio or audio tracks and controls their playback through a bound AudioService.
 * The playlist comes from one of two places. It is built directly from resource arrays, or it is
 * loaded and expanded by the Radio86191_PlaylistManager service, which reports back through
 * broadcasts that PlaylistManagerReceiver handles. The playlist field, the audioService reference
 * and lazily cached views are shared by the receivers, the service connections and the click
 * handlers. The lifecycle order matters: onCreate builds or requests the list, onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them again.
 * Context-menu actions add ringtone setting behind a permission flow, sharing, cache control and a
 * track-info dialog filled by background metadata tasks.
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
import android.graphics.Color;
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
 * Serves as its own click listener for the play, pause, stop, prev, next and mode buttons, and as
 * the adapter's listener for row taps and row context menus.
 */
public class Radio86191 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * When true, the next refreshList call made while a service is bound, or the next service
     * connection, starts track 0 and then clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the list on screen. The load and expand broadcasts replace it wholesale, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Restored from saved state in onCreate. While it is true, onStop saves the playlist and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;       // Is this list expandable?
    private Radio86191.PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It survives rotation through the
     * saved-state bundle.
     */
    private boolean needRefreshAction;
    /**
     * The value -1 marks it unset, and onCreate then fills it from AppUtils.getAppId. It is later
     * passed to AppUtils.getAppName when share text needs a fallback.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarColors. The control buttons are tinted with it and the title and
     * time text are coloured with it.
     */
    private int colorOverride = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * Created along with the activity on the main thread, so runnables posted to it from
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private PlaylistHolder controlsHelper;
    /**
     * Flipped on each blink tick, so the runnable alternates between showing and hiding the time
     * view.
     */
    private boolean blinkVisible = false;

    /**
     * Managed-dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * The request code for the system write-settings screen. onActivityResult matches it to resume
     * the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences,
     * which refreshList reads back to restore the scroll. It also stores the playlist's state name
     * and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION is returned when no row is fully visible, for example on an empty list.
            // In that case 0 is stored, so scrollToPosition later gets a usable index.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                SharedPreferences.Editor prefsEditor = sharedPref.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously. Callers such as the refresh menu action run it
                    // just before expandPlaylist, so the index is already stored when the list is
                    // rebuilt.
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The reply comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.action.LOAD", null, this, Radio86191_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86191_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Rebuilds the playlist from the track resource arrays through the manager service and asks it
     * to save the result. The descriptor is registered with setCurrentPlaylist before startService
     * is called. The reply arrives as PLAYLIST_EXPANDED or as ERROR, and both paths hide the
     * spinner started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86191_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio86191/radio_playlist_438101_260045_86191";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle is carried over from the current playlist or service through getPlaylistMode, so
        // a refresh keeps the user's choice. Repeat is reset to OFF.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio86191_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86191_track_files);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86191_track_titles);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86191_track_descriptions);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86191_track_types);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86191_playlist.json");
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    /**
     * Creates the adapter on first use and otherwise swaps the new playlist into it. It then
     * scrolls to the saved index. When pendingRefresh is set and a service is bound, playback of
     * track 0 may also start.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The activity is passed three times, as context, track click listener and track
                // menu listener.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86191));
            }
            else
            {
                AudioListAdapter adapter1 = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter1 != null)
                    adapter1.updatePlaylist(playlist);
            }
            // Jump back to last position
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                int i = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            // Example: if the service is paused on another playlist, playingThisList is false and
            // track 0 starts. If it is paused on this same list, nothing starts and the flag is
            // still cleared.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                final boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Every use checks it for null,
     * because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding together stop onStart and playTrackAt from issuing a second
     * bindService while one is already pending or active.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect it stores the service, refreshes the controls and starts blinking if paused on
     * this list. It then reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object is taken out of the binder's serviceRef. Later steps null-check
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isCurrentTimeShown();
            updatePlaybackViews();
            // When paused, blink the current time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                final Playlist newPlaylist = audioService.getPlaylist();
                // Three cases. The service holds a non-empty list with the same identity, so its
                // instance is adopted and keeps the live current index and state. The service
                // holds none or an empty one, so this activity's list is handed to it. The service
                // holds a different list, so it is left untouched.
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingSupported());
                        isCachingSupported();
                        // This uses the adapter that refreshList installed. recyclerView is set in
                        // onCreate, which always runs before a bind can complete.
                        AudioListAdapter adapter1 = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter1 != null)
                            adapter1.updatePlaylist(newPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // isCachingSupported returns false, so auto-start is switched off whenever the
                    // service receives this list here.
                    audioService.setAutoStart(isCachingSupported());
                }
                isCachingSupported();
                // Covers the case where refreshList ran before the service was bound and could not
                // start playback itself.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * A single Toast is reused by showToast, so rapid mode toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private Radio86191.AudioServiceReceiver audioServiceReceiver;
    private Radio86191.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These flags gate both the entries added in onCreateTrackMenu and the handling in
     * onContextItemSelected. Ringtone, notification and alarm are off here, and share is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar. Otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = false;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only when both the service and the playlist exist and the service's playlist has the
     * same identity by isSamePlaylist. The receivers and the prev and next buttons use it to
     * ignore a service that is busy with another list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThis = true;

        if (audioService == null || playlist == null)
            playingThis = false;

        else if (!playlist.isSamePlaylist(audioService.getPlaylist()))
            playingThis = false;

        return playingThis;
    }

    private static boolean isCurrentTimeShown()
    {
        return true;
    }

    /**
     * Fixed to false. That value is what onServiceConnected passes to setAutoStart.
     */
    private static boolean isCachingSupported()
    {
        return false;
    }

    private static boolean isSeekingSupported()
    {
        return false;
    }

    private static boolean isNowPlayingTextShown()
    {
        return true;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the
     * service's path for that URL exists on disk. CacheSyncTask uses it to clear cached flags
     * whose file has gone.
     */
    private static boolean isCachedFile(Radio86191 activity, String url)
    {
        return activity.audioCacheService != null && url != null && url.length() > 0
                && new File(activity.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Shows pause and hides play only when show is true and the service is on this playlist.
     * Example: if the service is playing another list, show=true still leaves play visible. The
     * buttons are looked up lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean showingThisList = show && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingThisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingThisList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the time view lazily, once. Calls before the controls are inflated are ignored.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The last title passed to setTrackTitle. It is saved across rotation, and the Stopped
     * handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Each tick shows the time view if blinkVisible is set, otherwise hides it, then flips the
     * flag, so the view alternates between visible and invisible. Ticks do nothing until
     * currentTimeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Forces the time view visible after stopping, so a stop landing on an invisible phase does
     * not leave the time hidden. Nothing happens while the view is not yet cached.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the time text back to the start.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The text is kept in statusText even when the view is missing, so onCreate can restore it
     * after a configuration change.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks index as current on the activity's playlist, then looks the item up through the
     * adapter. If the item exists and the service is bound, it hands the playlist over and sends
     * the play action with the track index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // Assumes the adapter exists. refreshList creates it as soon as a playlist is available.
        AudioListAdapter adapter1 = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter1 != null)
            item = (AudioItem)adapter1.getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is switched off before the explicit play request, so only the track index
            // below decides what plays.
            audioService.setAutoStart(false);
            final Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropping the cached title view makes updatePlaybackViews set the title from the
            // service again, because it only writes the title when this field is null.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // The bind uses the same play intent. onServiceConnected then finishes syncing the
                // views.
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlaybackViews();
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service while trying to keep its place in the
     * current track. Callers assign playlist before calling, so this.playlist is the new list
     * here. It returns early when the service holds a different list identity and leaves that list
     * alone.
     */
    private void attachPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkState();
                if (!currentPlaylist.equals(this.playlist))
                {
                    if (currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        // If a track is playing its files may have changed but titles may not have. Attempt
                        // to find the title of the current track in the new list.
                        int savedCurrentIndex = currentPlaylist.getCurrentIndex();
                        // Example: the saved index is 4 but the service's current item differs
                        // from item 4, perhaps because files were replaced. The item is then
                        // searched for in the new list, first by item and then by URI. If it is
                        // found at 6, index 6 becomes current.
                        if (savedCurrentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(savedCurrentIndex), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            savedCurrentIndex = -1;
                            if (currentItem != null)
                            {
                                savedCurrentIndex = newPlaylist.indexOf(currentItem);
                                if (savedCurrentIndex == -1)
                                    savedCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        // A search that finds nothing leaves -1, which fails isValidIndex, so the
                        // new list keeps its own current index.
                        if (newPlaylist.isValidIndex(savedCurrentIndex))
                            newPlaylist.setCurrentIndex(savedCurrentIndex);
                    }
                    else
                        return; // New playlist doesn't correspond to one we've been handed.
                }
                // The new list takes the service's playback state, so a playing or paused track is
                // still shown as such after the swap.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On connect it stores the cache service and asks it for this activity's cache file. The
     * disconnect path only clears the bound flag and the helper reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Radio86191_cache.dat");
            isCachingSupported();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            controlsHelper = null;
            isCachingSupported();
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Negative indices are dropped, so an adapter position of -1 never reaches playTrackAt.
     */
    @Override
    public void onTrackClick(int index)
    {
        if (index >= 0)
            playTrackAt(index);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingSupported();
        }
    }

    /**
     * Each entry carries its action in the group id and the track index in the item id, and
     * onContextItemSelected reads both back. Invalid indices get no menu entries at all.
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
                menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled)
            {
                // The ringtone entry is offered only where hasCellularNetwork reports a phone
                // radio.
                if (hasCellularNetwork())
                {
                    menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
                menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws, so callers
     * must pass one of the three.
     */
    private String getRingtoneTypeName(int type)
    {
        String message;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return message;
    }

    /**
     * Group ids that onCreateTrackMenu uses and onContextItemSelected matches.
     * onContextItemSelected also accepts groups 11 to 19, which onCreateTrackMenu does not add.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Checks, in order, that external storage is mounted, that a playlist and the item exist, that
     * the item is not a live stream, and that a ringtone is wanted only on a phone. If all pass,
     * it hands the item, folder and type to SetRingtoneService. Each failure shows its own toast
     * instead.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 means no request is pending. These two fields keep a ringtone request alive across the
     * rationale dialog, the permission prompt or the settings screen, and every outcome resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm. The second argument is the
     * track index from the context menu and reaches setAsRingtone as its index. With storage
     * already granted the request runs at once. Otherwise it continues in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        final boolean storageGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!storageGranted)
        {
            // The rationale dialog only re-issues the system request when the positive button is
            // pressed. Negative or cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Radio86191.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(message, positiveClickListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
        }
        else
        {
            // Example: requestCode 2 with value 5 calls setAsRingtone(5, TYPE_NOTIFICATION).
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the user to grant write-settings access in the system settings screen. The answer
     * returns through onActivityResult with WRITE_SETTINGS_REQUEST, which then moves on to the
     * storage check.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own package
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, positiveClickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument. Back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 mirror requestStoragePermission, and the stored pendingRingtoneType is passed
     * on as the track index. An empty grantResults, as after an interrupted request, counts as
     * denied. The pending fields are cleared for every code, including those forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below API 23 there is no runtime check for write-settings access, so it is treated as
     * granted. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean permissionGranted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permissionGranted = Settings.System.canWrite(this);
        else
            permissionGranted = true;

        return permissionGranted;
    }

    /**
     * Returns true when the phone type is anything other than NONE, and also when no
     * TelephonyManager is available. In both cases the ringtone option stays enabled.
     */
    private boolean hasCellularNetwork()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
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
     * True means a spinner was asked for before the refresh menu item existed. onCreateOptionsMenu
     * starts it then. It is saved across rotation.
     */
    private boolean progressStarted;
    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu is not built yet,
     * it records the request in progressStarted instead.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        }
        else
            progressStarted = true;
    }
    /**
     * Restores the refresh icon and clears any deferred request, so a later menu creation does not
     * show a stale spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressStarted = false;
    }

    /**
     * Applies playlist manager results: a loaded list is adopted, shown and saved, a failed load
     * falls back to expanding from resources, an expanded list is adopted, and an expansion error
     * only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needAttach is worked out before playlist is replaced. It is false with no
                // service, or when the service holds a different list identity. It is true when
                // the service has no list or is on this one.
                boolean needAttach = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    needAttach = false;
                // Repeat is forced OFF. Shuffle comes from getPlaylistMode, which still reads the
                // previous list at this point.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio86191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    // Saving right after a load stores the list again with the repeat and shuffle
                    // settings just applied.
                    savePlaylist();
                    if (needAttach)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekingSupported();
                    isCurrentTimeShown();
                    updatePlaybackViews();
                    if (audioService != null && isPlayingThisPlaylist()
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCachingSupported();
                }
            }
            else if ("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needAttach = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    needAttach = false;
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio86191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    if (needAttach)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingSupported();
                }
                // Runs whether or not a new list arrived, so the spinner never stays up after an
                // expansion reply.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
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
     * Turns service broadcasts into view updates, but only while the service is on this playlist.
     * Broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateText = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
                    // valueOf needs a STATE extra holding a valid PlaybackState name. A missing or
                    // unknown name throws.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                    switch (state)
                    {
                        // Preparing: the title comes from the service, pause is shown, blinking
                        // stops and progress restarts at 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getCurrentTitle());
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: progress resets and play is shown. The title is blanked unless
                        // it already shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;
                        // Playing: updatePlaybackViews re-arms the once-a-second progress updater.
                        case Playing:
                            isSeekingSupported();
                            isCurrentTimeShown();
                            updatePlaybackViews();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused: play is shown and the frozen time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every row is rebound after any state change, so the row for the current
                    // track reflects the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position goes to both the seek bar and the time text when a seek bar has
                    // been cached, and to the time text only otherwise.
                    if (seekBar != null)
                    {
                        int seekPos = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        isCurrentTimeShown();
                        int seekPos = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isNowPlayingTextShown();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text that arrives
                    // while stopped is blanked instead, unless the title already shows no_track.
                    // Example: title "Song A", service stopped, text "Song B" gives an empty
                    // title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    // When stopped, clear the title unless the status already shows no_track.
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action))
                {
                    // The error message replaces the title. A broadcast without a message leaves
                    // the title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Only acts while the service is on this playlist. An active service fills the title if the
     * view is not cached, sets the time (a position of -1 shows 0:00) and, while playing, re-arms
     * the updater. The play and pause buttons are updated last in every case.
     */
    private void updatePlaybackViews()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getCurrentTitle());

                final int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1)
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Removing the pending callback first keeps repeated calls from starting
                        // several parallel update loops.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Updates progress once and re-posts itself 1000 ms later while the service is still playing,
     * so the loop ends by itself on pause or stop. It posts on the seek bar when one is cached,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    isCurrentTimeShown();
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Registers the activity's playlist with the manager and asks it to write the file. The
     * PLAYLIST_SAVED reply is received but triggers nothing.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.action.SAVE", null, this, Radio86191_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86191_playlist.json");
        Radio86191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Inflates the controls, wires the buttons and sets up the list, then restores dialog and
     * status state from a saved bundle. After that it picks the playlist source, as long as the
     * manager is not already loading. Expandable lists go through loadPlaylistIfStale, and others
     * are built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio86191_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id from its own root
            // view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, which lets it
        // skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppUtils.getAppId(this);

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings used here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Pending means a metadata fetch was in progress or the info dialog was open when the
            // state was saved.
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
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
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        pendingRefresh = false;
        if (!Radio86191_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86191_track_types, R.array.Radio86191_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: with no track-info dialog open or pending, a saved file up to 86400000
                // ms (24 hours) old is accepted. Otherwise the max age is 0.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously and shown at once, with no service
                // round trip and no refresh item.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Radio86191/radio_playlist_438101_260045_86191";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Radio86191_track_files,
                        R.array.Radio86191_track_titles, R.array.Radio86191_track_descriptions,
                        R.array.Radio86191_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is loading, the flags are recomputed from resources only on a
            // fresh start. A saved bundle already holds them. The chained assignment gives both
            // fields the same value.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio86191_track_types, R.array.Radio86191_track_files);
            if (Radio86191_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Undoes onStart: it saves an expandable list unless a save is already running, cancels the
     * cache sync, unbinds both services and unregisters the three receivers. It then drops the
     * cached views and stops the progress loop. Nulling the receiver fields lets onStart register
     * fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio86191_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Both binding flags are cleared, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting the title view makes the next updatePlaybackViews set the title again.
        trackTitleView = null;
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Play sends the playlist's current index (0 when there is no playlist) with an explicit
     * player type. Prev and next go to the service while it is on this list. Otherwise they only
     * move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on, so it switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves the playlist's repeat mode on to the next one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // The order is OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
                // current mode is taken as OFF, so the tap asks for ONE_TRACK, which then reaches
                // only the service.
                switch (repeatMode)
                {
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
     * The group id selects the action and the item id holds the track index. Every recognised
     * group reports handled, even when its enable flag stops the action. Unknown groups and an
     * index of INVALID_POSITION (-1) fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int selectedItem = item.getItemId();
        if (selectedItem != ListView.INVALID_POSITION)
        {
            final int group = item.getGroupId();

            switch (group)
            {
                case RINGTONE_GROUP:
                    handled = true;
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access is checked first. The storage permission step runs
                        // directly only when it is already granted, and otherwise follows after
                        // the settings screen.
                        if (canWriteSettings())
                            requestStoragePermission(1, selectedItem);
                        else
                            requestWriteSettingsPermission(1, selectedItem);
                    }
                    break;
                case NOTIFICATION_GROUP:
                    handled = true;
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, selectedItem);
                        else
                            requestWriteSettingsPermission(2, selectedItem);
                    }
                    break;
                case ALARM_GROUP:
                    handled = true;
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, selectedItem);
                        else
                            requestWriteSettingsPermission(3, selectedItem);
                    }
                    break;
                case SHARE_GROUP:
                    handled = true;
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            final AudioItem item2 = playlist.getItem(selectedItem);
                            if (item2 != null)
                            {
                                String shareString = buildNowPlayingText(item2);

                                // Falls back to a listening_to message naming the app when the
                                // built text is empty.
                                if (shareString.length() == 0)
                                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case TRACK_INFO_GROUP:
                    handled = true;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            // showDialog makes onCreateDialog build the progress dialog once, and
                            // onPrepareDialog then starts the fetch for trackInfoItem each time it
                            // is shown.
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case 11: // download and play
                    handled = true;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);
                        // Only cacheable items that are not live streams are downloaded, either
                        // directly through the bound cache service or by a start intent when it is
                        // not bound. The last argument and the AUTOPLAY extra choose whether
                        // playback follows.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true);
                            else
                            {
                                final Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // download only
                    handled = true;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, false);
                            else
                            {
                                final Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    handled = true;
                    // Cancelling needs the bound cache service. There is no intent fallback as
                    // there is for download and delete.
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                    handled = true;
                    // Groups 14 and 15 both start the selected track.
                    playTrackAt(selectedItem);
                    break;
                case 15:
                    handled = true;
                    playTrackAt(selectedItem);
                    break;
                case 16: // pause
                    handled = true;
                    // Pause and stop act only when the selected row is the current track of the
                    // list the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    handled = true;
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // reset buffer
                    handled = true;
                    if (audioService != null && playlist != null)
                    {
                        boolean bufferReset;
                        // For the current track the service releases its player before the cached
                        // progress is reset to 0. For any other track only the cache progress is
                        // reset, which needs the cache service. The rows are redrawn only if
                        // something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.uriAt(selectedItem), 0);
                            bufferReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(selectedItem), 0);
                            bufferReset = true;
                        }
                        else
                            bufferReset = false;
                        if (bufferReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // delete cached file
                    handled = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null)
                        {
                            // Deletion goes through the bound cache service when there is one, and
                            // otherwise through a DELETE intent that starts it.
                            if (audioCacheService != null)
                                audioCacheService.deleteCached(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Applies the mode to this list and to the service's list, which may be the same object. It
     * then stores the mode name in the shared preferences file and shows a toast only when text is
     * given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The mode comes from the playlist, else the service, else SEQUENTIAL; the stored preference
     * is not consulted.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Like setPlaylistMode, but the service takes the mode through its own setter, and it is
     * stored under the repeat key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_PREFS = "com.mivorio.dev260045.app438101.AudioActivity";

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Joins the title, a bracketed artist, album and year part with only the fields present, and
     * the URI, then wraps the result in listening_to. Example: title "Song", artist "A", no album,
     * year "1999" and a URI gives "Song (A, 1999) " followed by the URI. With no title only the
     * URI is used.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String message = "";

        if (currentItem != null)
        {
            final String title = currentItem.title;
            final String url = currentItem.uri;
            if (title != null && title.length() > 0)
            {
                message = title;
                final String artist = currentItem.artist;
                final String album = currentItem.album;
                final String year = currentItem.year;

                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                // Artist, album and year
                if (showArtist || showAlbum || showYear)
                {
                    message += " (";
                    if (showArtist)
                    {
                        message += artist;
                        if (showAlbum)
                            message += ", " + album;
                        if (showYear)
                            message += ", " + year;
                    }
                    else if (showAlbum)
                    {
                        message += album;
                        if (showYear)
                            message += ", " + year;
                    }
                    else if (showYear)
                        message += year;
                    message += ")";
                }
                // The URI is appended only when hasUri says so, even though the url string was
                // read above.
                if (currentItem.hasUri())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += url;
                }
            }
            else if (url != null && url.length() > 0)
                message = currentItem.uri;
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * The share item is removed unless showShareAction is set. The refresh item is kept only when
     * needRefreshAction is set, and a deferred spinner request is carried out now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the active service's current title and URI, then the playlist's current item,
     * then the app name. Refresh stores the scroll position before rebuilding. The shuffle items
     * leave handled false, so super also sees them, and the repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                handled = true;
                Intent shareIntent = null;
                {
                    String shareString = "";

                    if (audioService != null && audioService.isActive())
                    {
                        final String title = audioService.getCurrentTitle();
                        // The no_track placeholder is not treated as a real title to share.
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                            shareString = getString(R.string.listening_to, title);

                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUri())
                        {
                            if (shareString.length() > 0)
                                shareString += " ";
                            shareString += currentItem.uri;
                        }
                    }
                    else if (playlist != null)
                    {
                        int currentIndex = playlist.getCurrentIndex();

                        if (currentIndex != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();

                            shareString = buildNowPlayingText(currentItem);
                        }
                    }

                    if (shareString.length() == 0)
                        shareString = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null)
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first, so refreshList can return to the same row
                // once the expanded list arrives.
                saveListState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set true here and reset to false in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private Radio86191.CacheSyncTask cacheSyncTask;
    /**
     * Reconciles the cache service's records with this playlist on a background thread. It clears
     * cached flags for files that are gone, re-queues downloads and corrects the playing,
     * streaming and paused marks. It returns a Boolean telling onPostExecute whether to redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio86191 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean keepQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    final boolean playingThisList =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item matches no track, so no
                    // row is treated as the one playing.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); ++track)
                    {
                        final AudioItem item = activity.playlist.getItem(track);
                        if (item != null)
                        {
                            final String url = item.uri;
                            final boolean playingThis = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Clears the cached flag when caching is disabled or the file is
                                // missing on disk. Example: keepCached true but the file is
                                // deleted, so the flag is set to false and a redraw is requested.
                                if (cacheItem.cached && (!keepCached || !isCachedFile(activity, url)))
                                {
                                    activity.audioCacheService.setCached(url, false);
                                    needRefresh = true;
                                }

                                CacheItem.CacheState trackState = cacheItem.state;

                                // With auto-download on, items left QUEUED are downloaded again,
                                // but only if cacheable and not live.
                                if (keepQueued && trackState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (trackState == CacheItem.CacheState.PLAYING  || trackState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingThisList || !playingThis)
                                    {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING from isStreaming
                            // while playing, or PAUSED while paused. Any other service state
                            // leaves its mark alone.
                            if (playingThisList && playingThis)
                            {
                                // Mark the current item as streaming, playing or paused.
                                if (activity.audioService.isPlaying())
                                {
                                    final boolean terminated = activity.audioService.isStreaming();
                                    if (terminated)
                                    {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service there is no current track, so only the cached-flag check
                    // runs.
                    final int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); ++track)
                    {
                        final AudioItem item = activity.playlist.getItem(track);
                        if (item != null)
                        {
                            final String url = item.uri;
                            if (activity.audioCacheService.contains(url))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached && (!keepCached || !isCachedFile(activity, url)))
                                {
                                    activity.audioCacheService.setCached(url, false);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object arg0)
        {
            final boolean needRefresh = (Boolean)arg0;
            // The redraw is skipped after cancellation or when nothing changed.
            if (!isCancelled() && needRefresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the track-info dialog state, including the scroll offset of an open dialog, plus the
     * spinner, refresh, expandable and status values. onCreate reads them back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is active or pending. It also
     * binds the cache service if it is not bound, and registers the three receivers whose fields
     * are null. The final view update does nothing until the service has connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for the five playback broadcasts that
            // AudioServiceReceiver switches on.
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio86191.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio86191.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            // Covers every reply PlaylistManagerReceiver handles. Without PLAYLIST_NOT_LOADED the
            // fallback to expandPlaylist would never run.
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio86191.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackViews();
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.check(this, "material");
    }

    /**
     * After the write-settings screen closes, a request still pending moves on to the storage
     * check if access is now granted. Otherwise the request is dropped. resultCode is not used,
     * because the check reads the actual permission state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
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

        // Saving on every pause means the list returns to the same row after the activity is
        // recreated.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A single static checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Clears the pending fetch, then on the UI thread closes the progress dialog, fills the info
     * fields from the item and any stream metadata, and opens the info dialog.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            final Radio86191 activity = this;
            final ShoutcastInfo metadata = info;
            final AudioItem theItem = item;
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // ShoutcastInfo.empty() marks no metadata. Then only the item's title is shown
                    // and the stream section stays empty, which hides it.
                    if (metadata != null && metadata != ShoutcastInfo.empty())
                    {
                        // Example: item title "Radio X" and song title "Tune" give "Radio X", two
                        // line separators, then "Tune".
                        final String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = theItem.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = theItem.title;
                        // A non-zero streamStatus reads as online and zero as offline. The
                        // listener, peak, max and bitrate lines follow, one per line.
                        String currentStatus = metadata.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = currentStatus + newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = theItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    activity.isNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the one stored in lastBadHtml, which makes onPrepareDialog skip
     * a metadata fetch for that URL.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * For expandable lists it reads the manager's stored status. EXPANDED leads to expanding again
     * from resources, and SAVED to reloading the file if it is at most 86400000 ms (24 hours) old.
     * Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio86191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    /**
     * -1 means the colour is read from the toolbar theme's foreground; any other value is used as
     * is. The tint colour is then made to contrast with it against the theme, and it colours play,
     * pause, stop, the title and the time.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int colorTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // If the theme has no toolbar attribute, colorOverride keeps its current value.
            if (colorTheme != 0)
                colorOverride = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, colorTheme));
        }
        else
            colorOverride = color;

        toolbarTintColor = colorOverride;
        final int colorTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0)
        {
            toolbarTintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, colorTheme), colorOverride);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(colorOverride);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(colorOverride);
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A white swatch does not change the controls' background. The controls are always re-coloured
     * with the fallback, and a fallback of -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int fallback)
    {
        if (color != Color.WHITE)
        {
            toolbarColor = color;
            android.widget.LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(fallback);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels a metadata fetch that is still running, so its callback does not post a dialog
        // for an activity that is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is shown. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null only while a fetch is pending and
     * is saved across rotation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * For the info dialog, each section is filled and shown when its text is non-empty and hidden
     * with its heading and divider otherwise. For the progress dialog, it starts the fetch that
     * suits the item. Live streams use ShoutcastInfoTask. Files use an asset or a remote
     * TrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = null;
                View heading = null;
                View line = null;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream and description all follow the same pattern. The
                // heading, the divider line and the text are shown or hidden together.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. An earlier scrollTo would be clamped against a view that
                            // has not been measured yet.
                            scrollView.post(new Runnable()
                            {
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A URL stored as bad skips the network fetch and shows only the item's own
                    // title and description.
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        ShoutcastInfoTask.ShoutcastInfoListener shoutcastCallback = new ShoutcastInfoTask.ShoutcastInfoListener()
                        {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onTrackInfoError(String url)
                            {
                                // A failed fetch is shown like missing metadata, so the dialog
                                // still opens with the item's title.
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    trackInfoItem = item;

                    // Both callbacks clear the pending task and item before posting, and every
                    // dialog change happens in the posted runnable on the UI thread.
                    TrackInfoTask.TrackInfoTaskListener callback = new TrackInfoTask.TrackInfoTaskListener()
                    {
                        @Override
                        public void onTrackInfoLoaded(AudioTags trackInfo)
                        {
                            final String title = trackInfo.getTitle();
                            final String artist = trackInfo.getArtist();
                            final String album = trackInfo.getAlbum();
                            final String year = trackInfo.getYear();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        // Falls back to the playlist title when the tags have no
                                        // title. The stream section is emptied, so it stays hidden
                                        // for files.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfoError(String filePath)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoErrorRunnable(Radio86191.this));
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when there is one.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor. The catch below then only closes the
                            // progress dialog.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
        }
    }

    /**
     * Builds each managed dialog once. The info dialog keeps its view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and closing it either way clears showingTrackInfo.
     * The progress dialog cancels the running fetch when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog, instead of only hiding it, makes the next
                            // showDialog build and prepare a fresh one, which starts a new fetch.
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * Ignores null or empty text. Otherwise it reuses the single toast, changing its text and
     * showing it again.
     */
    private void showToast(String message)
    {
        String displayTitle = message;
        if (displayTitle != null && displayTitle.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(displayTitle);
                toast.show();
            }
        }
    }

}
