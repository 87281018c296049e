/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while an AudioCacheService tracks each item's cached state. The
 * playlist is either built directly from resource arrays in onCreate or loaded and expanded by
 * Radio86203_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * that is pushed to the list and the service. Most handlers first check that audioService and
 * playlist are non-null and use isSamePlaylist to decide whether the service is playing this
 * activity's playlist, and only then act on the service. onStart binds both services and registers
 * the three receivers; onStop saves the playlist, unbinds and unregisters them, so every service
 * call depends on that pairing. Context menu entries lead to track info dialogs, sharing,
 * downloads, and setting a track as a ringtone, notification or alarm sound through a chain of
 * permission requests.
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
 * Acts as the click listener for the control buttons and as both adapter listeners; refreshList
 * passes this activity to AudioListAdapter in all of those roles.
 */
public class Radio86203 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Replaced by applyToolbarTheme. onCreate calls that method with -1, which equals 0xffffffff,
	 * so the toolbar theme's foreground colour is used whenever that theme attribute resolves;
	 * otherwise this starting value stays.
	 */
	private int accentColor = 0xdfffffff;
	private int themedColor = 0xdfffffff;

	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils.getAppId, and the share actions
	 * pass it to AppUtils.getAppName for the fallback text.
	 */
	int resourceId = -1;

	/**
	 * Carries the context menu group id and track position across the asynchronous permission and
	 * write-settings round trips; -1 in either field means nothing is pending, and every outcome
	 * path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The activity's own playlist; it is replaced by the service's instance when both describe the
	 * same playlist, and by the manager's playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private PlaylistHolder playlistLoader;

	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag; onCreate clears it at startup.
	 */
	private boolean refreshPending;

	/** Set while the activity is being recreated for a configuration change. */
	private boolean configChanging;

	/** Indicates whether the service is bound to the calling activity. */
	private boolean serviceBound;
	/**
	 * Set before bindService so a second onStart does not bind again while the connection callback
	 * is still outstanding; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested;
	/**
	 * On connection, takes the service from the binder, refreshes the controls and then reconciles
	 * the activity's playlist with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceRef; the checks below tolerate this being
			// null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// If the service is paused on this playlist, the blinking time display is halted.
			if (audioService != null && isPlayingCurrent()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds the same non-empty playlist, so its instance is
				// adopted; it holds no playlist or an empty one, so ours is handed over; or it
				// holds a different non-empty playlist, which is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopt the service's instance of the same playlist.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// The adapter must point at the adopted instance too, or the list would
						// keep drawing from the replaced object.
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
				// Runs after the reconciliation so that playTrack hands the service the playlist
				// decided above.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private Toast toast = null;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Gives the activity a direct handle to the cache service; when it is absent, the download and
	 * delete menu actions fall back to starting the service with an intent.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Requests the named cache file as soon as the service is reachable.
			cacheService.requestCache("Radio86203_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// playlistLoader is dropped whenever the cache service goes away.
			playlistLoader = null;
		}
	};
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Last text given to setTrackTitle; it is saved and restored with the instance state, and the
	 * receivers compare it with the no_track string before clearing the title.
	 */
	private String statusText;

	/**
	 * Null until the options menu is built with the refresh entry, and null again when
	 * needRefreshAction removes it; showRefreshSpinner checks it to decide whether it must defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while a refresh spinner is wanted but the menu item does not exist yet;
	 * onCreateOptionsMenu shows the spinner then, and the flag is saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * needRefreshAction keeps the refresh entry in the options menu; playlistExpandable marks a
	 * playlist that comes from the manager service rather than being built inline.
	 */
	private boolean needRefreshAction, playlistExpandable;

	/**
	 * The ringtone, notification and alarm menu entries are added, and their selections honoured,
	 * only while the matching flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;
	/**
	 * Hook answered to the base activity; this screen does not handle a custom window colour.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean shareMenuVisible = false;

	/**
	 * The info lookup in progress, if any; the progress dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched; it is saved as a Parcelable so the lookup restarts after
	 * recreation, and onPrepareDialog reads it to choose the kind of lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Contents of the track info dialog; each field is saved and restored with the instance state,
	 * and an empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll of the info dialog; it is reset to 0 for each new lookup and restored after
	 * a rotation.
	 */
	int trackInfoScrollY;
	/**
	 * Uri of the last live stream whose Shoutcast lookup reported an error; hasNewInfoHtml
	 * compares against it so the same failing request is not repeated.
	 */
	volatile String lastBad7Html;

	/**
	 * A swatch of -1 means none was found, so only the accent is applied; otherwise the inflated
	 * controls bar takes the swatch as its background.
	 */
	protected void onToolbarSwatchReady(int swatch, int accent) {
		if (swatch != -1) {
			swatchColor = swatch;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(accent);
	}

	private int swatchColor;

	/**
	 * Visibility that the next blink tick applies to the time display; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built during construction, so its posts run on the thread that created the activity; task
	 * callbacks post dialog and toast work through it.
	 */
	private final Handler handler = new Handler();

	// Display rotation when the activity was created.
	private int rotation = -1;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Radio86203_activity_title);
		// The stub is swapped for the radio_controls layout; with an inflated id of -1
		// (View.NO_ID) the inflated root keeps the id declared in that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are found lazily and kept; updateControlVisibility repeats this lookup in case
		// it runs first.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Items do not change the RecyclerView's own size, so it can skip relayout on adapter
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (resourceId == -1) {
			resourceId = AppUtils.getAppId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			// A pending lookup or an open info dialog both count as restoring track info. Example:
			// ShowingTrackInfo false but a saved GettingTrackInfo item gives restoringTrackInfo
			// true.
			boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBad7Html = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null ? true : wasShowing;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// The restored title is shown at once instead of waiting for the next service
			// broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		refreshPending = false;
		// While the manager is idle the playlist is obtained here; while it is loading or
		// expanding, the result arrives later as a broadcast.
		if (!Radio86203_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86203_track_types,
					R.array.Radio86203_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start asks for the cached playlist with a maximum age of 86,400,000 ms,
				// which is 24 hours; while track info is being restored, 0 is passed instead.
				loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// The tracks come straight from the four resource arrays, with shuffle mode
				// carried over, repeat off and this class name recorded, and refreshList binds the
				// built playlist to the list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Radio86203/radio_playlist_438101_260045_86203";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio86203_track_files,
						R.array.Radio86203_track_titles,
						R.array.Radio86203_track_descriptions,
						R.array.Radio86203_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// After a recreation both flags came from the bundle; on a fresh start they are
			// computed from the resource arrays.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86203_track_types,
						R.array.Radio86203_track_files);
			}
			if (Radio86203_PlaylistManager.isExpanding(this)) {
				// The options menu does not exist yet, so this only records progressRunning and
				// the spinner appears once the menu is built.
				showRefreshSpinner();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation is stored; a null display leaves it at -1.
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * True when no TelephonyManager is available or the phone type is not NONE; ringtone setting
	 * is offered and accepted only when this holds.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the pending action first, so later callbacks can finish it; if storage write
	 * permission is already granted, the sound is set immediately and the pending pair is cleared.
	 */
	private void requestPermissionWithRationale(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int rc = ContextCompat.checkSelfPermission(this, permission);
		if (rc != PackageManager.PERMISSION_GRANTED) {
			// With a rationale, the system request is made only after the user confirms;
			// cancelling or declining clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// The request code is the pending menu group id, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Radio86203.this, permissions, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps group ids to RingtoneManager types: RINGTONE_GROUP_ID to TYPE_RINGTONE,
			// NOTIFICATION_GROUP_ID to TYPE_NOTIFICATION and ALARM_GROUP_ID to TYPE_ALARM; other
			// values do nothing.
			switch (type) {
			case RINGTONE_GROUP_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_GROUP_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_GROUP_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why write-settings access is needed, then opens the system screen for this package
	 * with request code 50; onActivityResult continues the flow from there.
	 */
	private void requestWriteSettingsThenSet(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri points the system screen at this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * or outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Permission now granted: the storage permission step runs with the values saved
				// before leaving; if either is -1, nothing follows.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestPermissionWithRationale(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared on every path, including codes handed to super.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Below API 23 (M) no runtime check exists, so writing settings is always treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true
			: Settings.System.canWrite(this);
	}

	/**
	 * Starts the manager's LOAD action with the playlist file name and maxetc as the
	 * MAX_AGE_MILLISECS extra; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylistFromCache(long maxetc) {
		Intent service = new Intent("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.action.LOAD", null,
				this, Radio86203_PlaylistManager.class);
		service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86203_playlist.json");
		service.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxetc);
		startService(service);
	}

	/**
	 * True only for a non-null uri that differs from the last failed one; null gives false, which
	 * skips the live lookup.
	 */
	private boolean hasNewInfoHtml(String bad7Html) {
		return bad7Html != null && !bad7Html.equals(this.lastBad7Html);
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog with fresh text and the scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo bad7Info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfoText(item, bad7Info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Radio86203.this.hasNewInfoHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfoText(AudioItem item, ShoutcastInfo bad7Info) {
		// ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as no
		// data.
		if (bad7Info != null && bad7Info != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			// The song title follows the station title after a blank line. Example: "Jazz FM" and
			// "Song" give "Jazz FM", two separators, then "Song".
			if (bad7Info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + bad7Info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero streamStatus is shown as online.
			String onlineStr = bad7Info.streamStatus != 0
				? getString(R.string.metadata_status_online)
				: getString(R.string.metadata_status_offline);
			// One line each for status, current and unique listeners, peak, maximum and bitrate,
			// joined by the platform line separator.
			trackInfoShoutcast =
				onlineStr + newLine
				+ getString(R.string.metadata_current_listeners,
					bad7Info.currentListeners, bad7Info.uniqueListeners) + newLine
				+ getString(R.string.metadata_peak_listeners,
					bad7Info.peakListeners) + newLine
				+ getString(R.string.metadata_max_listeners,
					bad7Info.maxListeners) + newLine
				+ getString(R.string.metadata_bitrate,
					bad7Info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream items carry no album, artist or year, so blanking them makes onPrepareDialog hide
		// those sections.
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Receives broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Synchronizes the cache item states with the playlist and the player. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/** The activity to synchronize. */
		Radio86203 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean downloadOnly = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service plays another playlist, an empty item stands in for its
					// current item so no entry here counts as current.
					boolean isActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem audioItem = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					changed = false;
					// Cancellation is checked on every item so that onStop's cancel ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String playlistFile = item.uri;
							boolean isCurrentTrack = item.isSameAs(audioItem);

							if (owner.cacheService.contains(playlistFile)) {
								CacheItem cacheItem = owner.cacheService.getItem(playlistFile);
								// The cached flag is cleared when caching is off or the file is
								// missing on disk. Example: caching enabled but the file deleted,
								// so hasCachedFile is false and the item becomes uncached.
								if (cacheItem.cached && !(keepCache && owner.hasCachedFile(playlistFile))) {
									owner.cacheService.setCached(playlistFile, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that are cacheable and not
								// live are downloaded with the same flags as the
								// download-without-play menu action.
								if (downloadOnly && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										owner.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isActive || !isCurrentTrack)) {
									owner.cacheService.setStatus(playlistFile, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Apply the current state to the currently playing item, if any.
							if (isActive && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(playlistFile, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setStatus(playlistFile, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(playlistFile, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					} // for
				} else {
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String playlistFile = item.uri;
							if (owner.cacheService.contains(playlistFile)
									&& owner.cacheService.getItem(playlistFile).cached
									&& !(keepCache && owner.hasCachedFile(playlistFile))) {
								owner.cacheService.setCached(playlistFile, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService cacheService = owner.cacheService;
				}
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ringtoneSet = "com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!ringtoneSet && "com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles generic clicks.
	 *
	 * @param v the view that was clicked.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// The service is handed this playlist before the play intent so that
					// TRACK_INDEX refers to its items; without a playlist index 0 is sent.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;

					Intent intent = new Intent(this.audioService.getActionPlay(),
							null,
							this,
							this.audioService.getClass());
					int currentIndex = 0;
					if (this.playlist != null) {
						currentIndex = this.playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getActionPause(),
							null,
							this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getActionStop(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, rewind goes to the service; otherwise
				// only the playlist cursor moves and the list is redrawn to show it.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(
							this.audioService.getActionRewind(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as previous: a skip for the service, or a manual advance of the local
				// cursor.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(
							this.audioService.getActionSkip(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a null
				// mode starts the cycle from OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, an item that
	 * is not a live stream, then a phone for ringtones. Only when all pass is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the now-playing phrase from the item's title and metadata, wrapped in the
	 * listening_to format; a null item gives that format with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String status;

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "T", album "A", no artist, year "2000" gives "T (A, 2000)"; with
				// no album, artist or year it is just "T".
				if (!hasAlbum && !hasArtist && !hasYear) {
					// no media metadata; use just the title.
					status = title;
				} else {
					String details = null;
					if (hasAlbum) {
						details = album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details = artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details = year;
					}
					status = title + " (" + details + ")";
				}
				// The uri is appended after a space, so a shared text includes where to listen.
				if (item.hasUri()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item.uri;
				}
			} else {
				// With no title the uri alone is used, or an empty string when there is none.
				status = "";
				String path = item.uri;
				if (path != null && path.length() > 0) {
					status = item.uri;
				}
			}
		} else {
			status = "";
		}

		return getString(R.string.listening_to, status);
	}

	/**
	 * Handles menu item selections.
	 *
	 * @param item the menu item that was clicked.
	 * @return <code>true</code> if this item is handled. <code>false</code> otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position, since onCreateTrackMenu adds each entry with the
		// position as its id; the group id selects the action, and id -1 goes to super.
		int itemId = item.getItemId();
		boolean handled = false;
		if (itemId != -1) {
			handled = true;
			switch (item.getGroupId()) {
			case RINGTONE_GROUP_ID:
				// The allowed flag gates the action; with settings writable, the flow goes
				// straight to the storage permission, otherwise through the write-settings screen
				// first.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestPermissionWithRationale(RINGTONE_GROUP_ID, itemId);
					} else {
						requestWriteSettingsThenSet(RINGTONE_GROUP_ID, itemId);
					}
				}
				break;
			case NOTIFICATION_GROUP_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestPermissionWithRationale(NOTIFICATION_GROUP_ID, itemId);
					} else {
						requestWriteSettingsThenSet(NOTIFICATION_GROUP_ID, itemId);
					}
				}
				break;
			case ALARM_GROUP_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestPermissionWithRationale(ALARM_GROUP_ID, itemId);
					} else {
						requestWriteSettingsThenSet(ALARM_GROUP_ID, itemId);
					}
				}
				break;
			case SHARE_GROUP_ID:
				if (shareAllowed) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String status = buildNowPlayingText(audioItem);
							// An empty phrase falls back to listening_to with the app name.
							if (status.length() == 0) {
								status = getString(R.string.listening_to, AppUtils.getAppName(this, resourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Cacheable, non-live items only. A bound cache service is called directly; otherwise
			// AudioCacheService is started with a DOWNLOAD intent whose AUTOPLAY extra is true
			// here and false for the no-play variant.
			case PLAYLIST_GROUP_DOWNLOAD_ID:
				if (this.playlist != null) {
					AudioItem item_ = this.playlist.getItem(itemId);
					if (item_ != null && item_.isCacheable() && !item_.source.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(item_.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", item_.uri);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
							this.startService(intent);
						}
					}
				}
				break;
			case PLAYLIST_GROUP_DOWNLOAD_NOPLAY_ID:
				if (this.playlist != null) {
					AudioItem item_ = this.playlist.getItem(itemId);
					if (item_ != null && item_.isCacheable() && !item_.source.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(item_.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", item_.uri);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// unbound.
			case PLAYLIST_GROUP_UNCACHE_ID:
				if (this.playlist != null) {
					AudioItem item_ = this.playlist.getItem(itemId);
					if (item_ != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCached(item_.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", item_.uri);
							this.startService(intent);
						}
					}
				}
				break;
			// Only works through the bound cache service; there is no intent fallback.
			case PLAYLIST_GROUP_CANCEL_DOWNLOAD_ID:
				if (this.playlist != null) {
					if (this.cacheService != null) {
						AudioItem item_ = this.playlist.getItem(itemId);
						if (item_ != null) {
							this.cacheService.cancelDownload(item_.uri);
						}
					}
				}
				break;
			case PLAYLIST_GROUP_PLAY_ID:
				playTrack(itemId);
				break;
			case PLAYLIST_GROUP_PLAY_IN_PLACE_ID:
				playTrack(itemId);
				break;
			// Pause and stop are sent only when the service plays this playlist and the position
			// is playable.
			case PLAYLIST_GROUP_PAUSE_ID:
				if (this.audioService != null && this.playlist != null) {
					boolean isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					boolean isSelectable = isActive && this.playlist.isPlayable(itemId);
					if (isActive && isSelectable) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);

						Intent intent = new Intent(
								this.audioService.getActionPause(),
								null,
								this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case PLAYLIST_GROUP_STOP_ID:
				if (this.audioService != null && this.playlist != null) {
					boolean isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					boolean isSelectable = isActive && this.playlist.isPlayable(itemId);
					if (isActive && isSelectable) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);

						Intent intent = new Intent(
								this.audioService.getActionStop(),
								null,
								this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// If the service plays this item's playlist it is released and the item's progress
			// reset; otherwise only the cache progress is reset. The list is redrawn when either
			// happened.
			case PLAYLIST_GROUP_CLOSE_ID:
				if (this.audioService != null && this.playlist != null) {
					boolean isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					boolean isSelectable = isActive && this.playlist.isPlayable(itemId);
					boolean cacheChanged = false;
					if (isActive && isSelectable) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.release();
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
						}
						cacheChanged = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
						cacheChanged = true;
					}
					if (cacheChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog for
			// DIALOG_GETTING_INFO starts the actual lookup.
			case PLAYLIST_GROUP_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem item_ = this.playlist.getItem(itemId);
					if (item_ != null) {
						boolean isLive = item_.source.isLive();
						this.pendingTrackItem = item_;
						showDialog(DIALOG_GETTING_INFO);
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
	 * An argument of 0xffffffff, which is also -1, means take the foreground colour of the toolbar
	 * theme; any other value is used as given. themedColor becomes a contrast colour to the accent
	 * when the theme resolves.
	 */
	private void applyToolbarTheme(int accentColor) {
		if (accentColor == 0xffffffff) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				// If the theme attribute is missing, accentColor keeps its previous value.
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.accentColor = accentColor;
		}

		themedColor = this.accentColor;

		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			themedColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
		}

		// Tints the play, pause and stop icons and colours the title and time texts with the
		// accent.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Creates the menus and other dialogs.
	 *
	 * @param id the requested dialog id.
	 * @return a dialog instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// Clearing the flag on OK or cancel keeps a later recreation from reopening
					// the dialog.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_GETTING_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the running lookup and drops the dialog so the
			// next request creates a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Configures the options menu.
	 *
	 * @param menu the menu.
	 * @return <code>true</code> if the menu should be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater and the menu along with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the destruction of the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}

	/**
	 * Handles menu item selections.
	 *
	 * @param item the menu item that was clicked.
	 * @return <code>true</code> if this item is handled. <code>false</code> otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(
						this.audioService.getActionStop(),
						null,
						this,
						this.audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the manager rebuilds the playlist, so refreshList
			// can restore it afterwards.
			savePosition();
			fetchPlaylist();
			handled = true;
			break;
		case R.id.share:
			String status = "";
			// Prefers what the service is actually playing, skipping a title equal to no_track,
			// and appends the current item's uri after a space.
			if (this.audioService != null && this.audioService.isActive()) {
				String currentTitle = this.audioService.getCurrentTitle();
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, currentTitle);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += currentItem.uri;
				}
			}
			// Otherwise describe the playlist's current item.
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = this.playlist.getCurrentItem();
				status = buildNowPlayingText(audioItem);
			}
			if (status.length() == 0) {
				status = getString(R.string.listening_to, AppUtils.getAppName(this, this.resourceId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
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
			// Only shows the no-current-track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE with a
	 * synchronous commit, and toasts only a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Responds before the activity comes out of focus.
	 */
	@Override
	protected void onPause() {
		// Saves the list position whenever the screen loses focus and clears configChanging, which
		// onRetainCustomNonConfigurationInstance sets.
		super.onPause();
		savePosition();
		this.configChanging = false;
	}

	/** Stores the list position and the playlist state in the activity preferences. */
	private void savePosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections is shown only when its string is non-empty; otherwise its
		// heading, divider and text are set to GONE. A missing title shows track_has_no_title
		// instead.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descripHeading = trackInfoView.findViewById(R.id.description_heading);
					View descripLine = trackInfoView.findViewById(R.id.description_line);
					TextView descripText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descripHeading != null) {
							descripHeading.setVisibility(View.VISIBLE);
						}
						if (descripLine != null) {
							descripLine.setVisibility(View.VISIBLE);
						}
						if (descripText != null) {
							descripText.setText(trackInfoDescription);
							descripText.setVisibility(View.VISIBLE);
							// Restore the saved scroll position only when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descripHeading != null) {
							descripHeading.setVisibility(View.GONE);
						}
						if (descripLine != null) {
							descripLine.setVisibility(View.GONE);
						}
						if (descripText != null) {
							descripText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			// Live items get a Shoutcast lookup unless the last one for that uri failed; other
			// items have their tags read from an asset file descriptor or a remote uri.
			final AudioItem finalItem = this.pendingTrackItem;
			if (finalItem != null) {
				if (finalItem.source.isLive()) {
					if (hasNewInfoHtml(finalItem.uri)) {
						this.pendingTrackItem = finalItem;

						ShoutcastInfoTask.ShoutcastInfoListener callback = new ShoutcastInfoTask.ShoutcastInfoListener() {
							public void onTrackInfoLoaded(final ShoutcastInfo bad7Info) {
								showTrackInfo(finalItem, bad7Info);
							}

							public void onTrackInfoError(final String url) {
								// The failing uri is remembered so the next request for it shows
								// the empty info at once.
								lastBad7Html = url;
								showTrackInfo(finalItem, ShoutcastInfo.empty());
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
						this.trackInfoTask = shoutcastTask;

						shoutcastTask.execute(new String[]{finalItem.uri});
					} else {
						showTrackInfo(finalItem, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackItem = finalItem;
					TrackInfoTask.TrackInfoTaskListener callback = new TrackInfoTask.TrackInfoTaskListener() {
						public void onTrackInfoLoaded(final AudioTags trackInfo) {
							// Task fields are cleared right away; the dialog work is posted to the
							// handler.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										trackInfoTitle = trackInfo.getTitle();
										// Falls back from the tag title to the item title and then
										// to track_has_no_title.
										if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
											trackInfoTitle = finalItem.title;
											if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
												trackInfoTitle = getString(R.string.track_has_no_title);
											}
										}

										trackInfoAlbum = trackInfo.getAlbum();
										trackInfoArtist = trackInfo.getArtist();
										trackInfoYear = trackInfo.getYear();
										// A station's figures shown before are not this file's.
										trackInfoShoutcast = "";
										// Tags carry no description: the item's own is shown.
										trackInfoDescription = finalItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
										Radio86203.this.hasNewInfoHtml(finalItem.uri);
									}
								});
							}
						}

						public void onTrackInfoError(final String filePath) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										Toast.makeText(Radio86203.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (finalItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String assetName = finalItem.uri;
							// A non-empty playlist folder prefixes the asset name. Example: folder
							// "radio" and uri "a.mp3" open "radio/a.mp3".
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + '/' + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch(IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										Toast.makeText(Radio86203.this, trackInfoTitle, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{finalItem.uri});
					}
				}
			} else {
				// With no pending item, the title is set to track_has_no_title and then toasted
				// from a second post.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							trackInfoTitle = getResources().getString(R.string.track_has_no_title);
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Radio86203.this, trackInfoTitle, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Configures a menu before it is shown.
	 *
	 * @param menu the menu.
	 * @return <code>true</code> if the menu should be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is refreshed: an EXPANDED status triggers a fresh expand, and
	 * SAVED reloads from the cache with a maximum age of 24*60*60*1000 = 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus playlistStatus = Radio86203_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				fetchPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(24*60*60*1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated; onPause clears the mark.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The keys match those read in onCreate, so any key renamed here must be renamed there
		// too.
		super.onSaveInstanceState(state);
		if (this.pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		state.putString("LastBad7Html", this.lastBad7Html);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
		if (this.showingTrackInfo) {
			// Save the scroll position of the scrollbar so it can be restored on rotation.
			if (this.trackInfoView != null) {
				View scroll = this.trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					int scrollY = scroll.getScrollY();
					this.trackInfoScrollY = scrollY;
					state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}

	/**
	 * Turns the manager's broadcasts into playlist updates: LOADED and EXPANDED install the new
	 * playlist, NOT_LOADED starts an expand, and ERROR hides the spinner after a failed expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist: true when the service has none or holds the same one.
				final boolean syncPlayer = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement so the shuffle mode carries over from the old
				// playlist; repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio86203_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					// A freshly loaded playlist is saved back through the manager.
					savePlaylist();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrent() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlink();
					}
				}
			} else if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				fetchPlaylist();
			} else if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean syncPlayer = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio86203_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws for
				// any other string; only ERROR_EXPANDING has an effect.
				String statusText = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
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
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrent()) {
				if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					switch (state) {
					// Preparing shows the pause button, starts the blink and resets the seek bar
					// and time to zero.
					case Preparing:
						if (Radio86203.this.audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updateControlVisibility(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updateControlVisibility(true);
						startBlink();
						break;
					case Paused:
						updateControlVisibility(false);
						stopBlink();
						break;
					// Stopped resets progress, shows the play button and blinks the time; the
					// title is blanked unless it already reads no_track.
					case Stopped:
						resetProgress();
						updateControlVisibility(false);
						startBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Every state change redraws the list so the rows show the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position is applied to the bar when it exists, and the time
						// text is updated in both branches.
						int position = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String statusText = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while the service is stopped, any other text is
					// replaced by an empty title unless the current title is no_track.
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else if (Radio86203.this.audioService != null) {
						if (Radio86203.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Radio86203.this.statusText != null
									&& !Radio86203.this.statusText.equals(getString(R.string.no_track))) {
								statusText = "";
							}
						}
					}
					setTrackTitle(statusText);
				} else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Returns the display name of a RingtoneManager type for messages; any other type throws
	 * IllegalArgumentException, so callers pass only the three types shown.
	 */
	private String getSoundTypeName(int type) {
		String ringtoneTypeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	/**
	 * Hook called by the base activity to supply this screen's layout.
	 */
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ImageButton playButton;
	private TextView titleView;
	/**
	 * statusText is updated even when the title view cannot be found, so the text survives and is
	 * saved on recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The common test: the service exists, the activity has a playlist, and the service holds the
	 * same playlist.
	 */
	private boolean isPlayingCurrent() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/** Shows the pause button while this playlist is playing, the play button otherwise. */
	private void updateControlVisibility(boolean isPlaying) {
		// Even when playing, another playlist's playback leaves the play button shown here.
		boolean showPause = isPlaying && isPlayingCurrent();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the time every 1000 ms by reposting itself while the service is playing; a position
	 * of -1 shows 0:00. It stops when the service stops playing or is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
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
						// Posted on the seek bar when present, otherwise on the time view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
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
	 * Each tick flips the time display between visible and invisible; the timing belongs to
	 * BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Radio86203.this.currentTimeView != null) {
				if (blinkVisible) {
					Radio86203.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Radio86203.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Needs the time view already looked up; after starting, it forces the view visible so the
	 * blink begins from a shown state.
	 */
	private void startBlink() {
		if (blinkTimer != null && this.currentTimeView != null) {
			blinkTimer.start();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Sets the mode on both this playlist and the service's (possibly the same object), stores its
	 * name under PLAYLIST_MODE with a synchronous commit, and toasts a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Hands a new playlist to the service and keeps its current track. If the service holds a
	 * different playlist that is not the same as the new one, nothing is handed over.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();

			// Carry the current track and player state over to the new playlist.
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item there is the service's current
					// item; otherwise the current item is searched in the new playlist by
					// identity, then by uri. Example: index 4 does not match, the current item is
					// found at 7, so the new playlist's index becomes 7.
					int arrayIndex = servicePlaylist.getCurrentIndex();
					if (arrayIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(arrayIndex),
										 this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							arrayIndex = newPlaylist.indexOf(currentItem);
							if (arrayIndex == -1) {
								arrayIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							arrayIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(arrayIndex)) {
						newPlaylist.setCurrentIndex(arrayIndex);
					}
				}
				// The playback state is copied even when the index was left alone.
				newPlaylist.state = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The mode comes from the playlist, else the service, else SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Binds the audio service with a START action and player type 3, binds the cache service,
	 * registers the three receivers once each, then refreshes the controls; onStop undoes each
	 * step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Reloads the default play mode on every start.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev260045.app438101.audio.action.START",
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
			this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection was never bound, so the cache file was never asked for and the
		// cache menu actions that need the service (cancel) could not run.
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null, so a second onStart without
		// onStop does not register them twice.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds, unregisters, drops the cached views and stops the
	 * time updates.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save if necessary while there is still persistance.
		if (this.playlistExpandable && !Radio86203_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The title view is looked up again after the next start, which refreshPlaybackUi uses as
		// its signal to reapply the title.
		this.titleView = null;
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		this.seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Decided by the shared static checker with the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Binds the playlist to the list and restores the saved list position.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new AudioListAdapter(
								this, this, this, this.playlist,
								R.layout.audio_list_row_radio86203));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.updatePlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(position);
				}
			}
			if (refreshPending && this.playlist != null && this.audioService != null) {
				boolean isPlayingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped or (paused and on another
				// playlist); track 0 starts only then, and the flag is cleared either way.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrent) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Moves the playlist cursor first, then reads the item through the adapter; both an item and a
	 * bound service are needed before the play intent is sent.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getActionPlay(),
					null,
					this,
					this.audioService.getClass());
			intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the title view makes refreshPlaybackUi look it up again and set the new
			// track's title.
			this.titleView = null;

			// When the service is not bound yet, it is bound with the same play intent; the
			// connection callback then refreshes the controls.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent,
						this.audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Configures a context menu before it is shown.
	 *
	 * @param menu     the context menu.
	 * @param position the index of the item selected.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(PLAYLIST_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Finds the seek bar if needed, sets it to 0 and shows 0:00.
	 */
	private void resetProgress() {
		// Reset the progress bar, if present.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * With the menu item present, the spinner layout is installed and the deferral cleared;
	 * otherwise progressRunning records it for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(
				this.refreshMenuItem,
				R.layout.actionbar_indeterminate_progress);
			this.progressRunning = false;
		} else {
			this.progressRunning = true;
		}
	}

	/**
	 * Always clears the deferral, even when no menu item exists.
	 */
	private void hideRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.progressRunning = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. While it is active the time is shown
	 * and, if playing, the updater is restarted after removing any pending copy so only one chain
	 * runs.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null && isPlayingCurrent()) {
			if (this.audioService.isActive()) {
				// The title is set only when the title view has not been looked up yet.
				if (titleView == null) {
					setTrackTitle(this.audioService.getCurrentTitle());
				}
				int seekPosition = this.audioService.getCurrentPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (this.audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(this.progressUpdater);
					currentTimeView.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControlVisibility(this.audioService.isPlaying());
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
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
	 * Dialog ids for showDialog and removeDialog.
	 */
	public static final int DIALOG_TRACK_INFO = 2;

	public static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Group ids for the context menu; the first three also serve as permission request codes,
	 * which is how onRequestPermissionsResult finds the sound type.
	 */
	public static final int RINGTONE_GROUP_ID = 1;

	public static final int NOTIFICATION_GROUP_ID = 2;

	public static final int ALARM_GROUP_ID = 3;

	public static final int SHARE_GROUP_ID = 4;

	public static final int PLAYLIST_GROUP_TRACK_INFO = 6;

	public static final int PLAYLIST_GROUP_DOWNLOAD_ID = 11;

	public static final int PLAYLIST_GROUP_DOWNLOAD_NOPLAY_ID = 12;

	public static final int PLAYLIST_GROUP_CANCEL_DOWNLOAD_ID = 13;

	public static final int PLAYLIST_GROUP_PLAY_ID = 14;

	public static final int PLAYLIST_GROUP_PLAY_IN_PLACE_ID = 15;

	public static final int PLAYLIST_GROUP_PAUSE_ID = 16;

	public static final int PLAYLIST_GROUP_STOP_ID = 17;

	public static final int PLAYLIST_GROUP_CLOSE_ID = 18;

	public static final int PLAYLIST_GROUP_UNCACHE_ID = 19;

	// Asks the playlist manager to expand the playlist from the track resources.
	private void fetchPlaylist() {
		// Builds a playlist with the id, modes and class name but adds no tracks here, hands it to
		// the manager through setPlaylist, and sends the resource array ids so the manager fills
		// and saves it; the result comes back as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio86203_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Radio86203/radio_playlist_438101_260045_86203";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();

		Playlist newPlaylist = expander.build();
		Radio86203_PlaylistManager.setPlaylist(newPlaylist);

		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86203_track_files);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86203_track_titles);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86203_track_descriptions);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86203_track_types);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86203_playlist.json");
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner starts now and is hidden when the expand broadcast or an expand error
		// arrives.
		showRefreshSpinner();
	}

	/**
	 * The playlist is passed through the manager's static setPlaylist, not the intent, so the
	 * setter must run before the service handles SAVE.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86203.PlaylistManager.action.SAVE",
				null,
				this,
				Radio86203_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86203_playlist.json");
		Radio86203_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise checks that
	 * the service's file path exists on disk.
	 */
	private boolean hasCachedFile(String path) {
		boolean isCached = false;
		if (this.cacheService != null
				&& path != null && path.length() > 0) {
			File file = new File(this.cacheService.getFilePath(path));
			isCached = file != null && file.exists();
		}
		return isCached;
	}
}
