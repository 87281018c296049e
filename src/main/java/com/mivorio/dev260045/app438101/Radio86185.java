/*
 * Shows a list of radio and audio tracks, binds to a playback service and a cache service, and
 * turns button presses, options-menu choices and per-track context-menu choices into calls or
 * start-service intents on those services. The playlist is built in memory from resource arrays,
 * or, when it is expandable, comes from Radio86185_PlaylistManager, which loads, expands and saves
 * a JSON file and reports back through broadcasts that PlaylistManagerReceiver handles. Playback
 * changes reach the screen through AudioServiceReceiver broadcasts and through progressUpdater,
 * which polls the service once a second while it plays. Track details are fetched by background
 * tasks whose callbacks post to the handler and then open the info dialog; ringtone actions first
 * ask for write-settings access, then storage permission, and then start SetRingtoneService.
 * onStart binds both services and registers three receivers, and onStop undoes all of it, so most
 * fields are only valid between those two calls.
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

import com.mivorio.dev260045.app438101.AudioService.PlaybackState;
import com.mivorio.dev260045.app438101.CacheItem.CacheState;
import com.mivorio.dev260045.app438101.Playlist.AdvanceReason;
import com.mivorio.dev260045.app438101.Playlist.RepeatMode;
import com.mivorio.dev260045.app438101.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the track click listener and the
 * track menu listener of AudioListAdapter; refreshList passes this activity for those roles when
 * it builds the adapter.
 */
