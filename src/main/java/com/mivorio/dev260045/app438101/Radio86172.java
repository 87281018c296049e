/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with a second bound AudioCacheService for downloads and cache state. The playlist is either
 * built at once from resource arrays in onCreate or loaded and expanded by the
 * Radio86172_PlaylistManager service. The manager's answers arrive as broadcasts that replace the
 * playlist field, reconcile it with the service's playlist and refresh the list. Playback changes
 * come back as AudioService broadcasts that drive the play and pause buttons, the title, the
 * elapsed time, and a blinking time display while paused. onStart binds both services and
 * registers three receivers, and onStop undoes this, so the receivers only react while the screen
 * is started. Row context menus carry the row position as the item id and the action as the group
 * id; the track info action runs a background lookup whose listener posts the result to the main
 * thread, where it fills and shows a dialog.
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
 * Row taps arrive through TrackClickListener, row context menus through TrackMenuListener, and the
 * transport buttons through View.OnClickListener; all three work on the same playlist and service
 * fields.
 */
public class Radio86172 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
   /**
    * Shared by every instance of the screen because it is static; isParentReachable asks it with
    * the "material" key.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   /**
    * Can be replaced by a new object from the playlist manager, or by the service's own instance
    * when both describe the same playlist, so the list and the service then share one current
    * index and state.
    */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * -1 means not yet looked up; onCreate fills it from AppUtils.getAppId, and both share actions
    * pass it to AppUtils.getAppName for their fallback text.
    */
   int defaultArtId = -1;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Request code of a sound action waiting on a permission: 1 ringtone, 2 notification sound, 3
    * alarm; -1 means nothing is pending. Dialog answers, cancels and permission results reset it.
    */
   private int pendingRequestCode = -1;
   /**
    * Row position that goes with pendingRequestCode, -1 when nothing is pending; onActivityResult
    * resumes only when both pending values differ from -1.
    */
   private int pendingRequestArg = -1;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerPreference = PlayerType.STREAM;
   /**
    * One toast is kept and its text replaced, so quick repeated messages from the shuffle and
    * repeat toggles update a single toast instead of queuing several.
    */
   private Toast toast = null;
   /**
    * Tint for the transport buttons and the title and time text; applyToolbarColor replaces this
    * start value with the given color or the toolbar theme's foreground.
    */
   private int toolbarColor = 0xdfffffff;
   /**
    * Contrast color derived from toolbarColor by ThemeUtils when a toolbar theme attribute exists,
    * otherwise equal to toolbarColor.
    */
   private int themeColor = 0xdfffffff;

   /**
    * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
    * recreation and compared with the no_track string to decide whether a stop or an empty
    * now-playing text clears the title.
    */
   private String statusText;
   private AudioService audioService;
   /**
    * True from onServiceConnected until onStop; onServiceDisconnected also clears it but leaves
    * audioService set.
    */
   private boolean audioServiceBound = false;
   /**
    * Set before each bindService call so onStart does not bind a second time while the first
    * connection is still on its way; onStop clears it together with audioServiceBound.
    */
   private boolean audioServiceBinding = false;
   /**
    * The three sound flags start false; together with the share flags below they decide which
    * entries onCreateTrackMenu adds and whether onContextItemSelected acts on groups 1 to 4.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareTrackEnabled = true;
   /**
    * Decides whether the share item stays in the options menu and is shown as an action.
    */
   private boolean shareActionEnabled = false;
   /**
    * Next visibility the blink runnable applies: true shows the time view, false hides it; each
    * tick flips it.
    */
   private boolean progressBlinkOn = false;
   /**
    * Created on the thread that builds the activity, the main thread, so runnables posted from
    * task listeners run where views may be touched.
    */
   private final Handler handler = new Handler();
   /**
    * Whether the refresh options item is kept; set when the playlist is expandable and saved
    * across recreation.
    */
   private boolean refreshNeeded;
   /**
    * Set when the refresh spinner was asked for before the options menu existed;
    * onCreateOptionsMenu applies the spinner then.
    */
   private boolean refreshProgressPending;
   /**
    * When true, the first track starts once both the list and the service are ready, in
    * refreshList or onServiceConnected, and the flag is then cleared; onCreate resets it to false.
    */
   private boolean refreshPending;
   private int toolbarSwatchColor;
   /**
    * Null while the options menu is not built or the refresh item was removed; both spinner
    * methods only touch it when present.
    */
   private MenuItem refreshItem;
   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int rotation = -1;

   /**
    * Request code for the system write-settings screen, kept apart from the runtime permission
    * codes 1 to 3 so onActivityResult can tell them apart.
    */
   private static final int PERMISSION_REQUEST_CODE = 50;

   /**
    * Connection to AudioService; on connect it reconciles the service's playlist with the one
    * shown here.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The service object comes out of the binder's serviceRef; the null checks below guard
         // the case where that yields null.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         audioServiceBound = true;
         // Runs before the playlist handover, so it changes the UI only if the service already
         // holds this playlist.
         updateNowPlayingUi();
         // A service paused on this playlist makes the elapsed time blink, the same as a Paused
         // broadcast would.
         if (audioService != null) {
            if (isPlayingThisPlaylist()) {
               if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) blinkTimer.start();
               }
            }
         }

         if ((playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no tracks is given this playlist with auto start turned off.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }
            else {
               // When both describe the same playlist, the service's instance is adopted, so its
               // current index and state are what the list shows; the adapter is pointed at that
               // same object.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.updatePlaylist(servicePlaylist);
                  }
               }
            }
            // A pending autoplay starts the first track once the service has connected; clearing
            // the flag keeps refreshList from starting it a second time.
            if (refreshPending) {
               playTrack(0);
               refreshPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps the old reference until onDestroy.
         audioServiceBound = false;
      }
   };

   /**
    * Compares cache entries with the playlist and with what the service plays, correcting each
    * entry's cached flag and state, and asks for a list rebind when it changed anything. It reads
    * the owner's playlist and services from its background thread and stops early once cancelled.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Radio86172 owner;
      public CacheSyncTask(Radio86172 start) {
         owner = start;
      }

      @Override
      protected final Boolean doInBackground(Void... voids) {
         // Local result, not the owner's refreshNeeded field; it only tells onPostExecute whether
         // to rebind the rows.
         boolean refreshNeeded = false;

         if ((owner.playlist != null) && (owner.cacheService != null)) {
            boolean checkFiles = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (owner.audioService != null) {
               // current is true only when the service is on this playlist; the playing-state
               // fixes below also require it, so tracks are not marked as playing while another
               // playlist plays.
               boolean current = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
               AudioItem nowPlaying = current ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int numTracks = owner.playlist.size();
               // isCancelled is checked before each track so onStop's cancel(true) ends the loop
               // early.
               for (int n = 0; (n < numTracks) && !(isCancelled()); ++n) {
                  AudioItem track = owner.playlist.getItem(n);
                  if (track != null) {
                     String url = track.uri;
                     boolean isNowPlaying = track.isSameAs(nowPlaying);
                     if ((owner.cacheService.contains(url))) {
                        CacheItem item = owner.cacheService.getItem(url);
                        // The cached file is gone (or file checks are off), so the entry is no longer downloaded.
                        if (item.cached && !(checkFiles && owner.isCachedFileOnDisk(url))) {
                           // Example: with checkFiles true and the file for this URL on disk, the
                           // entry stays cached; with checkFiles false, any cached entry is
                           // cleared here.
                           owner.cacheService.setCached(url, false);
                           refreshNeeded = true;
                        }
                        CacheItem.CacheState cacheState = item.state;
                        // With auto download on, a queued cacheable track that is not a live
                        // stream starts downloading, with the same flags as the non-autoplay
                        // download of menu group 12.
                        if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                           if ((track.isCacheable()) && !(track.source.isLive())) {
                              owner.cacheService.download(track.uri, false, false);
                           }
                        } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!current) || (!isNowPlaying))) {
                           // The cache thinks this track is playing back, but the service says otherwise. Set it to stopped.
                           owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           refreshNeeded = true;
                        }
                     }
                     if (current && isNowPlaying) {
                        // Bring the cache state in line with the service's playback state.
                        if (owner.audioService.isPlaying()) {
                           if (owner.audioService.isStreaming()) {
                              owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              refreshNeeded = true;
                           } else {
                              owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              refreshNeeded = true;
                           }
                        } else if (owner.audioService.isPaused()) {
                           owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           refreshNeeded = true;
                        }
                     }
                  }
               }
            } else {
               // Without a playback service only the on-disk check runs; playing states are left
               // alone.
               int numTracks = owner.playlist.size();
               for (int n = 0; (n < numTracks) && !(isCancelled()); ++n) {
                  AudioItem track = owner.playlist.getItem(n);
                  if (track != null) {
                     String url = track.uri;

                     if ((owner.cacheService.contains(url)) && owner.cacheService.getItem(url).cached
                           && !(checkFiles && owner.isCachedFileOnDisk(url))) {
                        owner.cacheService.setCached(url, false);
                        refreshNeeded = true;
                     }
                  }
               }
            }
         }
         // Boxes the flag for AsyncTask's result type.
         return new Boolean(refreshNeeded);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean result) {
         // A task cancelled after its work finished leaves the list alone.
         if (!isCancelled()) {
            // A full rebind redraws each row, since the task does not record which rows changed.
            if ((result.booleanValue()) && (owner.recyclerView != null)) {
               RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * Connection to AudioCacheService; on connect it records the service and asks it for this
    * screen's cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // The cache file name carries this screen's name, so the cache data is kept per screen.
         cacheService.requestCache("Radio86172_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         // loader is dropped together with the connection.
         loader = null;
      }
   };

   private boolean cacheBound;
   private AudioCacheService cacheService;
   private CacheStore loader;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retaining;
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Paused-state blink: each tick toggles the time view between visible and invisible. The Paused
    * broadcast and the paused checks after binding or loading start it; Preparing, Stopped and
    * Playing stop it and set the view visible again so it does not stay hidden.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable() {
         @Override
         public final void run() {
            if (currentTimeView != null) {
               if (progressBlinkOn) {
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               else {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }
               // Example: ticks start with progressBlinkOn false, so the first tick hides the view
               // and sets true, the second shows it and sets false.
               progressBlinkOn = (!(progressBlinkOn)) ? true : false;
            }
         }
      }
   );

   /**
    * Polls the service's position once a second while it plays. It reposts itself on the seek bar
    * when one exists, otherwise on the time view, and stops reposting once the service is no
    * longer playing; updateNowPlayingUi starts it and onStop removes it from the time view.
    */
   private Runnable progressTicker = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int progress = audioService.getCurrentPosition();
               // -1 is the service's answer when it has no position; the text then shows 0:00.
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  setTimeText(TimeFormatter.format(progress));
               }
               else {
                  seekBar.setProgress(progress);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(this, 1000L);
               }
            }
            else {
               // Without a seek bar only the time text changes.
               int progress = audioService.getCurrentPosition();
               if (progress != -1) {
                  setTimeText(TimeFormatter.format(progress));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(this, 1000L);
               }
            }
         }
      }
   };

   /**
    * Applies playback broadcasts from AudioService to the controls. Every broadcast is ignored
    * unless the service is playing this screen's playlist, so playback of another playlist does
    * not change this screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingThisPlaylist()) {
            if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
               intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
               // A missing or unknown state string makes valueOf throw.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
               switch (state) {
                  // Preparing: show the new title, show pause, stop any blink and reset bar and
                  // time to zero.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getCurrentTitle());
                     }
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null) {
                        if (currentTimeView != null) {
                           blinkTimer.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setTimeText("0:00");
                     break;
                  case Stopped:
                     // The seek bar is looked up again because onStop clears the field.
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setTimeText("0:00");
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null) {
                        if (currentTimeView != null) {
                           blinkTimer.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     // On stop the title is cleared unless it already shows the no_track text,
                     // which is kept.
                     if (statusText != null) {
                        if (!(statusText.equals(getString(R.string.no_track)))) {
                           setTrackTitle("");
                        }
                     }
                     break;
                  case Playing:
                     // Playing: updateNowPlayingUi restarts the once-a-second ticker.
                     updateNowPlayingUi();
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null) {
                        if (currentTimeView != null) {
                           blinkTimer.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     break;
                  case Paused:
                     // Paused: shows the play button and starts the blink; the time text keeps the
                     // last position.
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null) {
                        blinkTimer.start();
                     }
                     break;
                  default:
                     break;
               }
               // After any state broadcast each row is rebound so row indicators follow the new
               // state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  // The position extra defaults to 0 when absent and moves both the bar and the
                  // time text.
                  int seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  String progressString = TimeFormatter.format(seekPosition);
                  setTimeText(progressString);
               }
               else {
                  int seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
                  String progressString = TimeFormatter.format(seekPosition);
                  setTimeText(progressString);
               }
            }
            else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
               // Example: a non-empty text while the service is stopped and the title is not the
               // no_track text becomes "", clearing the title; an empty or missing text shows the
               // no_track string.
               if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                  if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                     nowPlayingText = "";
                  }
               }
               else {
                  nowPlayingText = getString(R.string.no_track);
               }
               setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
               // Errors replace the title; an error broadcast without a message changes nothing.
               String errorMsg = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
               if (errorMsg != null) {
                  setTrackTitle(errorMsg);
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
    * Handles results from Radio86172_PlaylistManager. Loaded and expanded playlists are taken from
    * its static holder, given the current shuffle mode with repeat off, reconciled with the
    * service and shown; when no saved playlist could be loaded, an expand from the resource arrays
    * is started.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the field is replaced, so it compares the service with the playlist
            // shown so far; a service with no playlist also counts as playing this one.
            boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // The playlist arrives through the manager's static holder, not through the intent.
            Playlist loadPlaylist = Radio86172_PlaylistManager.getCurrentPlaylist();
            if (loadPlaylist != null) {
               playlist = loadPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Reconciled before refreshList so the list opens on the service's current track.
               syncWithServicePlaylist(playlist);

               refreshList();
               // Saved right after loading; the expanded path skips this because expandPlaylist
               // asks the manager to save after expanding.
               savePlaylist();

               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               // Brings the controls in line with the service now that playlist may be a different
               // object.
               updateNowPlayingUi();
               if (audioService != null) {
                  if (isPlayingThisPlaylist()) {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved copy to load, the playlist is expanded from the resource arrays, which
            // also shows the refresh spinner.
            expandPlaylist();
         }
         else if ("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadPlaylist = Radio86172_PlaylistManager.getCurrentPlaylist();
            if (loadPlaylist != null) {
               playlist = loadPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);

               refreshList();
               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The spinner is hidden even when no playlist came back.
            hideRefreshProgress();
         }
         else if ("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // Only ERROR_EXPANDING ends the spinner; other statuses are ignored, and an unknown
               // status string makes valueOf throw.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * URL whose ShoutcastInfo lookup last failed; while it matches, the same URL is not looked up
    * again and the dialog opens with empty info. It is written from the listener callback and
    * saved under "LastBad7Html" across recreation.
    */
   private volatile String lastBadHtml;
   /**
    * Listener for a live stream's info lookup; both outcomes end in showTrackInfoDialog, the error
    * case with empty info after recording the failed URL.
    */
   public class ShoutcastInfoTaskListener implements ShoutcastInfoTask.ShoutcastInfoListener {
      AudioItem item;
      public ShoutcastInfoTaskListener(AudioItem startItem) {
         item = startItem;
      }
      public void onTrackInfoLoaded(ShoutcastInfo info) {
         showTrackInfoDialog(item, info);
      }
      public void onTrackInfoError(String url) {
         lastBadHtml = url;
         showTrackInfoDialog(item, ShoutcastInfo.empty());
      }
   }
   /**
    * Listener for a file's tag lookup; each outcome first clears the pending task and item so a
    * recreation does not restart the lookup.
    */
   public class AudioInfoTaskListener implements TrackInfoTask.TrackInfoTaskListener {
      AudioItem item;
      public AudioInfoTaskListener(AudioItem startItem) {
         item = startItem;
      }
      public void onTrackInfoError(String filePath) {
         trackInfoItem = null;
         trackInfoTask = null;
         if (handler != null) {
            // A failed tag lookup posts Radio86172ToastTask to the main-thread handler.
            handler.post(new Radio86172ToastTask(Radio86172.this));
         }
      }
      public void onTrackInfoLoaded(AudioTags info) {
         trackInfoItem = null;
         trackInfoTask = null;
         final AudioItem currentItem = item;
         final AudioTags audioInfo = info;
         if (handler != null) {
            // Posted so the dialog work runs on the main thread whichever thread calls back.
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  if (audioInfo != null) {
                     // Falls back to the playlist's own title; the tags hold no description, so
                     // the playlist's is shown.
                     trackInfoTitle = (audioInfo.getTitle() != null && audioInfo.getTitle().length() > 0) ? audioInfo.getTitle() : currentItem.title;
                     trackInfoArtist = audioInfo.getArtist();
                     trackInfoAlbum = audioInfo.getAlbum();
                     trackInfoYear = audioInfo.getYear();
                     trackInfoDescription = currentItem.description;
                  }
                  else {
                     // Without tags only the playlist's title and description are shown; the empty
                     // strings make onPrepareDialog hide the other sections.
                     trackInfoTitle = currentItem.title;
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = currentItem.description;
                  }
                  // Reset so stream stats from an earlier lookup do not show for a file.
                  trackInfoShoutcast = "";
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                  differsFromLastHtml(currentItem.uri);
               }
            });
         }
      }
   }

   /**
    * Whether the track list needs the playlist manager to load or expand it instead of being built
    * in onCreate; computed by Playlist.isExpandable from the type and file arrays and saved across
    * recreation. It also gates the save in onStop and the reload in onRestart.
    */
   private boolean playlistIsExpandable;
   /**
    * Shuffle mode in priority order: the shown playlist's, else the service's, else SEQUENTIAL. A
    * playlist whose shuffleMode is null yields null.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode retval = null;
      if (retval == null) {
         if (playlist != null) {
            retval = playlist.shuffleMode;
         } else {
            if (audioService != null) {
               retval = audioService.getShuffleMode();
            } else {
               retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return retval;
   }

   /**
    * Sets the mode on the shown playlist and on the service's playlist, which may be the same
    * object, then stores its name under PLAYLIST_MODE; commit writes synchronously. A null or
    * empty msg shows no toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist = ((audioService == null) ? null : audioService.getPlaylist());
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      // Save our mode as a preference
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if ((msg != null) && (msg.length() > 0)) {
         showToast(msg);
      }
   }

   /**
    * Unlike shuffle, repeat goes through the service's setRepeatMode rather than its playlist; the
    * mode name is stored under REPEAT_MODE in the same preferences file.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      // Save our mode as a preference
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if ((msg != null) && (msg.length() > 0)) {
         showToast(msg);
      }
   }

   private void showToast(String msg) {
      if ((msg != null) && (msg.length() > 0)) {
         // The toast is made once with empty text and then reused.
         if (toast == null) {
            toast = Toast.makeText(Radio86172.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Both buttons share clickListener, which tells them apart by its which argument; back or an
    * outside touch goes to cancelListener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener)
                  .create().show();
   }

   /**
    * Sets a sound for a row once storage writing is allowed. The pending code and row are stored
    * first so a later permission answer can resume. When the permission is missing, either a
    * rationale dialog or the system request follows; when granted, requestCode picks the sound
    * type at once.
    */
   private void setRingtoneWithPermission(int requestCode, int position) {
      pendingRequestCode = requestCode;
      pendingRequestArg = position;
      // 0 is PackageManager.PERMISSION_GRANTED.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Uses the stored pendingRequestCode, so onRequestPermissionsResult
                           // receives 1, 2 or 3 and maps it back to a sound type.
                           ActivityCompat.requestPermissions(Radio86172.this,
                                 new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingRequestArg = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;
                  }
               }
            );
         } else {
            // Same request without the explanation dialog when the platform says no rationale is
            // needed.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Example: requestCode 2 with row 5 sets row 5 as the notification sound; any other code
         // only clears the pending values.
         switch (requestCode) {
            case 1:
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingRequestArg = -1;
      }
   }

   /**
    * Asks the user to allow writing system settings. OK opens the system settings screen for this
    * package, whose return reaches onActivityResult with PERMISSION_REQUEST_CODE; the stored code
    * and row let that method resume the sound change. Cancel clears them.
    */
   private void requestWriteSettingsPermission(int requestCode, int arg1) {
      pendingRequestCode = requestCode;
      pendingRequestArg = arg1;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // Points the settings screen at this app's package.
                     intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
                     startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingRequestArg = -1;
            }
         }
      );
   }

   /**
    * True only when the service is known, a playlist is shown, and isSamePlaylist matches the
    * service's playlist; most playback UI changes depend on it.
    */
   private boolean isPlayingThisPlaylist() {
      return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * The checks before getFilePath keep null or empty URLs from reaching the cache service; the
    * result is false whenever the cache service is not known.
    */
   private boolean isCachedFileOnDisk(String url) {
      return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
   }

   /**
    * Hands a freshly loaded playlist to the service while keeping the service's current track.
    * Callers assign the playlist field first, so playlist and loadedPlaylist refer to the same
    * object. A service playlist that is a different playlist returns early without handover; for
    * the same playlist the current index is carried over, located by item and then by URL, and the
    * playback state is copied.
    */
   private void syncWithServicePlaylist(Playlist loadedPlaylist) {
      if ((audioService != null) && (loadedPlaylist != null)) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            // Must run before equals() is used.
            Playlist.checkState();
            if (!servicePlaylist.equals(playlist)) {
               if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                  return;
               }
               // Example: the service's index is 4 but its item at 4 is not the current item; the
               // loaded list is searched, and a match at 2 makes 2 current, while no match gives
               // -1.
               int position = servicePlaylist.getCurrentIndex();
               if ((position == -1) || (!(AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())))) {
                  // Find the service's current track in the loaded playlist, by item and then by URL.
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     position = loadedPlaylist.indexOf(item);
                     if (position == -1) {
                        position = loadedPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     position = -1;
                  }
               }
               // isValidIndex rejects -1, so a failed search keeps the loaded playlist's own
               // index.
               if (loadedPlaylist.isValidIndex(position)) {
                  loadedPlaylist.setCurrentIndex(position);
               }
            }
            // Copied whether or not the index moved, so the list shows the service's state.
            loadedPlaylist.state = audioService.getPlaybackState();
         }
         // Reached also when the service had no playlist; 3 is the playerType this screen sets
         // everywhere, matching the PLAYER_TYPE extra it sends.
         audioService.setPlaylist(loadedPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * The time view is found lazily because the field can be unset when this is called.
    */
   private void setTimeText(String value) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(value);
      }
   }

   /**
    * statusText is set even when the title view cannot be found, so the text can still be saved
    * and restored.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Inflated in onCreateDialog and read in onPrepareDialog and onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog; saved while it shows and applied after layout in
    * onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Dialog contents are kept in fields so they survive recreation through the instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Row item whose info lookup is pending; onCreate reads it back from the saved parcelable to
    * mark a lookup that was under way.
    */
   AudioItem trackInfoItem;

   /**
    * True while the info dialog is open; its OK button and cancel clear it.
    */
   boolean showingTrackInfo;
   /**
    * Running info lookup; cancelled by the progress dialog's cancel and by onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * True for any non-null URL other than the last failed one; null yields false.
    */
   private boolean differsFromLastHtml(String html) {
      return (html != null) && (!(html.equals(lastBadHtml)));
   }
   /**
    * Fills the dialog fields from a stream's info and shows the dialog on the main thread. With
    * real info the title gains the song title after a blank line and a stats block is built;
    * otherwise only the row's title and description are used.
    */
   private void showTrackInfoDialog(AudioItem item, ShoutcastInfo info) {
      trackInfoTask = null;
      trackInfoItem = null;
      final AudioItem currentItem = item;
      final ShoutcastInfo shoutcastInfo = info;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               // Compared by reference with the value from ShoutcastInfo.empty().
               if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                  String lineSeparator = System.getProperty("line.separator");
                  if (shoutcastInfo.getSongTitle().length() > 0) {
                     // Example: row title "Radio" and song title "Song" become "Radio", an empty
                     // line, then "Song".
                     trackInfoTitle = currentItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                  } else {
                     trackInfoTitle = currentItem.title;
                  }
                  // Five lines: online or offline by a nonzero streamStatus, then current and
                  // unique listeners, peak, maximum and bitrate, each from a format string
                  // resource.
                  trackInfoShoutcast =
                        ((shoutcastInfo.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                        getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator +
                        getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
               }
               else {
                  trackInfoTitle = currentItem.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = currentItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               differsFromLastHtml(currentItem.uri);
            }
         });
      }
   }

   /**
    * Dialog ids for showDialog and removeDialog; showing DIALOG_GETTING_TRACK_INFO starts the
    * lookup in onPrepareDialog.
    */
   final static private int DIALOG_TRACK_INFO = 2;
   final static private int DIALOG_GETTING_TRACK_INFO = 3;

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
      // Parent screens come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Asks the manager to rebuild the playlist from resource arrays. A shell playlist with id,
    * modes and class name is placed in the manager's static holder first; the EXPAND intent then
    * passes the array resource ids, the file name and a save-after flag. The spinner shows until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86172_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Radio86172/radio_playlist_438101_260045_86172";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.className = getClass().getName();
      // The manager reads this shell from its static holder, so it is set before startService.
      Radio86172_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86172_track_files);
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86172_track_titles);
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86172_track_descriptions);
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86172_track_types);
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86172_playlist.json");
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      showRefreshProgress();
   }

   /**
    * Puts the playlist into the list: the adapter is made once and afterwards only given the new
    * playlist. The first visible row saved by savePosition is restored. A pending refresh starts
    * the first track when the service is stopped, or paused on another playlist.
    */
   private void refreshList() {
      if (recyclerView != null) {
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter == null) {
            adapter = new AudioListAdapter(Radio86172.this, Radio86172.this, Radio86172.this, playlist, R.layout.audio_list_row_radio86172);
            recyclerView.setAdapter(adapter);
         }
         else {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null) {
               listAdapter.updatePlaylist(playlist);
            }
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(scrollPosition);
            }
         }

         if ((refreshPending) && (playlist != null) && (audioService != null)) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: service paused on this same playlist gives no autoplay, yet the flag is
            // still cleared; a stopped service starts track 0.
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
               playTrack(0);
            }
            refreshPending = false;
         }
      }
   }

   /**
    * As with expand, the playlist goes through the manager's static holder, and the intent names
    * the JSON file.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.action.SAVE", null, this, Radio86172_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86172_playlist.json");
      Radio86172_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Before API 23 there is no runtime check, so the answer is true.
    */
   private boolean canWriteSettings() {
      boolean retval = true;
      if (Build.VERSION.SDK_INT >= 23) {
         retval = Settings.System.canWrite(this);
      }
      return retval;
   }

   /**
    * Stores the first fully visible row, 0 when none is, plus the playlist state and current
    * index, in this activity's preferences.
    */
   private void savePosition() {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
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
    * Shows pause while playing and play otherwise; playing counts only when the service is on this
    * playlist. When both buttons exist, exactly one is visible.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      isPlaying = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         (playButton).setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         (pauseButton).setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Counts as a phone when no TelephonyManager is returned; a PHONE_TYPE_NONE answer means no
    * telephony.
    */
   private boolean hasTelephony() {
      boolean retval = true;
      TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telManager != null) {
         retval = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }
      return retval;
   }

   /**
    * Syncs title, time, ticker and buttons with the service, and does so only when it plays this
    * playlist. The title is filled only when the view field is null, which playTrack and onStop
    * arrange.
    */
   private void updateNowPlayingUi() {
      if (audioService != null) {
         if (isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getCurrentTitle());
               }
               int progress = audioService.getCurrentPosition();
               if (progress != -1) {
                  setTimeText(TimeFormatter.format(progress));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  if (currentTimeView != null) {
                     // Removing first keeps a single ticker scheduled when this runs repeatedly.
                     currentTimeView.removeCallbacks(progressTicker);
                     currentTimeView.postDelayed(progressTicker, 1000L);
                  }
               }
            }
            else {
               setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Asks the manager to load the saved JSON playlist; maxAge is passed in milliseconds, 86400000
    * being 24 hours.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.action.LOAD", null, this, Radio86172_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86172_playlist.json");
      intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Name of a sound type for messages; any other type throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      String retval = "";
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            retval = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            retval = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            retval = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return retval;
   }

   /**
    * Starts SetRingtoneService for a row after several checks, each with its own toast on failure:
    * external storage mounted, a playlist present, a valid row with an item, not a live stream,
    * and for a ringtone a device with telephony. Notification and alarm sounds skip the telephony
    * check.
    */
   private void setRingtone(int position, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               if (item.source.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else {
                  boolean ok = true;
                  if (!hasTelephony()) {
                     if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        ok = false;
                     }
                  }
                  if (ok) {
                     Intent intent = new Intent(Radio86172.this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Share text for an item, wrapped in the listening_to string. Example: title "Morning", artist
    * "Band", no album, year "2001", and hasUri true with URI "u" give "Morning (Band, 2001) u".
    * Without a title only the URI is used; a null item gives an empty argument.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText = "";

      if (item != null) {
         if ((item.title != null) && (item.title.length() > 0)) {
            nowPlayingText = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // Parentheses appear only when at least one of artist, album or year has text; commas
            // separate the parts present.
            if (hasArtist || hasAlbum || hasYear) {
               nowPlayingText += " (";
               if (hasArtist) {
                  nowPlayingText += artist;
                  if (hasAlbum) {
                     nowPlayingText += ", " + album;
                  }
                  if (hasYear) {
                     nowPlayingText += ", " + year;
                  }
               }
               else if (hasAlbum) {
                  nowPlayingText += album;
                  if (hasYear) {
                     nowPlayingText += ", " + year;
                  }
               }
               else if (hasYear) {
                  nowPlayingText += year;
               }
               nowPlayingText += ")";
            }
            if (item.hasUri()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.uri;
            }
         }
         else {
            // Fall back to the track URL
            if ((item.uri != null) && (item.uri.length() > 0)) {
               nowPlayingText = item.uri;
            }
         }
      }
      String retval = getString(R.string.listening_to, nowPlayingText);
      return retval;
   }

   /**
    * Tints the controls. newColor 0xffffffff means derive from the toolbar theme's foreground;
    * otherwise the given color is used. themeColor then gets a contrast color when the theme
    * attribute exists. Views are looked up each time and skipped when missing.
    */
   private void applyToolbarColor(int newColor) {
      if (newColor == 0xffffffff) {
         int toolbarPopupTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (toolbarPopupTheme != 0) {
            toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarPopupTheme));
         }
      } else {
         toolbarColor = newColor;
      }
      themeColor = toolbarColor;
      int toolbarPopupTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarPopupTheme != 0) {
         themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarPopupTheme), toolbarColor);
      }
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null) {
         // SRC_IN keeps the icon's shape and replaces its color.
         play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(toolbarColor);
      }
      TextView currentView = (TextView)findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(toolbarColor);
      }
      ImageView stop = (ImageView)findViewById(R.id.stop);
      if (stop != null) {
         stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public final void onTrackClick(int position) {
      // Negative positions are ignored; playTrack does the rest.
      if (position >= 0) {
         playTrack(position);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         switch (view.getId()) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; the service answers with state broadcasts.
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;

                  Intent startIntent = new Intent(audioService.getActionPlay(), null, Radio86172.this, audioService.getClass());
                  int trackNumber = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                  startIntent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", trackNumber);
                  startIntent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
                  startService(startIntent);
               }
               break;
            case R.id.pause:
               if (audioService != null) {
                  Intent pauseIntent = new Intent(audioService.getActionPause(), null, Radio86172.this, audioService.getClass());
                  startService(pauseIntent);
               }
               break;
            case R.id.stop:
               if (audioService != null) {
                  Intent stopIntent = new Intent(audioService.getActionStop(), null, Radio86172.this, audioService.getClass());
                  startService(stopIntent);
               }
               break;
            case R.id.prev:
               // When the service is on this playlist, previous and next are sent to it; otherwise
               // only the local cursor moves and the rows are rebound to show it.
               if (isPlayingThisPlaylist()) {
                  Intent prevIntent = new Intent(audioService.getActionRewind(), null, Radio86172.this, audioService.getClass());
                  startService(prevIntent);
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
               break;
            case R.id.next:
               if (isPlayingThisPlaylist()) {
                  Intent nextIntent = new Intent(audioService.getActionSkip(), null, Radio86172.this, audioService.getClass());
                  startService(nextIntent);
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
               break;
            case R.id.indicator_shuffle:
               // Toggles between SEQUENTIAL and SHUFFLE and names the new mode in a toast.
               Playlist.ShuffleMode mode = getPlaylistMode();
               if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               } else {
                  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat:
               // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode counts
               // as OFF.
               Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch (repeatMode) {
                  case OFF:
                     repeatMode = Playlist.RepeatMode.ONE_TRACK;
                     setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                     setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     repeatMode = Playlist.RepeatMode.OFF;
                     setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;
         }
      }
   }

   @Override
   protected boolean isParentReachable() {
      // Base class hook answered by the shared checker.
      return parentChecker.check(this, "material");
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Return from the write-settings screen: if writing is now allowed and a request is pending,
      // the sound change resumes and may still ask for storage permission; otherwise the pending
      // values are cleared.
      if (requestCode == PERMISSION_REQUEST_CODE) {
         if (canWriteSettings()) {
            if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
               setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
            }
         } else {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Row menu actions. The item id is the row position and the group id the action, as set by
    * onCreateTrackMenu. Unknown groups go to the base class; handled groups return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean retval;
      int menuPosition = item.getItemId();
      if (menuPosition != -1) {
         switch (item.getGroupId()) {
            case 1:
               // Sound groups 1 to 3 act only when their flag is on; without write-settings rights
               // the settings dialog comes first.
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(1, menuPosition);
                  }
                  else {
                     requestWriteSettingsPermission(1, menuPosition);
                  }
               }
               break;
            case 2:
               if (notificationSoundEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(2, menuPosition);
                  }
                  else {
                     requestWriteSettingsPermission(2, menuPosition);
                  }
               }
               break;
            case 3:
               if (alarmSoundEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(3, menuPosition);
                  }
                  else {
                     requestWriteSettingsPermission(3, menuPosition);
                  }
               }
               break;
            case 4:
               if (shareTrackEnabled) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem item2 = playlist.getItem(menuPosition);
                     if (item2 != null) {
                        String nowPlayingText = buildNowPlayingText(item2);
                        // Falls back to a listening_to text with the app name when the item text
                        // is empty.
                        if (nowPlayingText.length() == 0) {
                           nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;
            case 6:
               if (playlist != null) {
                  AudioItem item2 = playlist.getItem(menuPosition);
                  if (item2 != null) {
                     item2.source.isLive();
                     // Only the item is stored here; onPrepareDialog for the progress dialog
                     // starts the lookup.
                     trackInfoItem = item2;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            case 11:
               // Group 11 downloads with autoplay, group 12 without; live streams and
               // non-cacheable items are skipped. When the cache service is not known, the same
               // request goes as an intent to AudioCacheService.
               if (playlist != null) {
                  AudioItem item2 = playlist.getItem(menuPosition);
                  if ((item2 != null) && (item2.isCacheable()) && (!(item2.source.isLive()))) {
                     if (cacheService != null) {
                        cacheService.download(item2.uri, false, true);
                     }
                     else {
                        Intent saveIntent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        saveIntent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", item2.uri);
                        saveIntent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
                        startService(saveIntent);
                     }
                  }
               }
               break;
            case 12:
               if (playlist != null) {
                  AudioItem item2 = playlist.getItem(menuPosition);
                  if ((item2 != null) && (item2.isCacheable()) && (!(item2.source.isLive()))) {
                     if (cacheService != null) {
                        cacheService.download(item2.uri, false, false);
                     }
                     else {
                        Intent saveIntent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        saveIntent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", item2.uri);
                        saveIntent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
                        startService(saveIntent);
                     }
                  }
               }
               break;
            case 13:
               // Cancelling needs the cache service; without it nothing happens.
               if ((playlist != null) && (cacheService != null)) {
                  AudioItem item2 = playlist.getItem(menuPosition);
                  if (item2 != null) {
                     cacheService.cancelDownload(item2.uri);
                  }
               }
               break;
            case 14:
               // Groups 14 and 15 both play the row.
               playTrack(menuPosition);
               break;
            case 15:
               playTrack(menuPosition);
               break;
            case 16:
               // Pause and stop act only when the row is the service's current track on this
               // playlist; auto start is turned off before the command is sent.
               if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuPosition)))) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  Intent pauseIntent = new Intent(audioService.getActionPause(), null, Radio86172.this, audioService.getClass());
                  startService(pauseIntent);
               }
               break;
            case 17:
               if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuPosition)))) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  Intent stopIntent = new Intent(audioService.getActionStop(), null, Radio86172.this, audioService.getClass());
                  startService(stopIntent);
               }
               break;
            case 18:
               if ((audioService != null) && (playlist != null)) {
                  boolean refresh = false;
                  // Resets a row's progress. For the playing row the player is released first; for
                  // other rows only the cache progress is zeroed, which needs the cache service.
                  boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuPosition));
                  if (isCurrent) {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     audioService.release();
                     if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(menuPosition), 0);
                     }
                     refresh = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setProgress(playlist.uriAt(menuPosition), 0);
                     refresh = true;
                  }
                  if (refresh) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(menuPosition);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        // Deletes the cached file directly when the cache service is known,
                        // otherwise sends a DELETE intent to AudioCacheService.
                        cacheService.deleteCached(audioItem.uri);
                     }
                     else {
                        Intent cacheIntent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         retval = true;
      }
      else {
         retval = super.onContextItemSelected(item);
      }
      return retval;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Builds the controls and list, restores saved state, and gets the playlist by one of three
      // paths: wait for a load already running, ask the manager to load, or build it at once from
      // resource arrays.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Radio86172_activity_title);

      ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.radio_controls);
         // -1 is View.NO_ID, so the inflated controls keep their own id; the stub is hidden when
         // nothing was inflated.
         musicControls.setInflatedId(-1);
         View inflated = musicControls.inflate();
         if (inflated == null) {
            musicControls.setVisibility(View.GONE);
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

      // The layout has to contain the recycler view; later code uses it without null checks.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (defaultArtId == -1) {
         defaultArtId = AppUtils.getAppId(this);
      }

      boolean dialogGettingTrackInfo = false;
      // Restores the dialog contents, title, spinner and refresh flags written by
      // onSaveInstanceState; a saved pending item marks a lookup that was under way.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         dialogGettingTrackInfo = (trackInfoItem != null);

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
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      refreshPending = false;
      // A load or expand started earlier is still running, so none is started; the spinner is
      // shown only for an expand. A start without saved state recomputes whether the list is
      // expandable.
      if (Radio86172_PlaylistManager.isLoading(this)) {
         if (savedInstanceState == null) {
            refreshNeeded = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86172_track_types, R.array.Radio86172_track_files);
         }
         if (Radio86172_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      } else {
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86172_track_types, R.array.Radio86172_track_files);
         if (playlistIsExpandable) {
            refreshNeeded = true;
            // Example: opening with no dialog showing passes 86400000, 24 hours; when either info
            // dialog is being restored it passes 0.
            loadPlaylist(((!(showingTrackInfo) && (!(dialogGettingTrackInfo))) ? 86400000L : 0L));
         } else {
            // Not expandable: the playlist is built synchronously from the arrays and shown at
            // once, without the manager.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Radio86172/radio_playlist_438101_260045_86172";
            Playlist.PlaylistExpander filledExpander = expander.addTracks(Radio86172.this, R.array.Radio86172_track_files, R.array.Radio86172_track_titles, R.array.Radio86172_track_descriptions, R.array.Radio86172_track_types);
            filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            filledExpander.shuffleMode = getPlaylistMode();
            filledExpander.repeatMode = Playlist.RepeatMode.OFF;
            filledExpander.className = getClass().getName();
            playlist = filledExpander.build();

            refreshList();
         }
      }
      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.setupAds(this, contentAdLayout);
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // The white sentinel makes applyToolbarColor use the toolbar theme's foreground.
      applyToolbarColor(0xffffffff);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // DIALOG_TRACK_INFO wraps a freshly inflated view whose fields onPrepareDialog fills;
      // DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the
      // lookup.
      Dialog dialog = null;

      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(Radio86172.this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                           showingTrackInfo = false;
                        }
                     }
                  )
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                           }
                     }
                     ).create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancel cleans up only when a task was started; removeDialog drops the dialog
                  // so the next show builds it again.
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
   public boolean onCreateOptionsMenu(Menu menu) {
      // Removes share unless shareActionEnabled and refresh unless refreshNeeded; a spinner
      // requested before the menu existed is applied now.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (refreshNeeded) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (refreshProgressPending) {
            showRefreshProgress();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   private void showRefreshProgress() {
      // Without a refresh item the request is remembered and applied in onCreateOptionsMenu.
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
         refreshProgressPending = false;
      } else {
         refreshProgressPending = true;
      }
   }

   private void hideRefreshProgress() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, (View) null);
      }
      refreshProgressPending = false;
   }

   @Override
   protected void onDestroy() {
      // Stops any lookup so its listener does not post dialogs for a destroyed screen, then drops
      // the service reference.
      super.onDestroy();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Shuffle items report unhandled, so the base class also receives them.
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getActionStop(), null, Radio86172.this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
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
         case R.id.goto_current_track:
            // Shows the no_current_track message and nothing else.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.share:
            // Share text comes from the service's current title and URI when the service is
            // active, else from the playlist's current item; if still empty, a listening_to text
            // with the app name is used.
            String sampleText = "";
            if ((audioService != null) && (audioService.isActive())) {
               String trackTitle = audioService.getCurrentTitle();
               if ((trackTitle != null) && (trackTitle.length() > 0) && (!(trackTitle.equals(getString(R.string.no_track))))) {
                  sampleText = getString(R.string.listening_to, trackTitle);
               }
               AudioItem trackItem = audioService.getCurrentItem();
               if (trackItem != null) {
                  if (trackItem.hasUri()) {
                     if (sampleText.length() > 0) {
                        sampleText += " ";
                     }
                     sampleText += trackItem.uri;
                  }
               }
            } else {
               if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                  sampleText = buildNowPlayingText(playlist.getCurrentItem());
               }
            }
            if (sampleText.length() == 0) {
               sampleText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sampleText);
            startActivity(shareIntent);
            handled = true;
            break;
         case R.id.refresh:
            // Saves the scroll position before expanding so refreshList can restore it.
            savePosition();
            expandPlaylist();
            handled = true;
            break;
         default:
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   private void playTrack(int index) {
      // Makes index current; then, if the adapter has an item there and the service is known,
      // hands over the playlist and sends play with that index. It binds when not yet bound,
      // otherwise updates the UI at once; trackTitleView is cleared so updateNowPlayingUi sets the
      // new title.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem selected = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
      if ((selected != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);
         Intent playIntent = new Intent(audioService.getActionPlay(), null, Radio86172.this, audioService.getClass());
         playIntent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
         startService(playIntent);
         trackTitleView = null;
         if (!audioServiceBound) {
            audioServiceBinding = true;
            // The play intent doubles as the bind intent.
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateNowPlayingUi();
         }
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving here keeps the list position even if the screen is destroyed afterwards.
      savePosition();
      retaining = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Fills the info dialog: each section's heading, line and text show only when its text is
      // non-empty and are hidden otherwise. For the progress dialog it starts the lookup that fits
      // the item.
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                     titleView.setText(trackInfoTitle);
                  } else {
                     // An empty title falls back to track_has_no_title.
                     String notitle = getString(R.string.track_has_no_title);
                     titleView.setText(notitle);
                  }
               }
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (artistView != null) {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (artistView != null) {
                     artistView.setVisibility(View.GONE);
                  }
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumView != null) {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumView != null) {
                     albumView.setVisibility(View.GONE);
                  }
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearView != null) {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearView != null) {
                     yearView.setVisibility(View.GONE);
                  }
               }
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastView != null) {
                     shoutcastView.setText(trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastView != null) {
                     shoutcastView.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionView != null) {
                     descriptionView.setText(trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll runs after the restored text is laid out.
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
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionView != null) {
                     descriptionView.setVisibility(View.GONE);
                  }
               }
            }
         }
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         final AudioItem currentTrackInfoItem = trackInfoItem;
         if (currentTrackInfoItem != null) {
            // Live streams use ShoutcastInfoTask unless their URL failed last time, in which case
            // the dialog opens with empty info.
            if (currentTrackInfoItem.source.isLive()) {
               if (differsFromLastHtml(currentTrackInfoItem.uri)) {
                  trackInfoItem = currentTrackInfoItem;
                  ShoutcastInfoTaskListener taskListener = new ShoutcastInfoTaskListener(currentTrackInfoItem);
                  ShoutcastInfoTask task = new ShoutcastInfoTask(taskListener);
                  trackInfoTask = task;
                  task.execute(currentTrackInfoItem.uri);
               } else {
                  showTrackInfoDialog(currentTrackInfoItem, ShoutcastInfo.empty());
               }
            } else {
               trackInfoItem = currentTrackInfoItem;
               AudioInfoTaskListener taskListener = new AudioInfoTaskListener(currentTrackInfoItem);
               // Assets open from the playlist folder. Example: folder "radio" and URI "a.mp3"
               // give "radio/a.mp3"; a null or empty folder gives "a.mp3".
               if (currentTrackInfoItem.isAsset()) {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(taskListener);
                  trackInfoTask = task;
                  try {
                     String currentTitle = currentTrackInfoItem.uri;
                     String currentFolder = playlist != null ? playlist.folder : null;
                     String fullPath = (currentFolder != null && !"".equals(currentFolder)) ? (currentFolder + "/" + currentTitle) : currentTitle;
                     task.execute(getAssets().openFd(fullPath));
                  } catch (IOException ex) {
                     ex.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        // The asset cannot be opened, so the error is posted, and the user is told
                        // that no track info could be had.
                        handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              new AudioInfoTaskListener(currentTrackInfoItem).onTrackInfoError(currentTrackInfoItem.uri);
                           }
                        });
                     }
                  }
               } else {
                  // Other items are looked up by URI with RemoteTrackInfoTask.
                  RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskListener);
                  trackInfoTask = task;
                  task.execute(currentTrackInfoItem.uri);
               }
            }
         } else {
            // With no pending item the progress dialog is removed instead of starting a lookup.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Runtime permission answers: codes 1 to 3 set the matching sound for the stored row when
      // the first result is 0, granted. The pending values are cleared in every case, granted or
      // not.
      switch (requestCode) {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
               setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
               setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
               setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only a manager-backed playlist reloads: after an expand it expands again, after a save it
      // loads with a 24-hour max age.
      if (playlistIsExpandable) {
         AdManager.onActivityRestart();
         PlaylistStatus status = Radio86172_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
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

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration-change recreation; onPause clears it.
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Saves the info dialog and title state under the keys onCreate reads. The scroll offset is
      // measured only while the dialog shows; otherwise onCreate reads the default 0.
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      playerPreference = PodcastPreferences.getDefaultPlayMode(this);

      // Binds once; the START intent carries PLAYER_TYPE 3, and the binding flag prevents a second
      // bind before the connection arrives.
      if ((!(audioServiceBound)) && (!(audioServiceBinding))) {
         audioServiceBinding = true;
         Intent startIntent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, Radio86172.this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
         bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache connection was never bound, so the cache file was never asked for and the
      // cache menu actions that need the service (cancel) could not run.
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Receivers are registered only when the field is null; onStop unregisters and clears them,
      // so each start registers a fresh one.
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         AudioServiceReceiver receiver = new AudioServiceReceiver();
         if (receiver != null) {
            audioServiceReceiver = receiver;
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter ringIntentFilter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
         ringIntentFilter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
         ringIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         SetRingtoneReceiver receiver = new SetRingtoneReceiver();
         if (receiver != null) {
            ringtoneReceiver = receiver;
            registerReceiver(ringtoneReceiver, ringIntentFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistIntentFilter.addAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction("com.mivorio.dev260045.app438101.Radio86172.PlaylistManager.broadcast.ERROR");
         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
         if (receiver != null) {
            playlistReceiver = receiver;
            registerReceiver(playlistReceiver, playlistIntentFilter);
         }
      }

      // Brings the controls in line with whatever service reference is held.
      updateNowPlayingUi();
   }

   @Override
   protected void onStop() {
      // Mirrors onStart: saves a manager-backed playlist unless a save is under way, cancels the
      // cache task, unbinds, unregisters, and drops looked-up views so the next start finds them
      // again.
      super.onStop();

      if (playlistIsExpandable) {
         if (!(Radio86172_PlaylistManager.isSaving(this))) {
            savePlaylist();
         }
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (audioServiceBound) {
         unbindService(playbackConnection);
         audioServiceBound = false;
         audioServiceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so the next updateNowPlayingUi sets the title again.
      trackTitleView = null;
      if (currentTimeView != null) {
          // Stops the progress ticker posted on the time view.
          currentTimeView.removeCallbacks(progressTicker);
      }
      seekBar = null;

      // The spinner is cleared and its pending flag reset before the screen stops.
      hideRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int dividerColor) {
      // Toolbar palette hook: a swatch other than white paints the controls background, and the
      // divider color tints the controls, white again meaning the theme's foreground.
      if (swatchColor != 0xffffffff) {
         toolbarSwatchColor = swatchColor;
         LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(toolbarSwatchColor);
         }
      }
      applyToolbarColor(dividerColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int i) {
      // Builds a row's context menu; each item id is the row position i and each group id the
      // action onContextItemSelected dispatches on. Invalid rows get no entries.
      if ((playlist != null) && (playlist.isValidIndex(i))) {
         AudioItem item = playlist.getItem(i);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, i, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // A ringtone also needs telephony, the same check setRingtone makes.
         if ((ringtoneEnabled) && (hasTelephony())) {
            menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationSoundEnabled) {
            menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmSoundEnabled) {
            menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareTrackEnabled) {
            menu.add(4, i, 0, R.string.audio_context_menu_share);
         }
      }
   }
}
