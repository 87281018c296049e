/*
 * Lists the stations of one playlist and controls their playback through a bound AudioService,
 * with an AudioCacheService bound alongside it. The playlist is either built directly from
 * resource arrays in onCreate or loaded and expanded by Radio86166_PlaylistManager. The manager's
 * answers arrive as broadcasts that replace currentPlaylist, align it with the service's playlist
 * and redraw the list. Bindings and receivers are created in onStart and dropped in onStop, so
 * service-dependent code checks audioService and cacheService for null first. Track details take
 * two steps: a menu choice stores infoItem and opens a progress dialog, onPrepareDialog starts a
 * fetch task, and showTrackInfo later swaps in the info dialog, while pendingType and pendingIndex
 * carry a set-sound request across the settings and permission round trips.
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
 * Radio screen: shows the station list, drives AudioService through start intents and reflects its
 * broadcasts in the play/pause buttons, elapsed time and track title. A failed metadata fetch is
 * remembered in lastErrorHtml.
 */
public class Radio86166 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means the id has not been looked up yet; onCreate fills it from AppUtils, and the share
	 * actions use it to get the app name for fallback text.
	 */
	int appId = -1;
	/**
	 * Together with pendingIndex this holds a set-sound request while a permission dialog or the
	 * settings screen is open: one of the PERMISSION_FOR_* codes and the playlist index. -1 in
	 * either means no request, and each exit path of that flow puts both back to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private int toolbarColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * Keeps onStart from binding a second time while a bind started by onStart or playTrack has
	 * not connected yet; onStop clears it only when serviceBound was set.
	 */
	private boolean bindRequested = false;


	/**
	 * Primary swatch color from onToolbarSwatchReady, painted as the background of the music
	 * controls bar.
	 */
	private int controlsColor;

	/**
	 * Feature switches read by onCreateTrackMenu and onContextItemSelected; with these initial
	 * values only the share entry is added to a row's context menu.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareOption = false;
	/**
	 * True when the track resources describe a playlist that the manager service must expand; it
	 * decides between loading and building in onCreate, saving in onStop and reloading in
	 * onRestart, and it survives recreation through the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateList or service connection starts track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the info dialog's description; read from the view in onSaveInstanceState,
	 * reapplied in onPrepareDialog and reset to 0 when new info is shown.
	 */
	int scrollY;
	/**
	 * These six strings are the info dialog's contents; they are filled before the dialog is shown
	 * and stored in the bundle so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means a fetch is pending, and onCreate treats
	 * a restored non-null value as a dialog flow to resume.
	 */
	AudioItem infoItem;
	/**
	 * The running fetch; cancelled by the progress dialog's cancel and by onDestroy, and set to
	 * null once its result has been shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a value written on another thread is seen by the UI thread; it is written to
	 * and read from the saved bundle across recreation.
	 */
	volatile String lastErrorHtml;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
	 * removed; showRefreshProgress swaps a spinner action view onto it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show the spinner once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Content view of the info dialog; set each time onCreateDialog builds that dialog and filled
	 * by onPrepareDialog.
	 */
	private View trackInfoView;
	private boolean ringtoneEnabled = false;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set and cleared by cacheConnection; onStart binds only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	// player & playlist stuff
	private Playlist currentPlaylist;
	private PlaylistHolder playlistHolder;
	/**
	 * Replaced in onStart by the default mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * One Toast reused by showToast; each call replaces its text and shows it again.
	 */
	private Toast toast = null;

	/**
	 * Set in audioConnection and cleared in onServiceDisconnected and onStop; playTrack binds only
	 * when it is false.
	 */
	private boolean serviceBound = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Visibility the blink runnable applies on its next tick before flipping it; starting false,
	 * the first tick hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Each of these is both a permission request code and a pendingType value, so
	 * onRequestPermissionsResult can map a result back to the sound type.
	 */
	private static final int PERMISSION_FOR_RINGTONE = 1;
	private static final int PERMISSION_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids: onCreateTrackMenu adds each entry with one of these as its group and
	 * the playlist index as its item id, and onContextItemSelected switches on the group and reads
	 * the index back from the item id.
	 */
	private static final int CONTEXT_MENU_ORDER_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_ORDER_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ORDER_SET_ALARM = 3;
	private static final int CONTEXT_MENU_ORDER_SHARE = 4;
	private static final int CONTEXT_MENU_ORDER_SHOW_INFO = 6;
	private static final int CONTEXT_MENU_ORDER_PRIORITY_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_ORDER_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ORDER_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ORDER_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_ORDER_PLAY_FROM_CACHE = 15;
	private static final int CONTEXT_MENU_ORDER_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_ORDER_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_ORDER_RESET_TRACK = 18;
	private static final int CONTEXT_MENU_ORDER_DELETE_FROM_CACHE = 19;
	/**
	 * Keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String VAR_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String VAR_LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Created with the activity, so it posts to the thread the activity was built on; the track
	 * info code uses it to change dialogs from fetch callbacks.
	 */
	final Handler handler = new Handler();
	private int rotation = -1;
	private static final String VAR_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String VAR_TRACK_TITLE = "TrackInfoTitle";
	private static final String VAR_TRACK_ALBUM = "TrackInfoAlbum";
	private static final String VAR_TRACK_ARTIST = "TrackInfoArtist";
	private static final String VAR_TRACK_YEAR = "TrackInfoYear";
	private static final String VAR_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private static final String VAR_TRACK_DESCRIPTION = "TrackInfoDescription";
	private static final String VAR_SCROLL_Y = "TrackInfoScrollY";
	private static final String VAR_STATUS_TEXT = "StatusText";
	private static final String VAR_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String VAR_NEED_REFRESH = "NeedRefreshAction";
	private static final String VAR_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Connection to AudioService; on connect it reconciles the service's playlist with the one
	 * shown here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceRef, whose get() can return null, so
			// every use below checks audioService first.
			ServiceBinder binder = (ServiceBinder) service;
			//noinspection ConstantConditions
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Refreshes time, title and buttons now that the service can be queried.
			updateProgress();
			// A service left paused on this screen's playlist restarts the blinking time display.
			if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// sync local and service playlists
			if(currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one gets this screen's list, with auto
				// start off so handing it over does not start playback.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					// When the service already holds the same playlist, this screen adopts the
					// service's object so both share one current index and state, and the adapter
					// is pointed at it. A different playlist in the service is left untouched.
					if(currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.updatePlaylist(servicePlaylist);
						}
					}
				}
				// A play request that was waiting for the service runs now, from track 0.
				if(refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			//noinspection ConstantConditions
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestCache("Radio86166_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A lost cache connection also drops the playlist holder.
			playlistHolder = null;
		}
	};

	// toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Runs only once the time view has been looked up; until then the blink ticks change
			// nothing.
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once and reposts itself every 1000 ms while the
	 * service reports playing; the loop ends on the first tick after playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the time then shows 0:00.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						// The next tick is posted on whichever view exists, the seek bar when
						// found, else the time view.
						seekBar.postDelayed(Radio86166.this.progressRunnable, 1000L);
					}
				}
				else {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio86166.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for an item: the title, then artist, album and year in parentheses
	 * joined by ", ", then the URI after a space, all placed into the listening_to string.
	 * Example: title "Jazz", no artist, album "Live", year "1999" gives "Jazz (Live, 1999)" plus "
	 * " and the URI when the item has one. With no title the URI alone is used, and a null item or
	 * one with neither gives an empty text inside the string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if(item != null) {
			text = item.title;
			if(text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of the three details is non-empty;
				// each present part after the first is preceded by ", ".
				if(hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum) {
							details = details + ", " + album;
						}
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					else if(hasAlbum) {
						details = details + album;
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					else if(hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if(item.hasUri()) {
					if(text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs a set-sound request once storage write permission is present, else asks for it. With a
	 * rationale due, a dialog asks first: OK requests the permission with pendingType as the
	 * request code and Cancel or back clears the request. Without a rationale the system prompt
	 * appears at once with type as the code. Either way onRequestPermissionsResult finishes the
	 * job using pendingIndex.
	 */
	private void requestSetSound(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio86166.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		}
		else {
			// Permission already granted: the sound is set now and the request cleared; a type
			// other than the three PERMISSION_FOR_* codes only clears it.
			switch(type) {
				case PERMISSION_FOR_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_FOR_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_FOR_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds as its age limit. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
	 * broadcasts for this screen, and NOT_LOADED leads to refreshPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.action.LOAD", null, this, Radio86166_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86166_playlist.json");
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called with a fetch result: the task and infoItem are cleared at once so a later cancel or
	 * state save no longer sees a pending fetch. The dialog swap is posted to the handler, where
	 * the progress dialog is removed, the fields are filled, the scroll is reset to the top and
	 * the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		infoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, info);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// the fetch is over: nothing is left to cancel or to ask again after a restart
	void endTrackInfoTask() {
		trackInfoTask = null;
		infoItem = null;
	}

	/**
	 * Makes the next display of the info dialog start with the description scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		scrollY = 0;
	}

	/**
	 * Puts the mode on the local playlist and on the service's playlist, which may be the same
	 * object, and stores its name under PLAYLIST_MODE in the shared AudioActivity preferences with
	 * a synchronous commit. A toast appears only for a non-empty message, so the options-menu
	 * callers that pass null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through its setter and the local playlist through its field;
	 * the name is stored under REPEAT_MODE with a synchronous commit. A null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The identity check means only the instance returned by ShoutcastInfo.empty() counts as
		// no data; any other object is formatted.
		if(info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title is added under the station title after a blank line, e.g.
			// "Station", separator, separator, "Song".
			if(info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Six lines: online or offline (streamStatus 0 means offline), current and unique
			// listeners, peak, maximum and bitrate, joined by the platform line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared so onPrepareDialog hides those sections for a
		// station.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; the
	 * cancel listener covers back and outside taps, which neither button sees.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service holds this screen's
	 * playlist; in every other case the play button shows. The buttons are looked up on first use
	 * and kept.
	 */
	private void updateControls(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file path the cache
	 * service gives for it exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null URI that differs from lastErrorHtml; a null URI gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastErrorHtml);
	}

	/**
	 * Used when the app may not write system settings. OK opens the system MANAGE_WRITE_SETTINGS
	 * screen for this package and onActivityResult resumes the request with pendingType and
	 * pendingIndex; Cancel or back clears them.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	// carries the service's current track over to the given playlist and hands it to the service
	private void copyCurrentIndex(Playlist playlist) {
		if(audioService != null && playlist != null) {
			// With no service playlist the new list is handed over as is, without index or state.
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkState();
				// When the service already plays currentPlaylist itself, the index search is
				// skipped and only the playback state is copied.
				if(!servicePlaylist.equals(currentPlaylist)) {
					// A service playing some other playlist is left alone and keeps its own list.
					if(!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when it still points at the item the
					// service is playing; otherwise the item is searched in the new list, first as
					// an item and then by URI, and -1 means it was not found.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = playlist.indexOf(currentItem);
							if(index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// Only a valid index is applied, so a track missing from the new list leaves
					// the new playlist's own index unchanged.
					if(playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color: the toolbar theme's foreground color is used, and without that
	 * theme the previous toolbarColor stays. The color tints the play, pause and stop icons with
	 * SRC_IN, so only their shapes take it, and colors the title and time text.
	 */
	private void applyColor(int color) {
		if(color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			toolbarColor = color;
		}
		tintColor = toolbarColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			// The contrast color is computed against the themed toolbar but is not applied to any
			// view here.
			tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setTextColor(toolbarColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(toolbarColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and for ringtones a phone radio; the first failure shows its own long toast. Only an
	 * item that passes all of them is sent to SetRingtoneService with the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int index, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(currentPlaylist != null) {
				AudioItem item;
				if(currentPlaylist.isValidIndex(index)) {
					item = currentPlaylist.getItem(index);
				}
				else {
					item = null;
				}
				if(item != null) {
					if(item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if(!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on the first call and cached; the text is dropped while the layout has
	 * no time view.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The local current index moves even when nothing plays. Playback starts only when the adapter
	 * has an item at the index and the service is known; the service then gets this playlist with
	 * auto start off and a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if(currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updateProgress fetch the new track's
			// title.
			titleView = null;
			// Not bound yet: the same play intent is used to bind, and the connection callback
			// refreshes the display; bound already, the display is refreshed now.
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updateProgress();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Registers an empty playlist with this screen's id, modes and class name as the manager's
	 * current playlist, then sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING
	 * set. The spinner stays until PlaylistManagerReceiver sees EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86166_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Radio86166/radio_playlist_438101_260045_86166";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio86166_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86166_track_files);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86166_track_titles);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86166_track_descriptions);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86166_track_types);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86166_playlist.json");
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter; later calls give the existing adapter the new playlist.
	 * The scroll position saved by savePosition under "listIndex" is restored, 0 when none was
	 * saved.
	 */
	private void updateList() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio86166));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.updatePlaylist(currentPlaylist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if(refreshPending && currentPlaylist != null && audioService != null) {
				boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: track 0 starts when the service is stopped, or when it
				// is paused on a different playlist; a pause on this playlist is left alone. The
				// flag clears even when nothing was started.
				if(audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * The mode comes from the playlist, else the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if(currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
	 * state name and current track, with a synchronous commit. Nothing is saved before the layout
	 * manager exists.
	 */
	void savePosition() {
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.state.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is playing this screen's playlist in the isSamePlaylist sense,
	 * whatever the playback state; most UI updates and every broadcast reaction depend on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Write-settings access exists only from API 23; on older releases it counts as granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having a phone radio;
		// PHONE_TYPE_NONE means it has none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before the menu exists the request is kept in startProgressWhenReady for onCreateOptionsMenu
	 * to act on.
	 */
	private void showRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopBlinking() {
		// The timer stops only once the time view is known, and the view is then forced visible so
		// it cannot stay hidden mid-blink.
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also clears a deferred request, so a menu created later shows no spinner.
	 */
	private void hideRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. An active service updates the title
	 * (only when no title view is cached yet) and the time; an inactive one shows 0:00. The play
	 * and pause buttons follow isPlaying.
	 */
	private void updateProgress() {
		if(audioService != null && isPlaylistPlaying()) {
			if(audioService.isActive()) {
				if(titleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int position = audioService.getCurrentPosition();
				if(position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					setCurrentTime("0:00");
				}
				// Pending ticks are removed before posting, so repeated calls keep a single
				// once-per-second loop.
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				setCurrentTime("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void resetPosition() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands currentPlaylist to the manager through its static setter first, then sends SAVE with
	 * this screen's file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.action.SAVE", null, this, Radio86166_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86166_playlist.json");
		Radio86166_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void startBlinking() {
		if(blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes, which the adapter may report for a row with no position, are ignored.
		if(index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		AudioItem item;
		// An invalid index or a missing playlist leaves the menu empty.
		if(currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
			//noinspection UnnecessaryReturnStatement
			return;
		}
		else {
			item = currentPlaylist.getItem(index);
		}
		if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_ORDER_SHOW_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio; setRingtone checks the same thing again.
		if(ringtoneEnabled && hasCellular()) {
			menu.add(CONTEXT_MENU_ORDER_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationEnabled) {
			menu.add(CONTEXT_MENU_ORDER_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmEnabled) {
			menu.add(CONTEXT_MENU_ORDER_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareEnabled) {

			menu.add(CONTEXT_MENU_ORDER_SHARE, index, 0, R.string.audio_context_menu_share);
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
		// Uses the shared static checker with the key "material".
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access granted, the stored request resumes
		// through requestSetSound, which then handles the storage permission; otherwise the
		// request is dropped.
		if(requestCode == REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingIndex != -1) {
					requestSetSound(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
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

		int id;
		if(v != null) {
			id = v.getId();
		}
		else {
			return;
		}

		// Play hands over the current playlist and starts its current index, 0 when there is no
		// playlist, with PLAYER_TYPE 3.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev) {
			if(isPlaylistPlaying()) {
				startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
			}
			else if(currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {
			if(isPlaylistPlaying()) {
				startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
			}
			else if(currentPlaylist != null) {
				currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than SEQUENTIAL
			// counts as on.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			// Each tap moves the playlist's repeat mode on to the next one.
			Playlist.RepeatMode mode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
			// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no playlist
			// the cycle starts from OFF.
			switch(mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		// The item id is a playlist index; -1 marks an item not added by onCreateTrackMenu and
		// goes to the superclass.
		if(id != -1) {
			int index;
			AudioItem audioItem;
			switch(item.getGroupId()) {
				case CONTEXT_MENU_ORDER_SET_RINGTONE:
					// A disabled feature still reports the item as handled. With settings access
					// the flow goes to the storage permission step; without it the settings screen
					// is asked for first, and requestSetSound runs afterwards from
					// onActivityResult.
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							requestSetSound(PERMISSION_FOR_RINGTONE, id);
						}
						else {
							requestWriteSettings(PERMISSION_FOR_RINGTONE, id);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_SET_NOTIFICATION:
					if(notificationEnabled) {
						if(canWriteSettings()) {
							requestSetSound(PERMISSION_FOR_NOTIFICATION, id);
						}
						else {
							requestWriteSettings(PERMISSION_FOR_NOTIFICATION, id);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_SET_ALARM:
					if(alarmEnabled) {
						if(canWriteSettings()) {
							requestSetSound(PERMISSION_FOR_ALARM, id);
						}
						else {
							requestWriteSettings(PERMISSION_FOR_ALARM, id);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_SHARE:
					if(shareEnabled) {
						String text;
						Intent intent;
						if(currentPlaylist != null) {
							index = id;
							audioItem = currentPlaylist.getItem(index);
							if(audioItem != null) {
								// Falls back to the app name when the built text is empty.
								text = buildNowPlayingText(audioItem);
								if(text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_SHOW_INFO:
					// Only records the item and opens the progress dialog; onPrepareDialog starts
					// the fetch.
					index = id;
					if(currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(index);
						if(audioItem != null) {
							audioItem.source.isLive();
							infoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_PRIORITY_DOWNLOAD:
					if(currentPlaylist != null) {
						index = id;
						audioItem = currentPlaylist.getItem(index);
						// Live streams and items that are not cacheable are never queued. The
						// bound service gets true as the third argument; without a binding an
						// intent goes to the cache service with AUTOPLAY true.
						if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_DOWNLOAD:
					if(currentPlaylist != null) {
						index = id;
						audioItem = currentPlaylist.getItem(index);
						// Same as the priority download, but with false as the third argument and
						// AUTOPLAY false.
						if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if(currentPlaylist != null && cacheService != null) {
						index = id;
						audioItem = currentPlaylist.getItem(index);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_PLAY_TRACK:
					// Both play entries start the track the same way through playTrack.
					index = id;
					playTrack(index);
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_PLAY_FROM_CACHE:
					index = id;
					playTrack(index);
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_PAUSE_TRACK:
					index = id;
					if(audioService != null && currentPlaylist != null) {
						// Pause and stop are sent only when the service plays this playlist and
						// the row's track is playable; other rows are ignored.
						boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						if(same && currentPlaylist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_STOP_TRACK:
					index = id;
					if(audioService != null && currentPlaylist != null) {
						boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						if(same && currentPlaylist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_RESET_TRACK:
					index = id;
					if(audioService != null && currentPlaylist != null) {
						boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						boolean changed = false;
						// On the playing playlist the player is released and saved progress set to
						// 0; elsewhere only the progress is zeroed, and only with a bound cache
						// service. The list is redrawn only when something changed.
						if(same && currentPlaylist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.release();
							if(cacheService != null) {
								cacheService.setProgress(currentPlaylist.uriAt(index), 0);
							}
							changed = true;
						}
						else if(cacheService != null) {
							cacheService.setProgress(currentPlaylist.uriAt(index), 0);
							changed = true;
						}
						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ORDER_DELETE_FROM_CACHE:
					if(currentPlaylist != null) {
						index = id;
						audioItem = currentPlaylist.getItem(index);
						if(audioItem != null) {
							// Uses the bound cache service when there is one, else sends a DELETE
							// intent to it.
							if(cacheService != null) {
								cacheService.deleteCached(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio86166_activity_title);

		// Inflate the stub (if it hasn't been inflated already)
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; an inflated id of -1 (View.NO_ID) keeps
		// the layout's own root id instead of assigning one.
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Get RecyclerView object from xml
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// set the list to a fixed size
		recyclerView.setHasFixedSize(true);

		// Define a new layout manager for the RecyclerView
		layoutManager = new LinearLayoutManager(this);

		// set the layout manager to the RecyclerView
		recyclerView.setLayoutManager(layoutManager);

		if(appId == -1) {
			appId = AppUtils.getAppId(this);
		}

		boolean resuming;

		// resuming is true when a fetch was pending or the info dialog was open, and it later
		// selects the age limit passed to loadPlaylist.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(VAR_SHOWING_TRACK_INFO);
			this.lastErrorHtml = savedInstanceState.getString(VAR_LAST_BAD_HTML);
			this.infoItem = savedInstanceState.getParcelable(VAR_GETTING_TRACK_INFO);
			resuming = this.infoItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString(VAR_TRACK_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(VAR_TRACK_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(VAR_TRACK_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(VAR_TRACK_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(VAR_TRACK_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(VAR_TRACK_DESCRIPTION);
			this.scrollY = savedInstanceState.getInt(VAR_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(VAR_STATUS_TEXT);
			// A saved title is shown again before the service reconnects.
			if(this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean(VAR_START_PROGRESS);
			this.needRefreshAction = savedInstanceState.getBoolean(VAR_NEED_REFRESH);
			this.playlistExpandable = savedInstanceState.getBoolean(VAR_IS_EXPANDABLE);
		}
		else {
			resuming = false;
		}

		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its file. The age limit
		// is 86,400,000 ms (24 hours) on a plain start and 0 when a track info dialog is being
		// restored.
		if(!Radio86166_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86166_track_types, R.array.Radio86166_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				long freshnessLimit;
				if(!this.showingTrackInfo && !resuming) {
					freshnessLimit = 86400000L;
				}
				else {
					freshnessLimit = 0L;
				}
				loadPlaylist(freshnessLimit);
			}
			else {
				// A fixed playlist is built here from the resource arrays and shown at once,
				// without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Radio86166/radio_playlist_438101_260045_86166";
				expander = expander.addTracks(this, R.array.Radio86166_track_files, R.array.Radio86166_track_titles, R.array.Radio86166_track_descriptions, R.array.Radio86166_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = this.getClass().getName();
				Playlist builtPlaylist = expander.build();
				currentPlaylist = builtPlaylist;
				updateList();
			}
		}
		else {
			// The manager is busy: flags are computed only on a fresh start (a restore already has
			// them), the spinner shows if it is expanding, and its result arrives through the
			// receiver registered in onStart.
			if(savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Radio86166_track_types, R.array.Radio86166_track_files);
				playlistExpandable = needRefreshAction;
			}
			if(Radio86166_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume change should affect the stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the theme's toolbar foreground until onToolbarSwatchReady gives a color.
		this.applyColor(-1);
	}

	/**
	 * The info dialog gets a newly inflated view each time it is created; OK or cancel clears
	 * showingTrackInfo. The progress dialog's cancel stops a running fetch and removes the dialog
	 * so the next show creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							infoItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareItem;
		// The share item is kept and pinned to the action bar only when showShareOption is set;
		// otherwise it is removed.
		if(showShareOption) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// A spinner asked for before the menu existed is shown now that refreshItem is known.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Stops a pending fetch so its result cannot reach this instance after destruction, and
		// drops the item and service references.
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		infoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		final int id = item.getItemId();
		switch(id) {
			case R.id.share:
				String text = "";
				// Sharing prefers what the service is playing: its title, unless it equals the
				// no_track text, then its URI after a space. Without an active service the
				// playlist's current item is formatted instead, and an empty result falls back to
				// the app name.
				if(audioService != null && audioService.isActive()) {
					final String title = audioService.getCurrentTitle();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasUri()) {
						if(text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					AudioItem audioItem = currentPlaylist.getCurrentItem();
					text = buildNowPlayingText(audioItem);
				}
				if(text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so updateList can restore it after the
				// refreshed playlist arrives.
				savePosition();
				refreshPlaylist();
				handled = true;
				break;
			// Both shuffle items return false after setting the mode, so the superclass also
			// receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat items count as handled only when a playlist exists; otherwise they go
				// to the superclass.
				if(currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Anything not handled above is passed to the superclass.
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position and playback state each time the screen loses focus.
		savePosition();
		retained = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs each time the info dialog is shown. Each section, artist, album, year, stream
		// details and description, shows its heading, divider and text only when its string is
		// non-empty, and is hidden otherwise.
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {

				TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(trackTitleView != null) {

					// A missing or empty title shows the track_has_no_title text.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitleView.setText(trackInfoTitle);
					}
					else {
						trackTitleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once could be cut short by the old content height.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, scrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch for the stored item: live streams query stream data through
			// ShoutcastInfoTask, asset files are read through an asset file descriptor, and any
			// other URI goes to RemoteTrackInfoTask.
			final AudioItem item = infoItem;
			if(item != null) {
				boolean isLive = item.source.isLive();
				if(isLive) {
					// A URI equal to lastErrorHtml skips the network and shows only the basic info.
					if(isNewBadHtml(item.uri)) {
						infoItem = item;
						ShoutcastInfoTask itask = new ShoutcastInfoTask(new Radio86166ShoutcastListener(this, item));
						trackInfoTask = itask;
						itask.execute(new String[] { item.uri });
					}
					else if(handler != null) {
						// A URI equal to lastErrorHtml gets its basic info through a posted
						// runnable instead of a network fetch.
						handler.post(new Radio86166EmptyTrackInfoRunnable(this, item));
					}
				}
				else {
					infoItem = item;
					Radio86166TrackInfoListener listener = new Radio86166TrackInfoListener(this, item);
					if(item.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTrackInfoTask;
						try {
							// Asset paths are taken relative to the playlist folder when it is
							// set, e.g. folder "radio" with URI "a.mp3" opens "radio/a.mp3".
							String filePath = item.uri;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							if(folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
							assetTrackInfoTask.execute(new AssetFileDescriptor[] { fileDescriptor });
						}
						catch(IOException e) {
							// An asset that cannot be opened ends the flow and posts a no-info
							// runnable in place of the details.
							e.printStackTrace();
							trackInfoTask = null;
							infoItem = null;
							if(handler != null) {
								handler.post(new Radio86166NoTrackInfoRunnable(this));
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] { item.uri });
					}
				}
			}
			else if(handler != null) {
				// With no item to fetch, the progress dialog is removed in a posted step.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the PERMISSION_FOR_* values, so each maps back to a
		// RingtoneManager type; the index comes from pendingIndex. A denial does nothing, and the
		// request is cleared in all cases.
		switch(requestCode) {
			case PERMISSION_FOR_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_FOR_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_FOR_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers
		// a new expansion, SAVED a reload with the 24-hour (86,400,000 ms) limit, and any other
		// status does nothing.
		if(playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio86166_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				long freshnessLimit;
				freshnessLimit = 86400000L;
				loadPlaylist(freshnessLimit);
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
		// Records that the instance is kept across a configuration change; onPause resets it.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// infoItem is stored only while a fetch is pending, so a restore with it set resumes the
		// track info flow.
		if(this.infoItem != null) {
			bundle.putParcelable(VAR_GETTING_TRACK_INFO, this.infoItem);
		}
		bundle.putString(VAR_LAST_BAD_HTML, this.lastErrorHtml);
		bundle.putBoolean(VAR_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is open;
		// otherwise no offset is written and onCreate falls back to 0.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				scrollY = scrollView.getScrollY();
				bundle.putInt(VAR_SCROLL_Y, scrollY);
			}
		}
		bundle.putString(VAR_TRACK_TITLE, this.trackInfoTitle);
		bundle.putString(VAR_TRACK_ALBUM, this.trackInfoAlbum);
		bundle.putString(VAR_TRACK_ARTIST, this.trackInfoArtist);
		bundle.putString(VAR_TRACK_YEAR, this.trackInfoYear);
		bundle.putString(VAR_TRACK_SHOUTCAST, this.trackInfoShoutcast);
		bundle.putString(VAR_TRACK_DESCRIPTION, this.trackInfoDescription);
		bundle.putBoolean(VAR_START_PROGRESS, this.startProgressWhenReady);
		bundle.putBoolean(VAR_NEED_REFRESH, this.needRefreshAction);
		bundle.putBoolean(VAR_IS_EXPANDABLE, this.playlistExpandable);
		bundle.putString(VAR_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The preference replaces the field's default on each start.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with the START action and PLAYER_TYPE 3; bindRequested keeps a second onStart from
		// binding before the first connection arrives.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, matching onStop, which
		// unregisters and nulls it; this pairing keeps registrations to one apiece.
		if(audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Shows the current time and buttons at once, which works only if the service is already
		// bound from before.
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is written back unless the manager is already saving or expanding it.
		if(playlistExpandable && !Radio86166_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again.
		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes the next updateProgress look up the title again; pending
		// progress ticks are removed so the loop does not run while stopped.
		titleView = null;
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		seekBar = null;
		// Also clears a deferred spinner request, so a spinner lost here returns only if onCreate
		// finds the manager expanding.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
		// -1 means no primary color and leaves the controls background as it was; the secondary
		// color goes to applyColor, where -1 falls back to the theme color.
		if(colorPrimary != -1) {
			this.controlsColor = colorPrimary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		this.applyColor(colorSecondary);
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
	 * Reacts to AudioService broadcasts only while the service plays this screen's playlist;
	 * broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int seekPosition;
			String action = intent.getAction();
			if(isPlaylistPlaying()) {
				if("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
					intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					// Playing refreshes and stops blinking; Preparing shows the new title and
					// 0:00; Stopped resets the time, shows play and clears the title unless it is
					// the no_track text; Paused shows play and blinks the time.
					switch(state) {
						case Playing:
							updateProgress();
							updateControls(true);
							stopBlinking();
							break;
						case Preparing:
							if(audioService != null) {
								setTrackTitle(audioService.getCurrentTitle());
							}
							updateControls(true);
							stopBlinking();
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetPosition();
							updateControls(false);
							stopBlinking();
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Paused:
							updateControls(false);
							startBlinking();
							break;
						default:
							break;
					}
					// After any state change the list is redrawn so the rows can show the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						// A missing SEEK_POSITION extra counts as 0.
						seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string; while the service is stopped and some
					// other title is shown, the title is blanked instead.
					if(title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					}
					else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				}
				else if(!"com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
					if(message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Applies manager results: a loaded or expanded playlist replaces currentPlaylist, a missing
	 * one triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it compares the service's list
				// with the old one; a service with no playlist counts as same.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap too, so the old playlist's shuffle mode carries over, while
				// repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio86166_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// Copies the service's current track and state into the new list before it is
					// shown, so the right row is marked.
					copyCurrentIndex(currentPlaylist);
					updateList();
					// The loaded list is written back at once through the manager.
					savePlaylist();
					if(samePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
					updateProgress();
					// A paused service on this playlist resumes the blinking time display.
					if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			else if("com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio86166_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					copyCurrentIndex(currentPlaylist);
					updateList();
					if(samePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if(!"com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev260045.app438101.Radio86166.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status hides the spinner; other statuses are ignored.
				String statusName = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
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
	 * Walks the playlist in the background and brings the cache service's per-track records in
	 * line with the cache settings and the service's playback. The result tells onPostExecute
	 * whether the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio86166 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged;
			if(activity.currentPlaylist != null && activity.cacheService != null) {
				// Read once before the loop, so a settings change during the walk takes effect on
				// the next run.
				boolean keepingCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean sameAsCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of a current item, so no row here is taken for the playing track.
					AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					cacheChanged = false;
					// The loop checks for cancellation before each item, so a cancel in onStop
					// ends it between items.
					for(int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = activity.currentPlaylist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							boolean playingSame = item.isSameAs(currentItem);
							if(activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record marked cached is unmarked when caching is off or its
								// file is gone from disk.
								if(cacheItem.cached && !(keepingCache && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setCached(uri, false);
									cacheChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, queued tracks start downloading unless
								// they are live or not cacheable.
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A record still marked playing or streaming is reset to
									// STOPPED unless it belongs to the track the service is
									// playing now.
									if(!sameAsCurrent || !playingSame) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current track's record is set from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused.
							if(sameAsCurrent && playingSame) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the cached flags are checked; playback states are
					// left untouched.
					int count = activity.currentPlaylist.size();
					cacheChanged = false;
					for(int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = activity.currentPlaylist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached && !(keepingCache && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setCached(uri, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			else {
				cacheChanged = false;
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object param) {
			boolean cacheChanged = ((Boolean) param).booleanValue();
			// Redraws only when something changed and the task was not cancelled.
			if(!this.isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