public class Radio86185 extends MivorioActivity
                               implements View.OnClickListener,
                                          AudioListAdapter.TrackClickListener,
                                          AudioListAdapter.TrackMenuListener
{
    /**
     * Each MENU_ value is used as a context-menu group id, and the item id carries the track
     * position, so onContextItemSelected switches on the group and reads the position from the id.
     * MENU_RINGTONE, MENU_NOTIFICATION_SOUND and MENU_ALARM also serve as permission request
     * codes, and onRequestPermissionsResult maps them back to RingtoneManager types.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_CACHED = 19;
    
    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it in or starts its work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request, and it does not clash with the MENU_ codes used for runtime
     * permission requests.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;
    
    /**
     * SharedPreferences file where setRepeatMode and setShuffleMode store REPEAT_MODE and
     * PLAYLIST_MODE; it is separate from the activity-private preferences that savePreferences
     * writes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev260045.app438101.AudioActivity";

    /**
     * FILENAME is the playlist file name sent with every LOAD, SAVE and EXPAND intent to the
     * playlist manager, and PLAYLIST_FOLDER is the playlistId given to each PlaylistExpander.
     */
    private static final String FILENAME = "Radio86185_playlist.json";
    private static final String PLAYLIST_FOLDER = "Radio86185/radio_playlist_438101_260045_86185";

    //
    // Instance state keys.
    //
    private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the info dialog,
     * the pending fetch, the title text and the spinner state all survive recreation.
     */
    private static final String REFRESH_ITEM_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_INFO_KEY = "GettingTrackInfo";
    private static final String INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String INFO_YEAR_KEY = "TrackInfoYear";
    private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    //
    // Preference keys.
    //
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * savePreferences writes these next to the list index; in this class only the list index is
     * read back, by refreshList, to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";


    private static boolean autoplayEnabled = true;


    //
    // Instance state.
    //
    int statusIndex = -1;
    /**
     * Tint for the play, pause and stop icons and the title and time texts; applyThemeColors
     * replaces it with the theme's foreground color or with the value handed to
     * onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Background of the controls bar, set only when onToolbarSwatchReady gets a swatch other than
     * -1.
     */
    private int toolbarSwatchColor;
    /**
     * Last text put in the title view. It is stored even when the view is missing, saved in the
     * instance state, and compared with the no_track string by AudioServiceReceiver to decide
     * whether to blank the title.
     */
    private String statusText;
    
    /**
     * Set from the binder in playbackConnection. Many handlers null-check it instead of checking
     * serviceBound, because it stays set after a disconnect.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindRequested
     * stops onStart from calling bindService again while a bind is still pending, and onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Non-null exactly while registered; onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Bound in onStart through cacheConnection. The context-menu download and delete actions fall
     * back to start-service intents when it is null, but reset-position and cancel-download need
     * it bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    
    /**
     * Whether the refresh menu item stays in the options menu; it tracks playlistExpandable and is
     * saved in the instance state so the menu looks the same after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showProgress runs before the options menu exists; onCreateOptionsMenu checks it and
     * shows the spinner once refreshItem is available.
     */
    private boolean progressPending;
    /**
     * Menu item whose action view is swapped for an indeterminate progress layout; null whenever
     * the refresh item was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Chooses where the playlist comes from: true means the playlist manager service loads or
     * expands it, false means onCreate builds it in memory from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and the playback connection start track 0 once both the playlist and
     * the service exist, and then clear it; onCreate resets it to false.
     */
    private boolean autoplayPending;
    /**
     * Feature switches for the context menu. onCreateTrackMenu adds an entry only when its switch
     * is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item becomes an always-visible action with an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. On connect, and after a load or expand, it may be replaced by
     * the service's own instance when both hold the same tracks, so index and mode changes made
     * here then act on the service's copy too.
     */
    private Playlist playlist;
    /**
     * Ringtone request in flight: a MENU_ stage and a row position, both -1 when idle. They
     * outlive the rationale dialog, the runtime permission prompt and the write-settings screen,
     * and each path clears them when it finishes or is declined.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped by the blink timer's runnable on every tick; it decides whether that tick shows or
     * hides the current-time view.
     */
    private boolean titleVisible = false;

    /**
     * Running track-info task. Cancelling the progress dialog or destroying the activity cancels
     * it, and each completion path sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose details are being fetched. It is saved in the instance state so onCreate can tell
     * a fetch was under way, and the callbacks compare it with their own item so a stale result is
     * dropped.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated once in onCreateDialog and filled in each time by onPrepareDialog;
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Compared by hasNewErrorHtml with a live stream's uri; a match skips the metadata request and
     * shows empty info. It is also saved in the instance state.
     */
    volatile String lastErrorHtml;
    /**
     * True while the info dialog is meant to be visible; the OK button and cancel both clear it,
     * so a dialog the user has closed is not rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by onPrepareDialog. A null or empty value hides that section's heading, divider
     * and text, and all of them are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's scroll view. A fresh result sets it to 0, and a
     * restored dialog scrolls back to the saved value.
     */
    int trackInfoScrollY;

    /**
     * A single Toast reused by showToast, so quick presses of shuffle or repeat replace the
     * message instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Cancelled and cleared in onStop so its loop stops checking isCancelled and its result does
     * not redraw a stopped activity.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;

    //
    // Controls.
    //
    private SeekBar seekBar;
    /**
     * Views are looked up lazily by setTimeText, setTrackTitle and updatePlayPauseButtons.
     * trackTitleView is cleared in onStop and playTrack, and refreshPlaybackState treats null as
     * the signal to ask the service for the title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created when the activity is constructed and used to post dialog and toast work from the
     * task callbacks; the posted runnables change dialogs and views.
     */
    private final Handler handler = new Handler();
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder pendingProgressTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * One checker shared by every instance, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker appUtils = new MivorioActivity.ParentChecker();

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored, so a click reported without an adapter position
        // (RecyclerView.NO_POSITION is -1) does nothing.
        if(position >= 0)
            this.playTrack(position);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from a string-array resource, so the list can change without code
        // changes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return appUtils.check(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        // Layout that holds the music_controls stub, the recycler, the track title, the time view
        // and the ad container that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // Only the write-settings round trip is handled here; every result, this one included,
        // still reaches the superclass afterwards.
        if(requestCode == REQUEST_MODIFY_SETTINGS)
        {
            if(this.canWriteSettings())
            {
                // -1 in either field means the request was cancelled in the meantime. Otherwise
                // the second step, storage permission, goes on with the same stage and row.
                if(this.pendingRequestType != -1 &&
                   this.pendingTrackIndex != -1)
                {
                    this.requestRingtonePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else
            {
                // Access still not granted, so the pending request is dropped and a later return
                // from the settings screen does nothing.
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is known and holds a playlist with the same tracks as this
        // one; prev and next routing, button state and every AudioServiceReceiver update depend on
        // it.
        return this.audioService != null &&
               this.playlist != null &&
               this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            
            if(viewId == R.id.play)
            {
                // The playlist is handed to the service before the intent is sent, so TRACK_INDEX
                // refers to this list; without a playlist the index sent is 0.
                if(this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent service = new Intent(this.audioService.getActionPlay(), null,
                                                this, this.audioService.getClass());
                    // TRACK_INDEX is the playlist's current index, so play resumes the selected
                    // row rather than always the first.
                    service.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex(): 0);
                    service.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                    this.startService(service);
                }
            }
            else if(viewId == R.id.pause)
            {
                if(this.audioService != null)
                {
                    // Pause and stop go to the service whatever playlist it holds, unlike prev and
                    // next.
                    Intent service = new Intent(this.audioService.getActionPause(), null,
                                                this, this.audioService.getClass());
                    this.startService(service);
                }
            }
            else if(viewId == R.id.stop)
            {
                if(this.audioService != null)
                {
                    Intent service = new Intent(this.audioService.getActionStop(), null,
                                                this, this.audioService.getClass());
                    this.startService(service);
                }
            }
            else if(viewId == R.id.prev)
            {
                // When the service is playing this list the service rewinds; otherwise only the
                // local selection moves back and the list redraws to show the new current row.
                if(this.isPlayingThisPlaylist())
                {
                    Intent service = new Intent(this.audioService.getActionRewind(), null,
                                                this, this.audioService.getClass());
                    this.startService(service);
                }
                else
                {
                    if(this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next)
            {
                // Same split as prev: the service skips when it plays this list; otherwise the
                // local playlist advances with AdvanceReason.MANUAL and the list redraws.
                if(this.isPlayingThisPlaylist())
                {
                    Intent service = new Intent(this.audioService.getActionSkip(), null,
                                                this, this.audioService.getClass());
                    this.startService(service);
                }
                else
                {
                    if(this.playlist != null)
                    {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            
            else if(viewId == R.id.indicator_shuffle)
            {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with a toast from the string resources.
                if(this.getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Repeat cycles on from the playlist's current mode, starting from OFF when there
                // is no playlist.
                RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
                // Cycle order is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
                // setRepeatMode applies the new mode to the service and the playlist and stores
                // it.
                switch(repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Group ids are MENU_ actions and item ids are row positions, both set in
        // onCreateTrackMenu; an unmatched group leaves handled false and falls through to the
        // superclass.
        boolean handled = false;
        
        int position = item.getItemId();
        if(position != -1)
        {
            switch(item.getGroupId())
            {
                case MENU_RESET_POSITION:
                    // Reset needs both the service and the playlist. When the row is the service's
                    // current track, the player is released with autostart off before its saved
                    // progress is set to 0, so it does not carry on from the old point; any other
                    // row only has its cache progress zeroed.
                    if(this.audioService != null &&
                       this.playlist != null)
                    {
                        boolean needsUpdate = false;
                        boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                          this.playlist.isCurrentIndex(position);
                        if(playing)
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.release();
                            AudioCacheService cacheService = this.audioCacheService;
                            if(cacheService != null)
                            {
                                cacheService.setProgress(this.playlist.uriAt(position), 0);
                            }
                            // The row being played counts as changed even when no cache service is
                            // bound, because releasing the player alone changes what the row
                            // shows.
                            needsUpdate = true;
                        }
                        else
                        {
                            AudioCacheService cacheService = this.audioCacheService;
                            if(cacheService != null)
                            {
                                cacheService.setProgress(this.playlist.uriAt(position), 0);
                                needsUpdate = true;
                            }
                        }
                        // The list redraws only when something was reset, so a tap with no cache
                        // service on a row that is not playing leaves it alone.
                        if(needsUpdate)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // Needs a bound cache service; unlike download there is no start-service
                    // fallback, so nothing happens before cacheConnection connects.
                    if(this.playlist != null &&
                       this.audioCacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null)
                        {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case MENU_STOP:
                    // Stop and pause act only when the chosen row is the current track of the
                    // service's same playlist; on other rows the item is still reported as
                    // handled, so it does not reach the superclass.
                    if(this.audioService != null &&
                       this.playlist != null)
                    {
                        boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                          this.playlist.isCurrentIndex(position);
                        if(playing)
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent service = new Intent(this.audioService.getActionStop(), null,
                                                        this, this.audioService.getClass());
                            this.startService(service);
                        }
                    }
                    handled = true;
                    break;
                case MENU_PAUSE:
                    if(this.audioService != null &&
                       this.playlist != null)
                    {
                        boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                          this.playlist.isCurrentIndex(position);
                        if(playing)
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent service = new Intent(this.audioService.getActionPause(), null,
                                                        this, this.audioService.getClass());
                            this.startService(service);
                        }
                    }
                    handled = true;
                    break;
                case MENU_TRACK_INFO:
                    if(this.playlist != null)
                    {
                        // Stores the item and opens the progress dialog; onPrepareDialog starts
                        // the real fetch based on this item.
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null)
                        {
                            if(audioItem.source.isLive())
                            {
                            }
                            this.pendingTrackItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    // Only cacheable, non-live items can be downloaded. A bound cache service is
                    // called directly with autoplay on; otherwise a DOWNLOAD intent with AUTOPLAY
                    // true starts the service, so the action works before binding finishes.
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null &&
                           audioItem.isCacheable() &&
                           !audioItem.source.isLive())
                        {
                            AudioCacheService cacheService = this.audioCacheService;
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
                                                            this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
                                this.startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_DOWNLOAD:
                    // Same checks and fallback as download-and-play, with autoplay off in both the
                    // direct call and the AUTOPLAY extra.
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null &&
                           audioItem.isCacheable() &&
                           !audioItem.source.isLive())
                        {
                            AudioCacheService cacheService = this.audioCacheService;
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
                                                            this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
                                this.startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_DELETE_CACHED:
                    // Delete skips the cacheable and live checks, so any row may ask the cache
                    // service to drop its copy, directly or through a DELETE intent.
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null)
                        {
                            AudioCacheService cacheService = this.audioCacheService;
                            if(cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null,
                                                            this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                                this.startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_PLAY:
                    // Play and resume both go through playTrack with the row position, which
                    // selects the row and sends the play intent.
                    this.playTrack(position);
                    handled = true;
                    break;
                case MENU_RESUME:
                    this.playTrack(position);
                    handled = true;
                    break;
                case MENU_RINGTONE:
                    // Two-step permission path: when the app may write system settings (always on
                    // API levels below 23), the storage permission step runs next; otherwise a
                    // dialog sends the user to the write-settings screen first.
                    if(this.ringtoneEnabled)
                    {
                        if(this.canWriteSettings())
                        {
                            this.requestRingtonePermission(Radio86185.MENU_RINGTONE, position);
                        }
                        else
                        {
                            this.requestSettingsPermission(Radio86185.MENU_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
    
                case MENU_NOTIFICATION_SOUND:
                    if(this.notificationSoundEnabled)
                    {
                        if(this.canWriteSettings())
                        {
                            this.requestRingtonePermission(Radio86185.MENU_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            this.requestSettingsPermission(Radio86185.MENU_NOTIFICATION_SOUND, position);
                        }
                    }
                    handled = true;
                    break;
    
                case MENU_ALARM:
                    if(this.alarmSoundEnabled)
                    {
                        if(this.canWriteSettings())
                        {
                            this.requestRingtonePermission(Radio86185.MENU_ALARM, position);
                        }
                        else
                        {
                            this.requestSettingsPermission(Radio86185.MENU_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
    
                case MENU_SHARE:
                    // Share sends the built now-playing text as a plain-text ACTION_SEND. A
                    // missing item or playlist shows a toast, and the intent stays null so nothing
                    // starts.
                    if(this.shareEnabled)
                    {
                        Intent intent = null;
                        if(this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if(audioItem != null)
                            {
                                String text = this.buildNowPlayingText(audioItem);
                                // Fallback mentions the app name looked up with statusIndex when
                                // the built text is empty.
                                if(text.length() == 0)
                                {
                                    text = this.getString(R.string.listening_to,
                                                          AppUtils.getAppName(this, this.statusIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                            this.startActivity(intent);
                    }
                    handled = true;
                    break;
            }
        }
        
        // Unhandled groups and a position of -1 go to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ViewStub viewStub;

        // Order matters: super.onCreate sets up the content view and toolbar, then the controls
        // stub is inflated so the buttons exist before listeners are set, and only then is saved
        // state restored and the playlist source chosen.
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Radio86185_activity_title);

        viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            // With an inflated id of View.NO_ID the inflated root keeps the id from its own layout
            // rather than taking the stub's id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View layout = viewStub.inflate();
            if(layout == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons may be absent from the inflated layout, so each listener is set only when the
        // view is found.
        this.playButton = (ImageButton)this.findViewById(R.id.play);
        if(this.playButton != null)
            this.playButton.setOnClickListener(this);

        this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        if(this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The recycler must be in the layout; it is used without a null check here and in several
        // handlers.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means not resolved yet; the app id filled in here is later given to getAppName for
        // the share fallback text.
        if(this.statusIndex == -1)
            this.statusIndex = AppUtils.getAppId(this);

        // True when a fetch was pending or the info dialog was open; an expandable playlist is
        // then reloaded with a maximum age of 0 instead of a day.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO_KEY);
            this.lastErrorHtml = savedInstanceState.getString(BAD_HTML_KEY);
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_INFO_KEY);
            restoringTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_KEY, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored title is pushed straight into the title view so the text shows before the
            // service reconnects.
            if(this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(REFRESH_ITEM_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }
        // Autoplay never carries over from a previous instance.
        this.autoplayPending = false;

        // When the manager is idle the playlist source is decided now; when it is still loading or
        // expanding, its broadcast will deliver the playlist, so only the flags are set.
        if(!Radio86185_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from the manager's file, and the refresh item is
            // offered so the user can expand it again.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio86185_track_types, R.array.Radio86185_track_files);
            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Reload at once when track info is being restored, otherwise allow a day-old playlist.
                this.loadPlaylist(restoringTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // A fixed playlist is built in memory from the four parallel resource arrays of
                // files, titles, descriptions and types, with automatic expansion, the current
                // shuffle mode and repeat off, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_FOLDER;
                expander = expander.addTracks(this, R.array.Radio86185_track_files,
                                              R.array.Radio86185_track_titles,
                                              R.array.Radio86185_track_descriptions,
                                              R.array.Radio86185_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        }
        else
        {
            // With saved state the flags were already restored from the bundle; only a fresh start
            // needs them recomputed.
            if(savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio86185_track_types, R.array.Radio86185_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }
            // The spinner is shown only while the manager is expanding, not while it only loads.
            if(Radio86185_PlaylistManager.isExpanding(this))
                this.showProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay may yield null, so the rotation is recorded only when a display is
        // returned.
        Display display = wm.getDefaultDisplay();
        if(display != null)
            this.lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the accent from the toolbar theme rather than from a
        // swatch.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Only the two track-info dialogs are built here; their content and work come from
        // onPrepareDialog on each show, and every other id goes to the superclass.
        switch(id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;
    
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving
                // an open dialog once the user has closed it.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        Radio86185.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Radio86185.this.showingTrackInfo = false;
                    }
                }).create();
                break;
    
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and removes the dialog, so the
                // next request builds a fresh one and onPrepareDialog starts a new fetch; with no
                // task running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(Radio86185.this.pendingTask != null)
                        {
                            Radio86185.this.pendingTask.cancel(true);
                            Radio86185.this.pendingTask = null;
                            Radio86185.this.pendingTrackItem = null;
                            Radio86185.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;
        MenuInflater inflater = this.getMenuInflater();
        // The menu is inflated in full and items are then removed or changed according to the
        // flags.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if(this.showShareAction)
        {
            // An always-visible share action with its own icon; without the flag the item is
            // removed.
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if(this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressPending)
                this.showProgress();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu with a false flag and provides the result.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // The fetch is cancelled after super.onDestroy so its callback does not open dialogs on a
        // finished activity; the bindings were already undone in onStop.
        if(this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch(item.getItemId())
        {
            case R.id.share:
                {
                    // Share prefers the service's current title and uri when the service is
                    // active, then the playlist's current row, then a line that only names the
                    // app.
                    String text = "";
                    if(this.audioService != null &&
                       this.audioService.isActive())
                    {
                        String trackTitle = this.audioService.getCurrentTitle();
                        // The service's no_track placeholder is skipped so it never appears in the
                        // shared text.
                        if(trackTitle != null &&
                           trackTitle.length() > 0 &&
                           !trackTitle.equals(this.getString(R.string.no_track)))
                        {
                            text = this.getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if(audioItem != null &&
                           audioItem.hasUri())
                        {
                            if(text.length() > 0)
                                text += " ";
                            // The uri is appended after a space, so a title "T" with uri "u" gives
                            // the listening_to text for "T" followed by " u".
                            text += audioItem.uri;
                        }
                    }
                    else if(this.playlist != null &&
                            this.playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        text = this.buildNowPlayingText(audioItem);
                    }
                    if(text.length() == 0)
                    {
                        text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.statusIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    this.startActivity(intent);
                }
                handled = true;
                break;
            
            case R.id.stop:
                // The stop item stops the service whichever playlist it is playing.
                if(this.audioService != null)
                {
                    Intent service = new Intent(this.audioService.getActionStop(), null,
                                                this, this.audioService.getClass());
                    this.startService(service);
                }
                handled = true;
                break;
            
            case R.id.refresh:
                // The scroll position and playlist state are stored before expansion starts,
                // because expansion replaces the playlist when it finishes.
                this.savePreferences();
                this.expandPlaylist();
                handled = true;
                break;
            
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so after the mode is set the item is
                // also passed to the superclass.
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one nothing changes and the item goes to
                // the superclass.
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            case R.id.goto_current_track:
                // Only shows a no-current-track toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        handled = handled || super.onOptionsItemSelected(item);
        
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and playlist state are written on every pause, so they are current even
        // if the process is killed while in the background.
        this.savePreferences();
        
        this.retainingInstance = false;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog the five sections are filled from the trackInfo fields; for the
        // progress dialog the fetch for pendingTrackItem is started.
        super.onPrepareDialog(id, dialog);
        
        if(id == DIALOG_TRACK_INFO)
        {
            // Content is written only while the dialog is meant to be showing and its view exists.
            if(this.showingTrackInfo &&
               this.trackInfoView != null)
            {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // A null or empty title shows the track_has_no_title string rather than an
                    // empty line.
                    if(this.trackInfoTitle != null &&
                       this.trackInfoTitle.length() > 0)
                    {
                        textView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream metadata and description follow one pattern: a
                // non-empty value shows its heading, divider and text, otherwise all three are
                // hidden, so the dialog only lists the fields it has.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null &&
                   this.trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null &&
                   this.trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null &&
                   this.trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null &&
                   this.trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null &&
                   this.trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted to the scroll view because the new text has not
                        // been laid out yet; scrolling at once would be clamped to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Radio86185.this.trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // Three fetch paths: a live stream asks for stream metadata, an asset track reads tags
            // from the packaged file, and any other track reads tags from its uri. Each stores its
            // task in pendingTask so cancel and destroy can stop it.
            final AudioItem audioItem = this.pendingTrackItem;
            if(audioItem != null)
            {
                if(audioItem.source.isLive())
                {
                    // A null uri, or one equal to lastErrorHtml, skips the network request and
                    // shows the dialog at once with empty metadata.
                    if(this.hasNewErrorHtml(audioItem.uri))
                    {
                        this.pendingTrackItem = audioItem;
                        ShoutcastTrackInfoCallback infoCallback = new ShoutcastTrackInfoCallback(audioItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(infoCallback);
                        this.pendingTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.pendingTrackItem = audioItem;
                    TrackInfoCallback infoCallback = new TrackInfoCallback(audioItem);
                    // Asset uris are relative to the playlist folder; with folder "radio" and uri
                    // "a.mp3" the asset opened is "radio/a.mp3", and a null or empty folder leaves
                    // the uri as it is.
                    if(audioItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(infoCallback);
                        this.pendingTask = task;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String fileName = uri;
                            if(folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor assetDescriptor = this.getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { assetDescriptor });
                        }
                        catch(IOException exception)
                        {
                            // A missing asset still opens the info dialog, with only the item's
                            // title and description, after the spinner is removed.
                            exception.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null)
                            {
                                // Posted because this runs inside the preparation of the progress
                                // dialog, which is being removed here.
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Radio86185.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Radio86185.this.setShoutcastTrackInfo(audioItem, ShoutcastInfo.empty());
                                        Radio86185.this.trackInfoScrollY = 0;
                                        Radio86185.this.showingTrackInfo = true;
                                        Radio86185.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoCallback);
                        this.pendingTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            {
                // No item is waiting, for example after recreation with nothing saved, so the
                // spinner removes itself on the next loop pass.
                if(this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Radio86185.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes are the MENU_ stage values passed by requestRingtonePermission; when
        // granted, the row saved in pendingTrackIndex is set as the matching sound type.
        switch(requestCode)
        {
            case MENU_RINGTONE:
                if(grantResults.length > 0)
                {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if(grantResults.length > 0)
                {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM:
                if(grantResults.length > 0)
                {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                // Other request codes belong to the superclass.
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome, so a later result cannot act on an
        // old row.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists are reconciled on restart: an EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a one-day maximum age, and other statuses do
        // nothing.
        if(this.playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio86185_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is retaining this instance; onPause sets it back to
        // false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when present, so onCreate reads null and knows no fetch
        // was under way.
        if(this.pendingTrackItem != null)
            outState.putParcelable(GETTING_INFO_KEY, this.pendingTrackItem);
        outState.putString(BAD_HTML_KEY, this.lastErrorHtml);
        outState.putBoolean(SHOWING_INFO_KEY, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if(this.showingTrackInfo &&
           this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INFO_SCROLL_KEY, this.trackInfoScrollY);
            }
        }
        outState.putString(INFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(INFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(INFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(INFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION_KEY, this.trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING_KEY, this.progressPending);
        outState.putBoolean(REFRESH_ITEM_KEY, this.needRefreshAction);
        outState.putBoolean(EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read from preferences on every start so a change made in
        // settings takes effect on return.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        //
        // Bind to the audio service.
        //
        if(!this.serviceBound &&
           !this.bindRequested)
        {
            // bindRequested is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            this.bindRequested = true;

            Intent service = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null,
                                        this, AudioService.class);
            // The bind intent carries the START action and player type 3, the same value this
            // class writes to audioService.playerType.
            service.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
            this.bindService(service, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection was never bound, so the cache file was never asked for and the
        // cache menu actions that need the service (cancel) could not run.
        if(!this.cacheServiceBound)
        {
            // Binding triggers cacheConnection, which asks the service for this activity's cache
            // file.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Register the broadcast receiver for audio service changes.
        //
        if(this.audioServiceReceiver == null)
        {
            // Playback broadcasts the receiver handles: state, now-playing text, position, track
            // change and error; the receiver ignores them unless the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, filter);
        }

        if(this.setRingtoneReceiver == null)
        {
            // Result broadcasts from SetRingtoneService for a sound set successfully or a failure.
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null)
                this.registerReceiver(this.setRingtoneReceiver, filter);
        }
        
        if(this.playlistManagerReceiver == null)
        {
            // Playlist manager results for this activity's playlist, which drive replacing the
            // playlist and hiding the spinner.
            IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null)
                this.registerReceiver(this.playlistManagerReceiver, filter);
        }
        
        // Does nothing until the service is bound; onServiceConnected calls it again once the
        // connection arrives.
        this.refreshPlaybackState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so no
        // second save is queued on top of a running job.
        if(this.playlistExpandable && !Radio86185_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        // The cache check is cancelled before the cache service is unbound.
        if(this.cacheRefreshTask != null)
        {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        //
        // Disconnect from the service.
        //
        if(this.serviceBound)
        {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            // bindRequested is cleared along with serviceBound so the next onStart binds again.
            this.bindRequested = false;
        }
        if(this.cacheServiceBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        
        if(this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // progressUpdater may be queued on either view, so it is removed from both; otherwise it
        // would keep re-posting while stopped.
        if(this.currentTimeView != null)
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        if(this.seekBar != null)
            this.seekBar.removeCallbacks(this.progressUpdater);

        // Cleared so the next start looks the views up again and refreshPlaybackState fetches a
        // fresh title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int swatch,
                                        int modeText)
    {
        // -1 means no swatch, so the controls bar keeps its background; the text color is applied
        // in both cases.
        if(swatch != -1)
        {
            this.toolbarSwatchColor = swatch;
            LinearLayout controlView = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlView != null)
                controlView.setBackgroundColor(this.toolbarSwatchColor);
        }
        
        this.applyThemeColors(modeText);
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (artist, album, year) uri", leaving out empty parts and their commas, and
        // uses the bare uri when there is no title. For title "Song", artist "A", no album, year
        // "1999" and uri "u" the inner text is "Song (A, 1999) u"; the result is always wrapped in
        // the listening_to string.
        String result = "";
        if(audioItem != null)
        {
            String trackTitle = audioItem.title;
            if(trackTitle != null && trackTitle.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String details = trackTitle;
                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and the first present part takes no leading comma.
                if(hasArtist || hasAlbum || hasYear)
                {
                    details += " (";
                    if(hasArtist)
                    {
                        details += artist;
                        if(hasAlbum)
                            details += ", " + album;
                        if(hasYear)
                            details += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        details += album;
                        if(hasYear)
                            details += ", " + year;
                    }
                    else if(hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                }
                if(audioItem.hasUri())
                {
                    if(details.length() > 0)
                        details += " ";
                    details += audioItem.uri;
                }
                result = details;
            }
            else
            {
                trackTitle = audioItem.uri;
                if(trackTitle != null && trackTitle.length() > 0)
                {
                    result = audioItem.uri;
                }
            }
        }
        
        return this.getString(R.string.listening_to, result);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;
        
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }
    
    private boolean hasNewErrorHtml(String html)
    {
        // True for a non-null argument that differs from lastErrorHtml; the callers pass a stream
        // uri, so equality with lastErrorHtml means the metadata request is skipped.
        boolean result = html != null && !html.equals(this.lastErrorHtml);
        
        return result;
    }

    private void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo info)
    {
        // Pending state is cleared at once so a cancel or onDestroy does not act on a task that
        // has already reported; the dialog changes are posted to the handler.
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio86185.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Radio86185.this.setShoutcastTrackInfo(audioItem, info);
                    Radio86185.this.trackInfoScrollY = 0;
                    Radio86185.this.showingTrackInfo = true;
                    Radio86185.this.showDialog(DIALOG_TRACK_INFO);
                    Radio86185.this.hasNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    private void setShoutcastTrackInfo(AudioItem audioItem,
                                       ShoutcastInfo info)
    {
        // ShoutcastInfo.empty() is compared by reference; that value and null both give a dialog
        // with only the item's title and description.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // A song title from the stream is placed under the station title after a blank line,
            // using the platform line separator.
            if(info.getSongTitle().length() > 0)
                this.trackInfoTitle = audioItem.title + separator + separator + info.getSongTitle();
            else
                this.trackInfoTitle = audioItem.title;
            // Stream section lines: online or offline status, current and unique listeners, peak,
            // maximum and bitrate, each from its own formatted string.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so their sections are hidden for stream info.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    private void refreshList()
    {
        if(this.recyclerView != null)
        {
            // The adapter is built once with this activity as context and both listeners, and
            // later calls only swap in the new playlist.
            if(this.recyclerView.getAdapter() == null)
            {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio86185);
                this.recyclerView.setAdapter(adapter);
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.updatePlaylist(this.playlist);
                }
            }
            
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if(settings != null)
            {
                // Restores the row saved by savePreferences, defaulting to the top.
                int index = settings.getInt(LIST_INDEX_KEY, 0);
                if(this.layoutManager != null)
                    this.layoutManager.scrollToPosition(index);
            }
            // Autoplay starts track 0 only when the service is stopped, or paused on a different
            // playlist, so a paused session of this same list is not restarted; the flag is
            // cleared either way.
            if(this.autoplayPending &&
               this.playlist != null &&
               this.audioService != null)
            {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() ||
                   (this.audioService.isPaused() && !sameList))
                {
                    this.playTrack(0);
                }
                this.autoplayPending = false;
            }
        }
    }

    private void savePreferences()
    {
        if(this.layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if(settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if(this.playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, this.playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before a pause can
                    // end in process death.
                    editor.commit();
                }
            }
        }
    }
    
    private boolean canWriteSettings()
    {
        boolean result = true;
        
        // Write-settings access is a special grant only from API 23, so older versions always
        // report true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        
        return result;
    }

    private boolean hasTelephony()
    {
        // A device without a TelephonyManager is treated as having telephony; otherwise
        // PHONE_TYPE_NONE means no phone radio.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null)
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        
        return result;
    }
    
    private void showProgress()
    {
        // Without a menu item yet, the request is remembered in progressPending and carried out by
        // onCreateOptionsMenu.
        if(this.refreshItem != null)
        {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }
    }

    private void hideProgress()
    {
        if(this.refreshItem != null)
        {
            MenuItemCompat.setActionView(this.refreshItem, (View)null);
        }
        // Also drops a deferred request so a menu created later does not show a spinner that is no
        // longer wanted.
        this.progressPending = false;
    }
    
    private void refreshPlaybackState()
    {
        // Updates nothing unless the service plays this playlist, so another list's state never
        // shows here.
        if(this.audioService != null &&
           this.isPlayingThisPlaylist())
        {
            if(this.audioService.isActive())
            {
                // The title is taken from the service only when the view reference was cleared, by
                // onStop or playTrack; otherwise receiver updates keep it current.
                if(this.trackTitleView == null)
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                int position = this.audioService.getCurrentPosition();
                // A position of -1 shows "0:00"; otherwise TimeFormatter formats the position the
                // service reports.
                if(position != -1)
                    this.setTimeText(TimeFormatter.format(position));
                else
                    this.setTimeText("0:00");
                if(this.audioService.isPlaying())
                {
                    if(this.currentTimeView != null)
                    {
                        // Removing first keeps a single update chain; posting again without it
                        // would add a second one-second loop each time.
                        this.currentTimeView.removeCallbacks(this.progressUpdater);
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    private void loadPlaylist(long maxAge)
    {
        // maxAge in milliseconds goes to the manager with the file name; the manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent service = new Intent("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.action.LOAD", null, this, Radio86185_PlaylistManager.class);
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", FILENAME);
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(service);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the service is playing this playlist; play and pause
        // are never visible together.
        playing = playing &&
                  this.isPlayingThisPlaylist();
        if(this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        if(this.playButton != null)
        {
            if(playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if(this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(this.pauseButton != null)
        {
            if(playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }
    
    private void savePlaylist()
    {
        Intent service = new Intent("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.action.SAVE", null, this, Radio86185_PlaylistManager.class);
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", FILENAME);
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // goes out, since the intent carries only the file name.
        Radio86185_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(service);
    }

    private void expandPlaylist()
    {
        // The application context is used so the manager's work is tied to the app rather than
        // this activity. The expander gets no tracks here; the manager adds them from the resource
        // ids in the extras and saves afterwards because SAVE_AFTER_EXPANDING is true.
        Intent service = new Intent("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio86185_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio86185_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86185_track_files);
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86185_track_titles);
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86185_track_descriptions);
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86185_track_types);
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", FILENAME);
        service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(service);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
        // hides it.
        this.showProgress();
    }

    //
    // Hands the given playlist to the audio service, keeping the service's current track selected
    // when both playlists hold the same tracks.
    //
    private void syncWithServicePlaylist(Playlist list)
    {
        // When the service holds a different playlist object with different tracks, the method
        // returns and hands nothing over, so another list keeps playing undisturbed.
        if(this.audioService != null && list != null)
        {
            Playlist current = this.audioService.getPlaylist();
            if(current != null)
            {
                Playlist.checkState();
                if(!current.equals(this.playlist))
                {
                    if(!current.isSamePlaylist(list))
                        return;
                    // The service's current index is trusted only when the item there matches the
                    // service's current item; otherwise the track is searched for in the new list
                    // by item, then by uri. A new list whose fifth row has the playing uri ends
                    // with index 4 selected.
                    int index = current.getCurrentIndex();
                    if(index == -1 ||
                       !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            index = list.indexOf(audioItem);
                            if(index == -1)
                                index = list.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if(list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }
                // The playback state is copied from the service whenever it has a playlist, so the
                // rows show playing or paused correctly.
                list.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(list);
            this.audioService.playerType = 3;
        }
    }
    
    private void playTrack(int index)
    {
        AudioItem audioItem = null;
    
        // The playlist's current index is set first, so the service starts from the same row it is
        // told to play.
        if(this.playlist != null)
            this.playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if(adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        // A null adapter or a position with no item skips playback entirely.
        if(audioItem != null)
        {
            if(this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                // Autostart is turned off, then the PLAY intent gives the exact track index.
                this.audioService.setAutoStart(false);

                Intent service = new Intent(this.audioService.getActionPlay(), null,
                                            this, this.audioService.getClass());
                service.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
                this.startService(service);
                // Clearing the view reference makes refreshPlaybackState fetch the new track's
                // title.
                this.trackTitleView = null;
                // When the connection was lost, the same play intent is used to bind again, and
                // onServiceConnected refreshes the screen.
                if(!this.serviceBound)
                {
                    this.bindRequested = true;
                    this.bindService(service, this.playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    this.refreshPlaybackState();
                }
            }
        }
    }

    private void requestRingtonePermission(int stage,
                                            int position)
    {
        // Stage and position are stored first because the permission result arrives later, through
        // onRequestPermissionsResult or the rationale dialog.
        this.pendingRequestType = stage;
        this.pendingTrackIndex = position;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a dialog explains the storage request; OK
            // asks for the permission using the stored stage as the request code, and cancel or
            // back clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                                          new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio86185.this,
                                                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                      Radio86185.this.pendingRequestType);
                                    break;
                                    
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    Radio86185.this.pendingRequestType = -1;
                                    Radio86185.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                                          new DialogInterface.OnCancelListener()
                                          {
                                              @Override
                                              public void onCancel(DialogInterface dialog)
                                              {
                                                  Radio86185.this.pendingRequestType = -1;
                                                  Radio86185.this.pendingTrackIndex = -1;
                                              }
                                            });
            }
            else
            {
                // No rationale needed, so the permission is requested directly and the stage
                // doubles as the request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, stage);
            }
        }
        else
        {
            // Permission already granted, so the row is set now and the pending fields are
            // cleared; a stage other than the three sound types does nothing.
            switch(stage)
            {
                case MENU_RINGTONE:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION_SOUND:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void requestSettingsPermission(final int stage,
                                           final int position)
    {
        // The pending request is stored so onActivityResult can pick it up after the settings
        // screen closes.
        this.pendingRequestType = stage;
        this.pendingTrackIndex = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                                  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings page for this
                                // application only.
                                intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                                Radio86185.this.startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                break;
                                
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Radio86185.this.pendingRequestType = -1;
                                Radio86185.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                                  new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio86185.this.pendingRequestType = -1;
                        Radio86185.this.pendingTrackIndex = -1;
                    }
                });
    }

    @SuppressWarnings("deprecation")
    private void setAsRingtone(int index,
                               int type)
    {
        // The sound is copied through external storage, so nothing happens and a toast names the
        // sound type unless storage is mounted.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem audioItem = null;
            if(this.playlist != null)
            {
                // The index is checked so a stale position after a playlist change gives an error
                // toast instead of a wrong track.
                if(this.playlist.isValidIndex(index))
                    audioItem = this.playlist.getItem(index);

                if(audioItem != null)
                {
                    // Live streams cannot be used, and a ringtone additionally needs a phone
                    // radio; notification and alarm sounds work without telephony.
                    if(audioItem.source.isLive())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                                            this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!this.hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(service);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                                                this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, and each caller tells them apart by the which
        // argument; cancelListener covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void applyThemeColors(int modeText)
    {
        // -1 takes the accent from the toolbar theme's foreground color, and it stays unchanged
        // when the theme attribute is missing; any other value is used as the color itself.
        if(modeText == -1)
        {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.accentColor = modeText;
        }

        // toolbarColor starts as the accent and becomes a contrast color against it when the
        // toolbar theme exists.
        this.toolbarColor = this.accentColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            this.toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        // Icons are tinted with SRC_IN so only their shapes take the accent color; the text views
        // get it as their text color.
        ImageView playImageView = (ImageView)this.findViewById(R.id.play);
        if(playImageView != null)
        {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);
        if(pauseImageView != null)
        {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
        if(titleTextView != null)
            titleTextView.setTextColor(this.accentColor);
        TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeTextView != null)
            currentTimeTextView.setTextColor(this.accentColor);
        ImageView stopImageView = (ImageView)this.findViewById(R.id.stop);
        if(stopImageView != null)
        {
            stopImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void setTrackTitle(String title)
    {
        // statusText is set even when the view is missing, so the text is saved and shown again
        // after recreation.
        this.statusText = title;
        if(this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText)
    {
        // The time view is looked up on first use and kept until the next lookup.
        if(this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null)
        {
            this.currentTimeView.setText(timeText);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run reads the service position, shows it, and queues itself again one second
            // later only while the service still reports playing; a pause or stop ends the chain
            // until refreshPlaybackState starts it again.
            if(Radio86185.this.audioService != null)
            {
                // The repeat is posted on the seek bar when there is one and on the time view
                // otherwise, which is why onStop removes callbacks from both.
                if(Radio86185.this.seekBar != null)
                {
                    int position = Radio86185.this.audioService.getCurrentPosition();
                    if(position != -1)
                    {
                        Radio86185.this.seekBar.setProgress(position);
                        Radio86185.this.setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        Radio86185.this.seekBar.setProgress(position);
                        Radio86185.this.setTimeText("0:00");
                    }
                    if(Radio86185.this.audioService.isPlaying())
                    {
                        Radio86185.this.seekBar.postDelayed(this, 1000L);
                    }
                }
                else
                {
                    int position = Radio86185.this.audioService.getCurrentPosition();
                    if(position != -1)
                    {
                        Radio86185.this.setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        Radio86185.this.setTimeText("0:00");
                    }
                    if(Radio86185.this.audioService.isPlaying())
                    {
                        Radio86185.this.currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Final and built in the constructor because its runnable refers to the activity's own fields.
     */
    private final BlinkTimer blinkTimer;

    public Radio86185()
    {
        // Each tick shows or hides the time view by titleVisible and then flips the flag, so the
        // time blinks. It is started when the service is paused on this list, and stopped on
        // preparing, playing and stopped with the view forced back to visible.
        this.blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if(Radio86185.this.currentTimeView != null)
                {
                    if(Radio86185.this.titleVisible)
                        Radio86185.this.currentTimeView.setVisibility(View.VISIBLE);
                    else
                        Radio86185.this.currentTimeView.setVisibility(View.INVISIBLE);
                    Radio86185.this.titleVisible = !Radio86185.this.titleVisible;
                }
            }
        });
    }

    /**
     * Gives this playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode result = null;
        
        if(result == null)
        {
            if(this.playlist != null)
                result = this.playlist.shuffleMode;
            else if(this.audioService != null)
                result = this.audioService.getShuffleMode();
            else
                result = ShuffleMode.SEQUENTIAL;
        }
        
        return result;
    }

    private void setRepeatMode(RepeatMode repeatMode,
                               String announcement)
    {
        // Applied to the service and to this playlist, which may be the same object after a sync,
        // then stored under REPEAT_MODE; a null announcement, as the options menu passes, shows no
        // toast.
        AudioService service = this.audioService;
        if(service != null)
        {
            service.setRepeatMode(repeatMode);
        }
        Playlist theList = this.playlist;
        if(theList != null)
            theList.repeatMode = repeatMode;
        
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if(announcement != null &&
           announcement.length() > 0)
        {
            this.showToast(announcement);
        }
    }

    private void setShuffleMode(ShuffleMode playlistMode,
                                String announcement)
    {
        // Shuffle is set on this playlist and separately on the service's playlist, since the
        // service may hold a different instance.
        if(this.playlist != null)
            this.playlist.shuffleMode = playlistMode;

        AudioService service = this.audioService;
        Playlist theList = null;
        if(service != null)
        {
            theList = service.getPlaylist();
        }
        if(theList != null)
            theList.shuffleMode = playlistMode;
        
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE in the PREFS_NAME file.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if(announcement != null &&
           announcement.length() > 0)
        {
            this.showToast(announcement);
        }
    }

    private void showToast(String announcement)
    {
        if(announcement != null &&
           announcement.length() > 0)
        {
            // The Toast is created once with empty text, then only its text is replaced, so each
            // announcement cancels out the previous one on screen.
            if(this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(this.toast != null)
            {
                this.toast.setText(announcement);
                this.toast.show();
            }
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem;
        
        // Group is the action and item id is the row, matching onContextItemSelected. Invalid
        // positions add nothing, and the info entry needs a real item.
        if(this.playlist != null)
        {
            if(this.playlist.isValidIndex(position))
            {
                audioItem = this.playlist.getItem(position);
                if(audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                // The ringtone entry also needs telephony, the same rule setAsRingtone applies
                // later.
                if(this.ringtoneEnabled &&
                   this.hasTelephony())
                {
                    menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if(this.notificationSoundEnabled)
                {
                    menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if(this.alarmSoundEnabled)
                {
                    menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if(this.shareEnabled)
                {
                    menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files on disk and with what the service is playing, returning whether the list needs a
     * redraw. The activity field must be set before execute because doInBackground uses it without
     * a check.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Radio86185 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever a cache record changes; onPostExecute redraws only when it is true.
            boolean needsNotification = false;
            if(this.activity.playlist != null &&
               this.activity.audioCacheService != null)
            {
                boolean verifyCachedFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                boolean playing = false;
                if(this.activity.audioService != null)
                {
                    // playing means the service holds a playlist with the same tracks; otherwise
                    // AudioItem.empty() is used for the current-item comparison.
                    playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

                    currentItem = playing ? this.activity.audioService.getCurrentItem():
                                            AudioItem.empty();
                    String uri;
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each row so onStop's cancel ends it early.
                    for(int i = 0;
                        i < count &&
                        !this.isCancelled();
                        i += 1)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
    
                            if(this.activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
    
                                if(cacheItem.cached &&
                                   (!verifyCachedFiles ||
                                     this.activity.audioCacheService == null ||
                                     uri == null ||
                                     uri.length() <= 0 ||
                                     !new File(this.activity.audioCacheService.getFilePath(uri)).exists()))
                                {
                                    this.activity.audioCacheService.setCached(uri, false);
                                    needsNotification = true;
                                }
    
                                CacheState cacheStatus = cacheItem.state;
                                // Queued downloads resume only when auto-download is enabled and
                                // the item is cacheable and not live.
                                if(resumeQueuedDownloads &&
                                   cacheStatus == CacheState.QUEUED)
                                {
                                    if(audioItem.isCacheable())
                                    {
                                        if(!audioItem.source.isLive())
                                        {
                                            this.activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                }
                                else if((cacheStatus == CacheState.PLAYING ||
                                          cacheStatus == CacheState.STREAMING) &&
                                         (!playing ||
                                          !isCurrentItem))
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    needsNotification = true;
                                }
                            }
    
                            // The current row gets STREAMING or PLAYING from the service's live
                            // state, or PAUSED; other service states leave its record unchanged.
                            if(playing &&
                               isCurrentItem)
                            {
                                if(this.activity.audioService.isPlaying())
                                {
                                    if(this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        needsNotification = true;
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        needsNotification = true;
                                    }
                                }
                                else if(this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    needsNotification = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound there is no current track, so only the cached-file
                    // check runs.
                    int count = this.activity.playlist.size();
                    String uri;
                    for(int i = 0;
                        i < count &&
                        !this.isCancelled();
                        i += 1)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            uri = audioItem.uri;
    
                            if(this.activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
    
                                if(cacheItem.cached &&
                                   (!verifyCachedFiles ||
                                     this.activity.audioCacheService == null ||
                                     uri == null ||
                                     uri.length() <= 0 ||
                                     !new File(this.activity.audioCacheService.getFilePath(uri)).exists()))
                                {
                                    this.activity.audioCacheService.setCached(uri, false);
                                    needsNotification = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needsNotification);
        }

        @Override
        protected final void onPostExecute(Object needsNotification)
        {
            // A cancelled task changes nothing; otherwise the adapter redraws only when a record
            // changed.
            if(!this.isCancelled())
            {
                if(((Boolean)needsNotification).booleanValue())
                {
                    if(this.activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Receives tag results for a non-live track. A result is used only if pendingTrackItem still
     * refers to the same track; a stale or null result falls back to the title-and-description
     * dialog.
     */
    private class TrackInfoCallback
        implements TrackInfoTask.TrackInfoTaskListener
    {
        private final AudioItem audioItem;

        TrackInfoCallback(AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfoLoaded(AudioTags info)
        {
            final AudioTags theInfo = info;
            final AudioItem audioItem = Radio86185.this.pendingTrackItem;
            // Pending state is cleared before the UI work is posted, so a later cancel does not
            // touch a finished task.
            Radio86185.this.pendingTask = null;
            Radio86185.this.pendingTrackItem = null;
            if(audioItem != null &&
               audioItem.isSameAs(this.audioItem) &&
               info != null &&
               Radio86185.this.handler != null)
            {
                Radio86185.this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Radio86185.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // Tags without a title use the item's own title; artist, album and year
                        // may be null, which hides those sections.
                        Radio86185.this.trackInfoTitle = theInfo.getTitle() != null ? theInfo.getTitle() : audioItem.title;
                        Radio86185.this.trackInfoArtist = theInfo.getArtist();
                        Radio86185.this.trackInfoAlbum = theInfo.getAlbum();
                        Radio86185.this.trackInfoYear = theInfo.getYear();

                        Radio86185.this.trackInfoShoutcast = "";
                        Radio86185.this.trackInfoDescription = audioItem.description;
                        Radio86185.this.trackInfoScrollY = 0;
                        Radio86185.this.showingTrackInfo = true;
                        Radio86185.this.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
            else
            {
                Radio86185.this.showTrackInfo(this.audioItem, ShoutcastInfo.empty());
            }
        }

        @Override
        public void onTrackInfoError(String filePath)
        {
            // A failed tag read removes the spinner and shows a no_track_info toast instead of a
            // dialog.
            Radio86185.this.pendingTask = null;
            Radio86185.this.pendingTrackItem = null;
            if(Radio86185.this.handler != null)
            {
                Radio86185.this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Radio86185.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio86185.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Receives stream metadata for a live track. Every outcome opens the info dialog through
     * showTrackInfo; an error, a null result or a stale request shows empty metadata.
     */
    private class ShoutcastTrackInfoCallback
        implements ShoutcastInfoTask.ShoutcastInfoListener
    {
        private final AudioItem audioItem;

        ShoutcastTrackInfoCallback(AudioItem audioItem)
        {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfoLoaded(ShoutcastInfo info)
        {
            AudioItem pendingItem = Radio86185.this.pendingTrackItem;
            if(pendingItem != null &&
               pendingItem.isSameAs(this.audioItem) &&
               info != null)
            {
                Radio86185.this.showTrackInfo(this.audioItem, (ShoutcastInfo)info);
            }
            else
            {
                Radio86185.this.showTrackInfo(this.audioItem, ShoutcastInfo.empty());
            }
        }

        @Override
        public void onTrackInfoError(String url)
        {
            Radio86185.this.showTrackInfo(this.audioItem, ShoutcastInfo.empty());
        }
    }
    
//
// Connection to the AudioService.
//
private ServiceConnection playbackConnection = new ServiceConnection()
{
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder)
    {
        // The service instance is taken from the binder's serviceRef, and the screen is refreshed
        // before the playlist is reconciled.
        Radio86185.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
        Radio86185.this.serviceBound = true;
        Radio86185.this.refreshPlaybackState();
        if(Radio86185.this.audioService != null)
        {
            // A service already paused on this list starts the blink at once, matching what the
            // receiver does on a Paused broadcast.
            if(Radio86185.this.isPlayingThisPlaylist() &&
               Radio86185.this.audioService.getPlaybackState() == PlaybackState.Paused)
            {
                if(Radio86185.this.blinkTimer != null)
                    Radio86185.this.blinkTimer.start();
            }
            if(Radio86185.this.playlist != null &&
               Radio86185.this.audioService != null)
            {
                Playlist list = Radio86185.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this playlist with
                // autostart off so binding alone does not start playback.
                if(list == null ||
                    list.size() == 0)
                {
                    Radio86185.this.audioService.setPlaylist(Radio86185.this.playlist);
                    Radio86185.this.audioService.playerType = 3;
                    Radio86185.this.audioService.setAutoStart(false);
                }
                else
                {
                    // With the same tracks, the activity adopts the service's instance and the
                    // adapter shows it, so both share one current index and one state.
                    if(Radio86185.this.playlist.isSamePlaylist(list))
                    {
                        Radio86185.this.playlist = list;
                        Radio86185.this.audioService.playerType = 3;
                        Radio86185.this.audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)Radio86185.this.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.updatePlaylist(list);
                    }
                }
                // Autoplay runs here too, since the service may connect after refreshList already
                // ran.
                if(Radio86185.this.autoplayPending)
                {
                    Radio86185.this.playTrack(0);
                    Radio86185.this.autoplayPending = false;
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        // Only the flag is cleared; playTrack sees serviceBound false and binds again on the next
        // play.
        Radio86185.this.serviceBound = false;
    }
};

//
// Connection to the AudioCacheService.
//
private ServiceConnection cacheConnection = new ServiceConnection()
{
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder)
    {
        Radio86185.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
        Radio86185.this.cacheServiceBound = true;
        // The cache service is asked for this activity's cache file as soon as it connects.
        Radio86185.this.audioCacheService.requestCache("Radio86185_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        Radio86185.this.cacheServiceBound = false;
        // Cleared together with the flag when the cache service goes away.
        Radio86185.this.pendingProgressTask = null;
    }
};
    
public class AudioServiceReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
        // Every broadcast is ignored unless the service is playing this playlist, so another
        // list's events never change this screen.
        String action = intent.getAction();
        if(Radio86185.this.isPlayingThisPlaylist())
        {
            if("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
                intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
    
                // The state extra is parsed with PlaybackState.valueOf, so a missing or unknown
                // name throws here.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch(playbackState)
                {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the progress to 0.
                    case Preparing:
                        if(Radio86185.this.audioService != null)
                        {
                            Radio86185.this.setTrackTitle(Radio86185.this.audioService.getCurrentTitle());
                        }
                        Radio86185.this.updatePlayPauseButtons(true);
                        if(Radio86185.this.blinkTimer != null &&
                           Radio86185.this.currentTimeView != null)
                        {
                            Radio86185.this.blinkTimer.stop();
                            Radio86185.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(Radio86185.this.seekBar != null)
                            Radio86185.this.seekBar.setProgress(0);
                        Radio86185.this.setTimeText("0:00");
                        break;
        
                    case Stopped:
                        // The seek bar is looked up lazily here, then reset with the time; the
                        // title is blanked unless it already shows the no_track placeholder.
                        if(Radio86185.this.seekBar == null)
                        {
                            Radio86185.this.seekBar =
                                (SeekBar)Radio86185.this.findViewById(R.id.seekbar);
                        }
                        if(Radio86185.this.seekBar != null)
                            Radio86185.this.seekBar.setProgress(0);
                        Radio86185.this.setTimeText("0:00");
                        Radio86185.this.updatePlayPauseButtons(false);
                        if(Radio86185.this.blinkTimer != null &&
                           Radio86185.this.currentTimeView != null)
                        {
                            Radio86185.this.blinkTimer.stop();
                            Radio86185.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio86185.this.statusText != null &&
                           !Radio86185.this.statusText.equals(Radio86185.this.getString(R.string.no_track)))
                        {
                            Radio86185.this.setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        // refreshPlaybackState restarts the one-second update chain, and the blink
                        // stops with the time visible.
                        Radio86185.this.refreshPlaybackState();
                        Radio86185.this.updatePlayPauseButtons(true);
                        if(Radio86185.this.blinkTimer != null &&
                           Radio86185.this.currentTimeView != null)
                        {
                            Radio86185.this.blinkTimer.stop();
                            Radio86185.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                        
                    case Paused:
                        // A pause shows the play button and starts the blink.
                        Radio86185.this.updatePlayPauseButtons(false);
                        if(Radio86185.this.blinkTimer != null)
                            Radio86185.this.blinkTimer.start();
                        break;
                        
                    default:
                        break;
                }
                
                // Every state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = Radio86185.this.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action))
            {
                if(Radio86185.this.seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 and moves the seek bar when present, and the
                    // time text in either case.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    Radio86185.this.seekBar.setProgress(seekPosition);
                    Radio86185.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                    Radio86185.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, text already showing is
                // blanked instead of replaced, unless it is the placeholder.
                if(text == null ||
                   text.length() == 0)
                {
                    text = Radio86185.this.getString(R.string.no_track);
                }
                else if(Radio86185.this.audioService != null &&
                        Radio86185.this.audioService.getPlaybackState() == PlaybackState.Stopped &&
                        Radio86185.this.statusText != null &&
                        !Radio86185.this.statusText.equals(Radio86185.this.getString(R.string.no_track)))
                {
                    text = "";
                }
                
                Radio86185.this.setTrackTitle(text);
            }
            else if("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String text = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
                if(text != null)
                {
                    Radio86185.this.setTrackTitle(text);
                }
            }
        }
    }
}

public class AudioCacheServiceReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
    }
}

public class SetRingtoneReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
        String action = intent.getAction();
        if("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}

public class PlaylistManagerReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
        String action = intent.getAction();
        // A loaded playlist replaces the current one with repeat off and the current shuffle mode,
        // is synced with the service, shown, saved back through the manager, and given to the
        // service when the service had no playlist or the same tracks.
        if("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before the playlist is replaced, so the comparison is against the list
            // shown until now.
            boolean wasPlaying = Radio86185.this.audioService != null &&
                                 (Radio86185.this.audioService.getPlaylist() == null ||
                                  Radio86185.this.audioService.getPlaylist().isSamePlaylist(Radio86185.this.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = Radio86185.this.getPlaylistMode();
            Playlist list = Radio86185_PlaylistManager.getCurrentPlaylist();
            if(list != null)
            {
                Radio86185.this.playlist = list;
                Radio86185.this.playlist.repeatMode = repeatMode;
                Radio86185.this.playlist.shuffleMode = shuffleMode;

                // Sync first so the new list takes the service's current track and state before
                // the adapter shows it.
                Radio86185.this.syncWithServicePlaylist(Radio86185.this.playlist);
                Radio86185.this.refreshList();
                
                Radio86185.this.savePlaylist();
    
                if(wasPlaying)
                {
                    Radio86185.this.audioService.setPlaylist(Radio86185.this.playlist);
                    Radio86185.this.audioService.playerType = 3;
                }
                
                Radio86185.this.refreshPlaybackState();
                // A service paused on this list starts the blink, as onServiceConnected does.
                if(Radio86185.this.audioService != null)
                {
                    if(Radio86185.this.isPlayingThisPlaylist() &&
                       Radio86185.this.audioService.getPlaybackState() == PlaybackState.Paused)
                    {
                        if(Radio86185.this.blinkTimer != null)
                            Radio86185.this.blinkTimer.start();
                    }
                }
            }
        }
        else if("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no usable file, the playlist is rebuilt from the resource arrays, which shows
            // the spinner and saves when done.
            Radio86185.this.expandPlaylist();
        }
        else if("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same replacement as for a loaded playlist, without the extra save since the manager
            // already saves after expanding; the spinner is hidden even when no playlist arrived.
            boolean wasPlaying = Radio86185.this.audioService != null &&
                                 (Radio86185.this.audioService.getPlaylist() == null ||
                                  Radio86185.this.audioService.getPlaylist().isSamePlaylist(Radio86185.this.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = Radio86185.this.getPlaylistMode();
            Playlist list = Radio86185_PlaylistManager.getCurrentPlaylist();
            if(list != null)
            {
                Radio86185.this.playlist = list;
                Radio86185.this.playlist.repeatMode = repeatMode;
                Radio86185.this.playlist.shuffleMode = shuffleMode;

                Radio86185.this.syncWithServicePlaylist(Radio86185.this.playlist);
                Radio86185.this.refreshList();
    
                if(wasPlaying)
                {
                    Radio86185.this.audioService.setPlaylist(Radio86185.this.playlist);
                    Radio86185.this.audioService.playerType = 3;
                }
            }
            
            Radio86185.this.hideProgress();
        }
        else if("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if("com.mivorio.dev260045.app438101.Radio86185.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // The STATUS extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING hides
            // the spinner, and other statuses leave the screen as it is.
            String statusString = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
            if(statusString != null)
            {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch(status)
                {
                    case ERROR_EXPANDING:
                        Radio86185.this.hideProgress();
                        break;
                    
                    default:
                        break;
                }
            }
        }
    }
}

}
