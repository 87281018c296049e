/*
 * Android screen that lists a radio playlist, drives playback through a bound audio service and
 * tracks download state through a bound cache service. The playlist is either built directly from
 * resource arrays or requested from a playlist manager service. That service hands the result back
 * through a static holder plus a broadcast, and the receiver then swaps the playlist in and syncs
 * it with the playback service. Playback, position and error broadcasts update the title, clock,
 * seek bar and play or pause buttons, but only while the service is playing this playlist.
 * Bindings and receivers are set up in onStart and released in onStop. Context-menu actions chain
 * through permission checks, track-info dialogs and background tasks whose results are posted back
 * to the UI thread.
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
 * Serves as click listener for the control buttons and as the adapter's row-click and row-menu
 * callback. Each row menu entry carries the row position as its item id and the action as its
 * group id.
 */
public class Radio86188 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	//region Constants

	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These values are also used as runtime-permission request codes and as the
	 * pendingRingtoneRequest marker. requestStoragePermission switches on them, and
	 * onRequestPermissionsResult maps each back to a RingtoneManager type.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Ids for the managed dialogs. onCreateDialog builds each one once, onPrepareDialog refills it
	 * on every showDialog, and removeDialog discards it so the next showDialog creates a fresh
	 * one.
	 */
	private static final int dialogTrackInfo = 2;
	private static final int dialogTrackLoading = 3;

	//endregion

	//region Instance Variables

	private int statusColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved and
	 * restored across recreation and compared with the no_track string by the service receiver.
	 */
	private String statusText;

	/**
	 * Set when bindService is called and cleared only in onStop. onStart checks both flags so a
	 * second bind is not issued while one is pending or active.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Read from the binder in onServiceConnected and cleared in onDestroy. It stays set after
	 * onServiceDisconnected, so most callers null-check it rather than the bound flag.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Non-null only between registration in onStart and unregistration in onStop; the null checks
	 * in onStart keep each receiver from being registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These flags gate both the context-menu entries added in onCreateTrackMenu and the matching
	 * actions in onContextItemSelected. With the values set here, only the share entry is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = false;

	/**
	 * Cancelled and dropped in onStop; the task itself stops its loop early once cancelled.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the inflated track-info dialog layout. onPrepareDialog fills its children, and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Content of the track-info dialog, kept in fields so it survives recreation through the
	 * instance-state bundle. onPrepareDialog hides any section whose value is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track-info task currently running and the item it is for. Both are cleared when the result
	 * is shown, when the loading dialog is cancelled and on destroy. A non-null pendingTrackItem
	 * is saved so onCreate can tell a fetch was under way.
	 */
	TrackInfoTask trackInfoLoader;
	AudioItem pendingTrackItem;
	/**
	 * Compared against a live item's uri by hasNewErrorHtml to decide whether a station query is
	 * issued; saved and restored with the instance state.
	 */
	volatile String lastErrorHtml;

	/**
	 * True when the resource arrays describe a playlist that needs expanding through the manager
	 * service rather than being built directly. onRestart and onStop use it to reload or save.
	 */
	private boolean playlistExpandable;
	int accentColor = -1;

	/**
	 * When true, the first track is started once the service connects or the adapter is refreshed,
	 * after which it is reset. onCreate sets it false.
	 */
	private boolean refreshOnResume;

	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshProgressShown records a progress request made before the menu item existed, and
	 * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
	 * the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressShown;
	private boolean needRefreshAction;

	private Playlist playlist;
	private PlaylistHolder infoHolder;

	/**
	 * View references are looked up lazily on first use. trackTitleView and seekBar are nulled in
	 * onStop and playTrack so later lookups refetch them.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// endregion

	//region Variables
	private int pendingRingtoneRequest = -1;
	/**
	 * Together with pendingRingtoneRequest, this carries a ringtone request across the
	 * asynchronous permission and settings screens. -1 in either field means no request is
	 * pending.
	 */
	private int pendingTrackIndex = -1;
	boolean showingTrackInfo;
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast instance is reused so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;
	private int toolbarColor = 0xdFFFFFFF;
	private int toolbarTint = 0xdFFFFFFF;
	private static boolean keepScreenOn = true;

	private boolean blinkVisible = false;

	private static ParentChecker helper = new ParentChecker();

	/**
	 * Created while the activity is constructed, so posts run on the main thread. Task listeners
	 * use it to touch dialogs and views from callbacks.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	//endregion

	//region Helpers

	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			final int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			toolbarColor = textColor;
		}
		toolbarTint = toolbarColor;
		final int tintThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (tintThemeRes != 0) {
			toolbarTint = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, tintThemeRes), toolbarColor);
		}

		final ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColor);
		}
		final ImageView stopperView = (ImageView) findViewById(R.id.stop);
		if (stopperView != null) {
			stopperView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing system settings, so the permission
		// is treated as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only a telephony manager reporting PHONE_TYPE_NONE counts as no phone. A missing manager is
	 * treated as a phone, so the ringtone option stays enabled in that case.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setTimeText(final String string) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(string);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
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
	 * For a titled item, the extras are appended in the order artist, album, year, separated by
	 * commas, followed by a space and the uri when hasUri is true. Example: title "Song", artist
	 * "A", no album, year "1999" gives "Song (A, 1999)". An untitled item yields its uri whether
	 * or not hasUri is true, and a null item yields an empty string. Either way the text is
	 * wrapped in the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				title = item.uri;
				if (title == null || title.length() <= 0) {
					message = "";
				} else {
					message = item.uri;
				}
			} else {
				message = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String addInfo = title + " (";
					if (hasArtist) {
						addInfo += artist;
						if (hasAlbum) {
							addInfo += ", " + album;
						}
						if (hasYear) {
							addInfo += ", " + year;
						}
					} else if (hasAlbum) {
						addInfo += album;
						if (hasYear) {
							addInfo += ", " + year;
						}
					} else if (hasYear) {
						addInfo += year;
					}
					addInfo += ")";
					message = addInfo;
				}

				if (item.hasUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives into
	 * onSaveInstanceState.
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

	/**
	 * Requires a bound cache service and a non-empty uri; the file check uses the path the cache
	 * service reports for that uri.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	//endregion

	//region MivorioActivity Methods

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	//endregion

	//region Play Methods

	private boolean isPlayingThisPlaylist() {
		// False whenever the service is not connected or no playlist is loaded. Otherwise
		// isSamePlaylist decides, which may match distinct instances that describe the same list.
		boolean result = false;
		if (audioService != null && playlist != null) {
			final Playlist other = audioService.getPlaylist();
			if (playlist.isSamePlaylist(other)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The current index is moved even when nothing can be played. The item is taken from the
	 * adapter, not the playlist, so a missing adapter or index yields no playback. Playback is
	 * started with startService so it outlives the binding, and the same intent is used to bind
	 * when not yet bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getActionPlay(), null,
						Radio86188.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached view makes updateNowPlaying call setTrackTitle again,
				// because it only sets the title when this reference is null.
				trackTitleView = null;

				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static holder before the service starts,
	 * so the SAVE action can find it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.action.SAVE",
				null, this, Radio86188_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86188_playlist.json");
		Radio86188_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * When the service already holds a different instance of the same list, the current index
	 * moves across. It uses the service's index if it still points at the service's current item,
	 * otherwise it searches the new list by item and then by uri. Example: the service is at index
	 * 2, but its item now sits at index 4 of the new list, so the new list gets index 4. A service
	 * playing a different list is left alone. A service with no list simply receives the new one.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist other = audioService.getPlaylist();
			if (other != null) {
				Playlist.checkState();
				if (!other.equals(playlist)) {
					if (!other.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = other.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's playback state lets the adapter and savePreferences report
				// what the service is actually doing.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	//endregion

	//region Track Info Methods

	private boolean hasNewErrorHtml(String newErrorHtml) {
		return !(newErrorHtml == null || newErrorHtml.equals(lastErrorHtml));
	}

	/**
	 * The loader and pending item are cleared first, so a save after this point no longer records
	 * a fetch in progress. The UI work is posted because the listeners that call this may run off
	 * the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(dialogTrackLoading);

					// Compared by identity with ShoutcastInfo.empty(), the value passed when no
					// station data was fetched.
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
						// With station data, the title gets the current song on a second
						// paragraph, and the station block lists status, listeners, peak, maximum
						// and bitrate, one per line. A streamStatus of 0 reads as offline.
						final String newline = System.getProperty("line.separator");
						if (shoutcast.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + shoutcast.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String boolstatus = Radio86188.this.getString((shoutcast.streamStatus != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String status = boolstatus + newline +
								Radio86188.this.getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newline +
								Radio86188.this.getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newline +
								Radio86188.this.getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newline +
								Radio86188.this.getString(R.string.metadata_bitrate, shoutcast.bitrate);
						trackInfoShoutcast = status;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Live streams carry no artist, album or year here, so those sections are
					// hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackScrollReset();
					showingTrackInfo = true;
					showDialog(dialogTrackInfo);
					hasNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * New dialog content starts at the top; onPrepareDialog scrolls to this offset after layout.
	 */
	void trackScrollReset() {
		trackInfoScrollY = 0;
	}

	//endregion

	//region Permission Methods

	private void requestStoragePermission(final int type, final int trackIndex) {
		pendingRingtoneRequest = type;
		pendingTrackIndex = trackIndex;

		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio86188.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
				case REQUEST_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_EXTERNAL_STORAGE_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the user to the system screen that lets this package modify settings. The return lands
	 * in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the storage
	 * permission for the saved request. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRingtoneRequest = type;
		pendingTrackIndex = trackIndex;

		final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev260045.app438101"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), handler, cancelListener);
	}

	//endregion

	//region Ringtone Methods

	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		final String pathStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(pathStatus)) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	//endregion

	//region Menu Methods

	private Playlist.ShuffleMode getPlaylistMode() {
		// Looks first at the loaded playlist, then at the service's mode, and falls back to
		// SEQUENTIAL when neither is available.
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
	 * The local playlist and the service's playlist can be distinct objects, so both are updated.
	 * The choice is then committed synchronously to the shared preferences file under
	 * PLAYLIST_MODE. A null or empty toast text shows nothing.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode newMode, final String toast) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = newMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Mirrors setPlaylistMode, but the service gets the mode through setRepeatMode and the value
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	//endregion

	//region Toast and Dialog Methods

	private void showToast(final String message) {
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
	 * One listener serves both buttons, so callers branch on the which argument. Dismissing with
	 * back or outside touch calls cancelListener instead.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener handler,
								   final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	//endregion

	//region Misc Methods

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing and only when the service's playlist is this one. In
		// every other case play shows. When both views exist, exactly one is visible.
		final boolean showPausing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPausing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPausing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	//endregion

	//region Broadcast Receiver Classes

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");
					final int typeName = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws for a
					// missing or unknown name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// A new track is starting, so the title comes from the service. The clock
						// is set to blink, and the seek bar and clock reset to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getCurrentTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.start();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Playing:
							updateNowPlaying();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.start();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						// Stopping the blink timer leaves the clock in whatever visibility the
						// last tick set.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
							break;

						// The seek bar is looked up here because it may not have been fetched yet.
						// The title is blanked unless it already shows the no_track text or was
						// never set.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.start();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}

					// Rows are redrawn after any state change so per-row playing indicators follow
					// the service; recyclerView is set in onCreate before receivers exist.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is formatted with TimeFormatter whether or not a seek bar
						// is present.
						final int position = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.mivorio.dev260045.app438101.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}

				} else if ("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped and some other
					// title is showing, the text is blanked, matching the title the Stopped branch
					// sets.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);

				} else if ("com.mivorio.dev260045.app438101.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Receives the results of load, expand, save and error requests sent to the playlist manager
	 * service. A load that fails leads straight to an expansion request.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlayingCurrent can only become true while audioService is non-null, which the
				// later setPlaylist call relies on. It is true when the service has no playlist or
				// the same one.
				boolean wasPlayingCurrent = false;
				if (audioService != null) {
					final Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
						wasPlayingCurrent = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the playlist field is replaced, so it comes from
				// the previous playlist or the service. Repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist tempPlaylist = Radio86188_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshAdapter();
					// The loaded playlist is saved straight back, unlike the expanded case below,
					// whose request already asked the manager to save after expanding.
					savePlaylist();

					if (wasPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}

			} else if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingCurrent = false;
				if (audioService != null) {
					final Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
						wasPlayingCurrent = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist tempPlaylist = Radio86188_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshAdapter();
					if (wasPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Progress is hidden even when the static holder returned no playlist.
				hideRefreshProgress();

			} else if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion failure changes the UI; other statuses are ignored. An
					// unknown status name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
			final String action = intent.getAction();
			if ("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	//endregion

	//region Cache Sync Task

	final class CacheSyncTask extends AsyncTask {
		Radio86188 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When the cache is disabled, every entry still marked cached is unmarked, because
				// the storageReady test fails for all of them.
				final boolean storageReady = CacheSettings.isCacheEnabled();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands for "no current item" when the service plays another
					// playlist, so isSame below is false for every item.
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrent = audioItem.isSameAs(currentItem);
							// Only items the cache already tracks are checked against their files
							// and queue state. Example: a QUEUED, cacheable, non-live item starts
							// downloading when auto-download is allowed. A PLAYING or STREAMING
							// entry that is not the current item is reset to STOPPED.
							if (activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// a downloaded entry whose file is gone is no longer downloaded
								if (cacheItem.cached && !(storageReady && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setCached(uri, false);
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record mirrors the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							// Any other service state leaves the record alone.
							if (samePlaylist && isCurrent) {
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
					// Without the playback service, only the stale-file check is applied; play
					// states are left untouched.
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).cached
									&& !(storageReady && activity.isCachedFilePresent(uri))) {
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
			// Cancelled tasks never refresh the list, even if records changed before cancellation.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//endregion

	//region Service Connections

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// The service object is read from the binder's serviceRef and may be null. When the
		// service already holds a non-empty instance of the same list, this screen adopts that
		// instance so index and state are shared, and the adapter is pointed at it. When the
		// service holds nothing, or an empty list, it receives this playlist. A different list
		// that is playing is left alone.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					final Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist != null && oldPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(oldPlaylist)) {
							playlist = oldPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.updatePlaylist(oldPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// A pending auto-play request waits for the connection because playTrack needs
					// the service.
					if (refreshOnResume) {
						playTrack(0);
						refreshOnResume = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// Asking for the cache file right after connecting lets later cache queries and
			// actions work against this screen's record file.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.requestCache("Radio86188_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			infoHolder = null;
		}
	};

	//endregion

	//region AudioActivity

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {

			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// Flip the value
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Each run reads the position from the service and reschedules itself one second later, but
	 * only while playing, so the loop ends by itself when playback stops. A position of -1 is
	 * shown as "0:00". updateNowPlaying removes pending runs before posting, which keeps a single
	 * loop going.
	 */
	private Runnable progressRunnable = new Runnable() {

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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}

	};

	//endregion

	//region Activity Protected Methods

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneRequest != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRingtoneRequest, pendingTrackIndex);
					}
				} else {
					pendingRingtoneRequest = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_EXTERNAL_STORAGE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus status = Radio86188_PlaylistManager.getStatus(this);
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
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				String messageStr = "";
				if (audioService != null && audioService.isActive()) {
					final String nowPlayingText = audioService.getCurrentTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						messageStr = getString(R.string.listening_to, nowPlayingText);
					}

					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasUri()) {
						if (messageStr.length() > 0) {
							messageStr += " ";
						}
						messageStr += item1.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					final AudioItem item1 = playlist.getCurrentItem();
					messageStr = buildNowPlayingText(item1);
				}

				if (messageStr.length() == 0) {
					messageStr = getString(R.string.listening_to,
							AppUtils.getAppName(Radio86188.this, accentColor));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageStr);
				startActivity(intent);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(Radio86188.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent svc = new Intent(audioService.getActionStop(), null,
							Radio86188.this, audioService.getClass());
					startService(svc);
				}
				handled = true;
				break;

			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saving here records the list position and playlist state before the activity can be
		// stopped or killed.
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == dialogTrackInfo) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View headingView1 = trackInfoView.findViewById(R.id.artist_heading);
				final View lineView1 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView1 != null) headingView1.setVisibility(View.VISIBLE);
					if (lineView1 != null) lineView1.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView1 != null) headingView1.setVisibility(View.GONE);
					if (lineView1 != null) lineView1.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				final View headingView2 = trackInfoView.findViewById(R.id.album_heading);
				final View lineView2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView2 != null) headingView2.setVisibility(View.VISIBLE);
					if (lineView2 != null) lineView2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView2 != null) headingView2.setVisibility(View.GONE);
					if (lineView2 != null) lineView2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				final View headingView3 = trackInfoView.findViewById(R.id.year_heading);
				final View lineView3 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView3 != null) headingView3.setVisibility(View.VISIBLE);
					if (lineView3 != null) lineView3.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView3 != null) headingView3.setVisibility(View.GONE);
					if (lineView3 != null) lineView3.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				final View headingView4 = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View lineView4 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView4 != null) headingView4.setVisibility(View.VISIBLE);
					if (lineView4 != null) lineView4.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView4 != null) headingView4.setVisibility(View.GONE);
					if (lineView4 != null) lineView4.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				final View headingView5 = trackInfoView.findViewById(R.id.description_heading);
				final View lineView5 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView5 != null) headingView5.setVisibility(View.VISIBLE);
					if (lineView5 != null) lineView5.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// scrolling earlier would be clamped to the old content height.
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
					if (headingView5 != null) headingView5.setVisibility(View.GONE);
					if (lineView5 != null) lineView5.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}

		} else if (id == dialogTrackLoading) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A live item whose uri matches lastErrorHtml skips the station query and
					// shows the dialog without station data.
					if (hasNewErrorHtml(item.uri)) {
						pendingTrackItem = item;
						ShoutcastInfoTask.ShoutcastInfoListener listener = new ShoutcastInfoTask.ShoutcastInfoListener() {
							@Override
							public void onTrackInfoLoaded(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onTrackInfoError(String url) {
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoLoader = shoutcastTask;
						shoutcastTask.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					// Both callbacks clear the loader and pending item at once, then post the
					// dialog changes to the main thread through the handler. A null tag title
					// falls back to the item's title.
					TrackInfoTask.TrackInfoTaskListener completion = new TrackInfoTask.TrackInfoTaskListener() {
						@Override
						public void onTrackInfoLoaded(final AudioTags trackInfo) {
							trackInfoLoader = null;
							pendingTrackItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(dialogTrackLoading);
									trackInfoTitle = trackInfo.getTitle() != null ? trackInfo.getTitle() : item.title;
									trackInfoArtist = trackInfo.getArtist();
									trackInfoAlbum = trackInfo.getAlbum();
									trackInfoYear = trackInfo.getYear();
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackScrollReset();
									showingTrackInfo = true;
									showDialog(dialogTrackInfo);
								}
							});
						}

						@Override
						public void onTrackInfoError(String filePath) {
							trackInfoLoader = null;
							pendingTrackItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(dialogTrackLoading);
									Toast.makeText(Radio86188.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
								}
							});
						}
					};
					// Asset paths are relative to the playlist folder when one is set. Example:
					// folder "radio" and uri "a.mp3" open "radio/a.mp3". If the file cannot be
					// opened, the info dialog is shown with the item's own fields.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(completion);
						trackInfoLoader = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(dialogTrackLoading);
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(completion);
						trackInfoLoader = remoteTask;
						remoteTask.execute(new String[]{ item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(dialogTrackLoading);
					}
				});
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(Radio86188.this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev260045.app438101.audio.action.START", null,
					Radio86188.this, AudioService.class);
			intent.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection was never bound, so the cache file was never asked for and the
		// cache menu actions that need the service (cancel) could not run.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev260045.app438101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev260045.app438101.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev260045.app438101.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev260045.app438101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev260045.app438101.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio86188_PlaylistManager.isSavingOrExpanding(Radio86188.this)) {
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//endregion

	//region MivorioActivity Abstract Method Implementations

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);
		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			statusColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(statusColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	//endregion

	//region Overrides

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio86188_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		boolean loadTrack = false;

		if (accentColor == -1) {
			accentColor = AppUtils.getAppId(this);
		}

		if (savedInstanceState != null) {
			// Restore state.

			if (savedInstanceState.getBoolean("ShowingTrackInfo")) {
				showingTrackInfo = true;
			}

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				loadTrack = true;
			}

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

			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnResume = false;

		// A load or expansion is already under way, so the screen waits for its broadcast instead
		// of issuing another. On a fresh start, the expandable flag still has to be computed
		// because nothing was restored.
		if (Radio86188_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio86188_track_types, R.array.Radio86188_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio86188_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

		} else {
			// Now that it is known that playlist is not loading or expanding...
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86188_track_types, R.array.Radio86188_track_files);
			if (playlistExpandable) {
				// Load saved playlist
				needRefreshAction = true;
				// A max age of 0 is requested while a track-info dialog is showing or being
				// fetched; otherwise the saved file may be up to 24 hours old.
				boolean autoLoadLocalOnly = (showingTrackInfo || loadTrack);
				loadPlaylist(autoLoadLocalOnly ? 0L : 86400000L);

			} else {
				// load from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Radio86188/radio_playlist_438101_260045_86188";
				// The directly built playlist uses the same id, expand mode and class name as
				// expandPlaylist, so isSamePlaylist can match it with a service playlist from
				// either path.
				Playlist.PlaylistExpander configured = builder.addTracks(this, R.array.Radio86188_track_files,
						R.array.Radio86188_track_titles, R.array.Radio86188_track_descriptions,
						R.array.Radio86188_track_types);
				configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
				configured.shuffleMode = getPlaylistMode();
				configured.repeatMode = Playlist.RepeatMode.OFF;
				configured.className = getClass().getName();
				playlist = configured.build();
				refreshAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case dialogTrackInfo:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = trackInfoBuilder.setCancelable(true).setView(trackInfoView)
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

			case dialogTrackLoading:
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(dialogTrackLoading);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action stays in the options menu only when shareOnActionBar is set; otherwise
		// the item is removed.
		if (shareOnActionBar) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			int group = item.getGroupId();
			switch (group) {
				case 1: //setToRingtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
						}
					}
					break;

				case 2: //setToSound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
						}
					}
					break;

				case 3: //setToAlarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_EXTERNAL_STORAGE_ALARM, index);
						} else {
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM, index);
						}
					}
					break;

				case 4: // share
					Intent sendIntent = null;
					if (shareEnabled) {
						if (playlist != null) {
							final AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String messageStr = buildNowPlayingText(item1);
								if (messageStr.length() == 0) {
									messageStr = getString(R.string.listening_to,
											AppUtils.getAppName(this, accentColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, messageStr);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				case 6: // Track info
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						boolean isStream = false;
						if (audioItem != null) {
							if (audioItem.source.isLive()) {
								isStream = true;
							}
							pendingTrackItem = audioItem;
							showDialog(dialogTrackLoading);
						}
					}
					break;

				// Downloads with autoplay set to true; group 12 below does the same with autoplay
				// false. Non-cacheable and live items are skipped.
				case 11:
					if (playlist != null) {
						AudioItem audioItem1 = playlist.getItem(index);
						if (audioItem1 != null) {
							final boolean downloadable = audioItem1.isCacheable();
							if (downloadable) {
								if (!audioItem1.source.isLive()) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem1.uri, false, true);
									} else {
										Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem1.uri);
										intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem1 = playlist.getItem(index);
						if (audioItem1 != null) {
							final boolean downloadable = audioItem1.isCacheable();
							if (downloadable) {
								if (!audioItem1.source.isLive()) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem1.uri, false, false);
									} else {
										Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem1.uri);
										intent.putExtra("com.mivorio.dev260045.app438101.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;

				case 13: // Cancel Download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem1 = playlist.getItem(index);
						if (audioItem1 != null) {
							audioCacheService.cancelDownload(audioItem1.uri);
						}
					}
					break;

				case 14: // Play
					playTrack(index);
					break;

				case 15:
					playTrack(index);
					break;

				// Pause and stop act only when the service holds this playlist and the row is
				// playable.
				case 16: // Pause
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent svc = new Intent(audioService.getActionPause(), null,
									Radio86188.this, audioService.getClass());
							startService(svc);
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent svc = new Intent(audioService.getActionStop(), null,
									Radio86188.this, audioService.getClass());
							startService(svc);
						}
					}
					break;

				case 18:
					// Clear Progress
					if (audioService != null && playlist != null) {
						// When the row belongs to the list the service is playing, the player is
						// released before the saved progress is zeroed. For any other list, only
						// the stored progress is reset, and only with a bound cache service.
						boolean modified = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.release();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(index), 0);
							}
							modified = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(index), 0);
								modified = true;
							}
						}
						if (modified) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete Downloaded Copy
					if (playlist != null) {
						final AudioItem audioItem1 = playlist.getItem(index);
						if (audioItem1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem1.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev260045.app438101.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", audioItem1.uri);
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
		return handled;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {

			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent svc = new Intent(audioService.getActionPlay(), null,
							Radio86188.this, audioService.getClass());
					final int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					svc.putExtra("com.mivorio.dev260045.app438101.extra.TRACK_INDEX", index);
					svc.putExtra("com.mivorio.dev260045.app438101.extra.PLAYER_TYPE", 3);
					startService(svc);
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent svc = new Intent(audioService.getActionPause(), null,
							Radio86188.this, audioService.getClass());
					startService(svc);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent svc = new Intent(audioService.getActionStop(), null,
							Radio86188.this, audioService.getClass());
					startService(svc);
				}

			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent svc = new Intent(audioService.getActionRewind(), null,
							Radio86188.this, audioService.getClass());
					startService(svc);

				} else if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent svc = new Intent(audioService.getActionSkip(), null,
							Radio86188.this, audioService.getClass());
					startService(svc);

				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				// A missing repeat mode counts as OFF, and taps cycle OFF, ONE_TRACK, ALL_TRACKS,
				// then back to OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	//endregion

	//region Abstract Implementations

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored, including RecyclerView.NO_POSITION (-1) for rows no
		// longer bound.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				final int groupId = 6;
				menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone
			if (ringtoneEnabled && hasPhoneService()) {
				final int groupId = 1;
				menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Notification Sound
			if (notificationEnabled) {
				final int groupId = 2;
				menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// Alarm Sound
			if (alarmEnabled) {
				final int groupId = 3;
				menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share
			if (shareEnabled) {
				final int groupId = 4;
				menu.add(groupId, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	//endregion

	//region Misc Methods

	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.action.LOAD",
				null, this, Radio86188_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86188_playlist.json");
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. The list is then
	 * scrolled to the row that savePreferences stored. A pending auto-play starts the first track
	 * when the service is stopped, or paused on a different list.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {

				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio86188));

			} else {
				final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.updatePlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshOnResume && playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(oldPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				refreshOnResume = false;
			}
		}
	}

	/**
	 * The manager's static holder is seeded with an empty playlist carrying this list's id and
	 * modes. The resource array ids let the service fill it, and the result is saved once
	 * expanded. Progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio86188_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Radio86188/radio_playlist_438101_260045_86188";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio86188_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86188_track_files);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86188_track_titles);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86188_track_descriptions);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86188_track_types);
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", "Radio86188_playlist.json");
		intent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * If the menu item does not exist yet, the request is only recorded, and onCreateOptionsMenu
	 * shows the progress once it does.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			refreshProgressShown = false;
		} else {
			refreshProgressShown = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgressShown = false;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, in the same
	 * activity preferences that refreshAdapter reads. The playlist's state name and current index
	 * are stored with it.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);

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
	 * Acts only while the service plays this playlist. The title is refreshed only after the title
	 * view reference was dropped by playTrack or onStop. The clock shows the service position or
	 * "0:00", and the one-second progress loop is restarted while playing.
	 */
	private void updateNowPlaying() {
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
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	//endregion

}
