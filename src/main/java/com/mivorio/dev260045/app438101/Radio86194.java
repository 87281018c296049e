/*
 * Shows a radio playlist in a list and controls its playback through a bound audio service, while
 * a second bound cache service tracks downloads and cached files. onCreate builds the playlist
 * straight from resource arrays, or, when the playlist is expandable, asks a playlist manager
 * service to load a saved copy; the manager's broadcasts later hand the loaded or expanded
 * playlist back through that manager's static holder. onStart binds both services and registers
 * three broadcast receivers, and onStop releases them, so the service fields are only live between
 * those calls. Player broadcasts update the title, elapsed time, play/pause buttons and the
 * blinking paused display. Context-menu actions send ringtone requests through write-settings and
 * storage permission steps, and send track-info requests through background loaders that report
 * back to a managed dialog.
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

public class Radio86194 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	/**
	 * Created on the activity's thread, so work posted here from loader callbacks runs on that
	 * thread; showTrackInfoDialog and the asset-open failure path use it to open and remove
	 * dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Delay in milliseconds between elapsed-time refreshes; progressUpdater reposts itself at this
	 * rate only while the service reports it is playing.
	 */
	private static final int UPDATE_RATE_MILLISECS = 1000;

	/**
	 * Ids of the two managed dialogs built in onCreateDialog; showing the progress dialog makes
	 * onPrepareDialog start the matching info loader.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids: onCreateTrackMenu stores the action in the group id and the playlist
	 * index in the item id, and onContextItemSelected switches on the group.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;

	/**
	 * Groups for play, stream, cancel, pause, stop, reset and delete actions handled in
	 * onContextItemSelected; onCreateTrackMenu in this class adds none of these groups.
	 */
	private static final int MENU_PLAY = 11;
	private static final int MENU_STREAM = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;

	private static final int MENU_PLAY_IN_MAIN = 14;
	private static final int MENU_PLAY_IN_WEB_VIEW = 15;

	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and a style key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Permission request codes; each one also serves as the pendingRequestCode value that
	 * setRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private static final int RC_PERM_AUDIO_RINGTONE = 1;
	private static final int RC_PERM_AUDIO_NOTIFICATION = 2;
	private static final int RC_PERM_AUDIO_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int RC_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Both hold -1 when no ringtone request is waiting; every cancel, denial and completion path
	 * resets them together, so a late result cannot act on an old item index.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Uri of the last live stream whose metadata fetch failed; isNewHtml compares against it so
	 * the same stream is not fetched again, and it is saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched; it is saved under GettingTrackInfo so a recreated
	 * activity can tell a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppId, and share text uses it
	 * to look up the app name.
	 */
	int themeIndex = -1;

	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied when
	 * the description section is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog sections; setTrackInfo fills them, and they are saved and
	 * restored so onPrepareDialog can rebuild the dialog after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	TrackInfoTask trackInfoLoader;

	/**
	 * playlistExpandable decides whether the playlist comes from the manager service;
	 * refreshActionPending keeps the refresh menu item; progressPending remembers a spinner
	 * request made before the menu existed; needsRefresh asks the next bind or list refresh to
	 * start track 0.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;
	private boolean configurationChanging;
	private boolean refreshActionPending;
	private boolean progressPending;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; while it is null, showRefreshProgress
	 * only sets progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Last text passed to setTrackTitle, kept so it can be saved with the instance state and
	 * compared against the no-track string.
	 */
	private String statusText;
	private View trackInfoView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistHolder activeLoadTask;
	/**
	 * Overwritten from the podcast preferences on every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Reused by showToast, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Set when the playback service connects and cleared in onDestroy; most methods check it for
	 * null because it stays null until the first bind completes.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	private AudioCacheService cacheService;

	/**
	 * Guards the unbind of cacheServiceConnection in onStop; set on connect and cleared on
	 * disconnect or unbind.
	 */
	private boolean cacheServiceBound;
	private PlaylistCacheSyncTask cacheSyncTask;
	private AudioServiceReceiver stateReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private int lastRotation = -1;

	/**
	 * Both start at the same fixed value and are replaced once applyThemeColor has computed them.
	 */
	private int themeColor = -536870913;
	private int toolbarColor = -536870913;
	private int toolbarSwatchColor;

	/**
	 * serviceBound is true only between onServiceConnected and an unbind or disconnect;
	 * bindRequested stops onStart from binding again while a bind is already requested.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the track context menu: each set/share action is offered and handled
	 * only when its flag is true, and shareMenuEnabled decides whether the toolbar share item is
	 * kept. blinkVisible is the phase of the paused blink.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean blinkVisible = false;

	/**
	 * Colours the play, pause and stop icons and the title and time text. A color of -1 means
	 * derive it: themeColor becomes the foreground colour of the toolbar theme when that attribute
	 * resolves, and otherwise keeps its previous value. toolbarColor is then a contrast colour
	 * against that theme, or themeColor when no toolbar theme exists. Every view lookup is
	 * null-checked because the controls come from an inflated stub and may be absent.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			themeColor = color;
		}

		toolbarColor = themeColor;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and the material key.
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		// Inflates the shared audio layout; onCreate later fills its control stub with the radio
		// controls.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
		// -1 means no swatch, so the controls keep their background; the text colour is still
		// applied, and when it is -1 too applyThemeColor derives it from the toolbar theme.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Stores the request so an asynchronous permission answer can find the item, then either asks
	 * for storage write permission, after a rationale dialog when the platform wants one, or, if
	 * it is already granted, starts the ringtone job at once and clears the stored request.
	 * Example: requestCode 2 with itemIndex 5 and permission held calls setRingtoneFromItem(5,
	 * TYPE_NOTIFICATION).
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code because this callback runs later;
							// onRequestPermissionsResult receives that code back with the answer.
							ActivityCompat.requestPermissions(Radio86194.this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						// Negative and any other button drop the pending request, so nothing
						// happens on a later result.
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No rationale needed: ask directly; the answer arrives in
				// onRequestPermissionsResult with this same code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// requestCode equals pendingRequestCode here; a code other than the three leaves the
			// ringtone alone but still clears the pending state below.
			switch (requestCode) {
			case RC_PERM_AUDIO_RINGTONE:
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case RC_PERM_AUDIO_NOTIFICATION:
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case RC_PERM_AUDIO_ALARM:
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RC_PERM_AUDIO_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case RC_PERM_AUDIO_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case RC_PERM_AUDIO_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE is treated as phoneless; that hides the ringtone menu entry and refuses
	 * ringtone setting on such devices.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing by back or an outside touch goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no runtime grant, so it is reported as
		// allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Gets the service object from the binder, then aligns playlists: if the service already plays
	 * the same playlist, this activity adopts the service's instance so both share one index and
	 * state; if the service has no playlist or an empty one, it is given this activity's playlist.
	 * A service holding a different non-empty playlist is left untouched, and no playlist change
	 * happens while this activity has none.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before any playlist alignment, so it only shows progress when the service was
			// already playing this playlist.
			updateNowPlaying();
			// A service found paused on this playlist at bind time gets the same blinking time
			// display as a Paused broadcast would give.
			if ((audioService != null) && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// Adopting the service's own instance keeps one Playlist object shared, so
						// index changes made by the service show up in this list.
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.updatePlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Plays track 0 once and clears the flag, so later reconnects do not restart
				// playback.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService keeps its last value; only the flag is cleared, so onStop skips the
			// unbind, and bindRequested stays true.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect the cache service is asked for this activity's cache file by name; a
			// disconnect also drops the activeLoadTask reference.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestCache("Radio86194_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			activeLoadTask = null;
		}
	};

	// Toggles the elapsed time view on every tick while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is null until setCurrentTimeText has looked it up, so ticks before
			// that change nothing; each tick applies the current phase and then flips it,
			// alternating visible and invisible.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio86194_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it has in its own file.
			controlStub.setInflatedId(-1);
			View control = controlStub.inflate();
			if (control == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// The buttons live inside the inflated controls, so they can only be found after the stub
		// has been inflated above.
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
		// Fixed size tells RecyclerView that adapter changes do not alter the list's own
		// dimensions, which saves layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppUtils.getAppId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null pendingTrackItem means a fetch was running when the old instance was torn
			// down; that counts as pending track info just like an open info dialog.
			trackInfoPending = (pendingTrackItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown at once; setTrackTitle also writes the same value back
			// into statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		needsRefresh = false;
		// True when a manager job from a previous instance is still running; its broadcast will
		// then supply the playlist, so no new request is made.
		if (!Radio86194_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio86194_track_types,
				R.array.Radio86194_track_files);
			if (playlistExpandable) {
				refreshActionPending = true;
				// A fresh start accepts a saved playlist up to 86400000 ms (24 hours) old; when a
				// track-info dialog was open or being fetched, a maximum age of 0 is sent instead.
				long maxAgeMillisecs = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Non-expandable case: the playlist is built at once from the four parallel
				// resource arrays and shown, with repeat OFF. getPlaylistMode returns SEQUENTIAL
				// here, because in onCreate neither the playlist nor the service exists yet.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Radio86194/radio_playlist_438101_260045_86194";
				builder = builder.addTracks(this,
					R.array.Radio86194_track_files,
					R.array.Radio86194_track_titles,
					R.array.Radio86194_track_descriptions,
					R.array.Radio86194_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Without saved state both flags are recomputed from the resources; with saved state
			// they were already restored above.
			if (savedInstanceState == null) {
				refreshActionPending = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio86194_track_types,
					R.array.Radio86194_track_files);
			}
			// Only an expansion shows the spinner; a plain load from file runs without it.
			if (Radio86194_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColor derive the colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	/**
	 * Moves the playlist index, hands the playlist to the service and sends a play command
	 * carrying that index. startService delivers the command; a bind with the same intent is made
	 * only when not bound yet, otherwise the now-playing line is refreshed at once. Without an
	 * adapter item at the position or without a connected service nothing is sent, though the
	 * playlist index has already moved.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached view makes updateNowPlaying rewrite the title for the new track;
			// setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Builds title (album, artist, year) followed by the uri, dropping empty parts and their
	 * commas, and uses the uri alone when the title is empty. Example: title T, empty album,
	 * artist A, year Y and a uri give T (A, Y), a space and the uri, which is then placed into the
	 * listening_to string. A null item still goes through listening_to with an empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			message = item.title;
			if ((message != null) && (message.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					message += " (";
					if (hasAlbum) {
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasArtist) {
						message += artist;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				}
				if (item.hasUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					message = item.uri;
				} else {
					message = "";
				}
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Refreshes title, elapsed time and buttons only when the service plays this activity's
	 * playlist. The title is rewritten only while trackTitleView is null, which playTrackAt and
	 * onStop force. A position of -1 shows 0:00. While playing, progressUpdater is removed and
	 * reposted so only one tick chain runs.
	 */
	private void updateNowPlaying() {
		if ((audioService != null) && isServicePlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					String trackInfo = audioService.getCurrentTitle();
					setTrackTitle(trackInfo);
				}

				int current = audioService.getCurrentPosition();
				if (current != -1) {
					setCurrentTimeText(TimeFormatter.format(current));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, UPDATE_RATE_MILLISECS);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isServicePlayingPlaylist() {
		// True only when both exist and the local playlist reports that it is the same as the
		// service's playlist.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTrackTitle(String message) {
		// The text is recorded even when the view cannot be found, so it can still be saved and
		// restored.
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		// Looked up lazily and cached; onStop does not clear it, so ticks and blinking keep using
		// the same view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int buttonId = v.getId();
			if (buttonId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				if (isServicePlayingPlaylist()) {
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
			} else if (buttonId == R.id.next) {
				if (isServicePlayingPlaylist()) {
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
			} else if (buttonId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
				// from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio86194_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection was never bound, so the cache file was never asked for and the
		// cache menu actions that need the service (cancel) could not run.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (stateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				registerReceiver(stateReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Self-rescheduling tick: reads the service position, updates the seek bar when one was found
	 * and the time text, then reposts itself only while playing, so a pause ends the chain.
	 * Without a seek bar the repost goes through currentTimeView, the view that updateNowPlaying
	 * and onStop remove it from.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						// A -1 position is passed to the seek bar unchanged while the text shows
						// 0:00.
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_RATE_MILLISECS);
					}
				} else {
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, UPDATE_RATE_MILLISECS);
					}
				}
			}
		}
	};

	private void stopBlinking() {
		// Leaves the time visible whatever phase the blink stopped in; does nothing before the
		// time view has been looked up.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		// The only place seekBar is looked up, so progress ticks update it only after this has
		// run, for example on a Stopped broadcast; onStop sets it back to null.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Exactly one of play and pause is shown: pause only when playing is true and the service
	 * plays this playlist, play in every other case. Example: a Preparing broadcast passes true,
	 * so pause shows when the playlists match.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info loader and drops the pending item; the service reference is
		// cleared since its binding was released in onStop.
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state to preferences on every pause.
		savePlaybackState();
		configurationChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus plStatus = Radio86194_PlaylistManager.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (plStatus == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 86400000L;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being torn down for a configuration change; the next onPause
		// clears the mark.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Walks the playlist in the background to bring cache entries in line with the files and the
	 * player: cached marks are cleared unless caching is on and the file exists, queued entries
	 * are downloaded when auto-download is on, and PLAYING or STREAMING marks on anything but the
	 * service's current track become STOPPED. The current track then gets STREAMING, PLAYING or
	 * PAUSED from the service. owner must be set before execute, and a true result redraws the
	 * list unless the task was cancelled.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Radio86194 owner;

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean updateView = false;
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean queueForCaching = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean playlistMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// isCurrentTrack is only acted on together with playlistMatch, so the empty
					// item used for a different playlist never marks a row as current.
					AudioItem currentTrack = playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// walk early.
					for (int ii = 0; (ii < trackCount) && !isCancelled(); ++ii) {
						AudioItem item = owner.playlist.getItem(ii);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (owner.cacheService.contains(fileName)) {
							CacheItem cacheItem = owner.cacheService.getItem(fileName);
							// Example: cached true with caching turned off clears the mark even
							// when the file still exists.
							if (cacheItem.cached && !(autoCache && owner.isCachedFileAvailable(fileName))) {
								owner.cacheService.setCached(fileName, false);
								updateView = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (queueForCaching && (state == CacheItem.CacheState.QUEUED)) {
								// Live sources and non-cacheable items stay queued instead of
								// starting a download.
								if (item.isCacheable() && !item.source.isLive()) {
									owner.cacheService.download(item.uri, false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if (!playlistMatch || !isCurrentTrack) {
									owner.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									updateView = true;
								}
							}
						}

						if (playlistMatch && isCurrentTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
									updateView = true;
								} else {
									owner.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
									updateView = true;
								}
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
								updateView = true;
							}
						}
					}
				} else {
					// With no player bound only the cached marks are checked; playback states are
					// left as they are.
					int trackCount = owner.playlist.size();
					for (int ii = 0; (ii < trackCount) && !isCancelled(); ++ii) {
						AudioItem item = owner.playlist.getItem(ii);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;
						if (owner.cacheService.contains(fileName)) {
							CacheItem cacheItem = owner.cacheService.getItem(fileName);
							if (cacheItem.cached && !(autoCache && owner.isCachedFileAvailable(fileName))) {
								owner.cacheService.setCached(fileName, false);
								updateView = true;
							}
						}
					}
				}
			}

			return updateView;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updateView) {
			if (!isCancelled() && updateView && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// A null or empty name counts as unavailable; otherwise the file at the cache service's
		// path for that name must exist.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(cacheService.getFilePath(fileName)).exists();
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Any type other than the three RingtoneManager constants throws, so callers must pass one
		// of them.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
	 * is not live, and, for a ringtone, the device has telephony; each failure shows a toast. When
	 * all pass, SetRingtoneService gets the item, the playlist folder and the type, and its
	 * outcome returns as a broadcast to SetRingtoneReceiver. An invalid index leaves item null and
	 * shows the could-not-get message.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to read the named JSON file, rejecting copies older than
	 * maxAgeMillisecs; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * starts a full expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.action.LOAD", null,
			this, Radio86194_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
			"Radio86194_playlist.json");
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		Intent intent = null;
		if (id == R.id.share) {
			String nowPlaying = "";
			if ((audioService != null) && audioService.isActive()) {
				String trackTitle = audioService.getCurrentTitle();
				if ((trackTitle != null) && (trackTitle.length() > 0) &&
					!(trackTitle.equals(getString(R.string.no_track)))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				String appName = AppUtils.getAppName(this, themeIndex);
				nowPlaying = getString(R.string.listening_to, appName);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;

		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;

		} else if (id == R.id.refresh) {
			// Saves the list position first, then re-expands; expandPlaylist shows the spinner
			// until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;

		} else if (id == R.id.shuffle_mode_on) {
			// handled stays false for both shuffle items, so the superclass also receives them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the local and the service playlists, which may be the same object, then
	 * stores the mode name under PLAYLIST_MODE; commit writes synchronously. A null or empty
	 * message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter, the local playlist through its field, and the
	 * name is stored under REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not used; the grant is read again through Settings.System.canWrite, and
		// when granted the storage permission step resumes with the stored code and index.
		if (requestCode == RC_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The playlist goes through the manager's static holder, set before startService so the
	 * service finds it when it handles SAVE.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.action.SAVE", null, this,
			Radio86194_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
			"Radio86194_playlist.json");
		Radio86194_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Priority: the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
	 * Stores the first fully visible row, or 0 when none is, in the activity's private
	 * preferences, plus the playlist state name and index when a playlist exists;
	 * refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);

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
	 * Creates the adapter once, with this activity as click and menu listener, and afterwards only
	 * swaps its playlist; then scrolls to the saved listIndex. With needsRefresh set, track 0
	 * starts when the service is stopped, or paused on another playlist; && binds tighter than ||,
	 * so a stopped service starts track 0 whichever playlist it had.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio86194));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.updatePlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsRefresh && (playlist != null) && (audioService != null)) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		boolean handled;
		if (itemIndex != -1) {
			switch (item.getGroupId()) {
			case MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					// The write-settings grant is checked first; storage permission is asked for
					// only after it is held.
					if (canWriteSettings()) {
						setRingtoneWithPermission(RC_PERM_AUDIO_RINGTONE, itemIndex);
					} else {
						requestWriteSettingsPermission(RC_PERM_AUDIO_RINGTONE, itemIndex);
					}
				}
				break;

			case MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(RC_PERM_AUDIO_NOTIFICATION, itemIndex);
					} else {
						requestWriteSettingsPermission(RC_PERM_AUDIO_NOTIFICATION, itemIndex);
					}
				}
				break;

			case MENU_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(RC_PERM_AUDIO_ALARM, itemIndex);
					} else {
						requestWriteSettingsPermission(RC_PERM_AUDIO_ALARM, itemIndex);
					}
				}
				break;

			case MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								String appName = AppUtils.getAppName(this, themeIndex);
								nowPlaying = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackItem = audioItem;
						// Showing the progress dialog makes onPrepareDialog start the loader for
						// pendingTrackItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENU_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					// Only non-live cacheable items are sent; true here versus false under
					// MENU_STREAM matches the AUTOPLAY extra of the intent used when the cache
					// service is not bound.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case MENU_STREAM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case MENU_CANCEL_DOWNLOAD:
				// Cancel needs a bound cache service; there is no intent fallback for it.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case MENU_PLAY_IN_MAIN:
				playTrackAt(itemIndex);
				break;

			case MENU_PLAY_IN_WEB_VIEW:
				playTrackAt(itemIndex);
				break;

			case MENU_PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex))) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_STOP:
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex))) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_RESET:
				// Resetting the playing track releases the player before zeroing its saved
				// progress; any other track only has its progress zeroed, which needs the cache
				// service.
				if ((audioService != null) && (playlist != null)) {
					boolean updateList = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex))) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.release();
						if (cacheService != null) {
							cacheService.setProgress(playlist.uriAt(itemIndex), 0);
						}
						updateList = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.uriAt(itemIndex), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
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
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package; its
	 * answer comes back through onActivityResult with RC_MANAGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
					startActivityForResult(intent, RC_MANAGE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Puts a playlist built without tracks, carrying id, modes and class name, into the manager's
	 * static holder, then asks the manager to fill it from the four resource arrays and save it to
	 * the same JSON file. PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the spinner shown
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio86194_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Radio86194/radio_playlist_438101_260045_86194";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio86194_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio86194_track_files);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio86194_track_titles);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio86194_track_descriptions);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio86194_track_types);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME",
			"Radio86194_playlist.json");
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void showRefreshProgress() {
		// Before the options menu exists the request is remembered in progressPending, and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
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

		if (refreshActionPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No action is taken for these broadcasts.
			if ("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist pendingPlaylist) {
		if ((audioService != null) && (pendingPlaylist != null)) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkState();
				// When the service already holds this activity's current playlist object nothing
				// needs aligning; when it holds a different playlist altogether the method returns
				// before setPlaylist and the service is left alone.
				if (!svcPlaylist.equals(playlist)) {
					if (!svcPlaylist.isSamePlaylist(pendingPlaylist)) {
						return;
					}
					// The service's index is kept only when it points at the item the service is
					// playing; otherwise that item is looked up in the new playlist, first as an
					// item, then by uri. Example: index 4 while the playing item sits at 2 in the
					// loaded list gives 2.
					int listIndex = svcPlaylist.getCurrentIndex();
					if ((listIndex == -1) ||
							!AudioItem.areSame(svcPlaylist.getItem(listIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							listIndex = pendingPlaylist.indexOf(item);
							if (listIndex == -1) {
								listIndex = pendingPlaylist.indexOfUri(item.uri);
							}
						} else {
							listIndex = -1;
						}
					}
					// A -1 from failed lookups is skipped, leaving the loaded playlist's own
					// index.
					if (pendingPlaylist.isValidIndex(listIndex)) {
						pendingPlaylist.setCurrentIndex(listIndex);
					}
				}
				pendingPlaylist.state = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, so such a service is given the loaded
			// list.
			audioService.setPlaylist(pendingPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Takes the playlist the manager left in its static holder. LOADED and EXPANDED both install
	 * it with repeat OFF and the current shuffle mode, align the service and redraw; LOADED also
	 * saves the file again and refreshes the now-playing display. A failed load falls back to
	 * expansion, and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares against the previous list:
				// true when the service has no playlist or a matching one, false without a
				// service.
				boolean playlistMatch = !((audioService == null) ||
					(audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the previous playlist's shuffle mode carries over to
				// the new one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pendingPlaylist = Radio86194_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if ((audioService != null) && isServicePlayingPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatch = !((audioService == null) ||
					(audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pendingPlaylist = Radio86194_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev260045.app438101.Radio86194.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Ignores every broadcast while the service plays another playlist or none is bound.
	 * STATE_CHANGED drives buttons, blinking and title and then redraws the list so row states
	 * follow; POSITION_CHANGED moves the time text and seek bar; NOW_PLAYING_TEXT_CHANGED sets the
	 * title; ERROR shows its message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
				String trackState = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
				intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown STATE extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(trackState);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Clears the title after a stop unless it already shows the no-track text.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; non-empty text while stopped is blanked
				// unless the title already shows no-track, matching the Stopped branch.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; otherwise the one cached toast gets the new text and
		// is shown.
		if ((message != null) && (message.length() > 0)) {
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
	 * For stream info, the title gets the stream's song title two line breaks below the item
	 * title, and the stream section lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. ShoutcastInfo.empty() is compared by reference, so only that exact
	 * instance or null counts as no data. Artist, album and year are always blanked, and the
	 * description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A streamStatus of 0 is shown as offline, any other value as online.
			trackInfoShoutcast = ((shoutcastInfo.streamStatus != 0) ?
				getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline)) + lineSeparator +
				getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
				shoutcastInfo.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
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
	 * Called from loader callbacks: clears the loader state at once, then posts the dialog work to
	 * the handler. removeDialog closes and discards the progress dialog, the new info is stored,
	 * the scroll offset resets to the top, and the info dialog opens.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoLoader = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String urlString) {
		// False for null, or for the uri whose last fetch failed.
		return (urlString != null) && !urlString.equals(lastBadHtml);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int listIndex) {
		if ((playlist != null) && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_SET_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_SET_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_SET_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO :
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(Radio86194.this)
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

		case DIALOG_GETTING_TRACK_INFO :
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a running loader, cancelling only dismisses the dialog and it is not
					// removed.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;

		default :
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dlg) {
		super.onPrepareDialog(dialogId, dlg);
		if (dialogId == DIALOG_TRACK_INFO) {
			// Skipped while showingTrackInfo is false, so the dialog keeps its previous contents.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollview =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Restores the saved scroll position once the view has been laid out.
						if (scrollview != null) {
							scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
						}

					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			// Without a pending item the progress dialog is removed, posted so the removal runs
			// after the current showDialog call returns.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					// A stream whose last fetch failed is not fetched again; the dialog opens with
					// no stream info.
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;

						ShoutcastInfoTask.ShoutcastInfoListener callback = new ShoutcastInfoTask.ShoutcastInfoListener() {
							public void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo) {
								showTrackInfoDialog(audioItem, shoutcastInfo);
							}

							public void onTrackInfoError(String url) {
								// Remembering the failed uri makes later requests for it skip the
								// fetch.
								lastBadHtml = audioItem.uri;
								showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
							}
						};
						ShoutcastInfoTask shoutcastLoader = new ShoutcastInfoTask(callback);
						this.trackInfoLoader = shoutcastLoader;
						shoutcastLoader.execute(new String[] {audioItem.uri});
					} else {
						showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;

					TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetLoader = new AssetTrackInfoTask(callback);
						this.trackInfoLoader = assetLoader;
						try {
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset path is the playlist folder plus a slash and the uri, or the
							// uri alone when the folder is null or empty. Example: folder f and
							// uri a give f/a.
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
							assetLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e1) {
							e1.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfoDialog(audioItem, null);
										}
									});
							}
						}
					} else {
						RemoteTrackInfoTask remoteLoader = new RemoteTrackInfoTask(callback);
						this.trackInfoLoader = remoteLoader;
						remoteLoader.execute(new String[] {audioItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
			}

		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}
}
