package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev260045.app438101.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each radio screen opened from the launcher and driven as a user would, with the real playback, cache
 * and playlist services behind it and the stations of stubs/www served on the fixed port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {
	/** The screen fields that offer the ringtone, notification and alarm sounds, as most screens name them. */
	private static final String[] SOUND_FLAGS = { "ringtoneEnabled", "notificationEnabled", "alarmEnabled" };
	/** How a screen titles a file's track info: by its title tag (%2$s) or its playlist title (%1$s). */
	private static final String TAG_TITLE = "%2$s";
	/**
	 * The playlist title alone, with no tags.
	 */
	private static final String OWN_TITLE = "%1$s";

	/**
	 * A row per screen: its name (class, manager, resources and files are named after it), the
	 * names of its ringtone, notification and alarm flags, and how it titles a file's track info
	 * (null: it shows no tags, only the file's own title and description, and no toast).
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Radio86142", SOUND_FLAGS, TAG_TITLE },
				{ "Radio86145", SOUND_FLAGS, TAG_TITLE },
				{ "Radio86148", new String[] { "ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled" }, TAG_TITLE },
				{ "Radio86151", new String[] { "canSetRingtone", "canSetNotification", "canSetAlarm" }, "%1$s\n\n%2$s" },
				{ "Radio86154", new String[] { "showRingtoneMenu", "showNotificationMenu", "showAlarmMenu" }, null },
				{ "Radio86157", SOUND_FLAGS, null },
				{ "Radio86160", SOUND_FLAGS, OWN_TITLE },
				{ "Radio86166", SOUND_FLAGS, OWN_TITLE },
				{ "Radio86172", new String[] { "ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled" }, TAG_TITLE },
				{ "Radio86175", new String[] { "ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled" }, TAG_TITLE },
				{ "Radio86178", SOUND_FLAGS, TAG_TITLE },
				{ "Radio86182", SOUND_FLAGS, OWN_TITLE },
				{ "Radio86185", new String[] { "ringtoneEnabled", "notificationSoundEnabled", "alarmSoundEnabled" }, TAG_TITLE },
				{ "Radio86188", SOUND_FLAGS, TAG_TITLE },
				{ "Radio86191", new String[] { "ringtoneMenuEnabled", "notificationMenuEnabled", "alarmMenuEnabled" }, TAG_TITLE },
				{ "Radio86194", SOUND_FLAGS, TAG_TITLE },
				{ "Radio86197", SOUND_FLAGS, OWN_TITLE },
				{ "Radio86200", new String[] { "ringtoneMenuEnabled", "notificationMenuEnabled", "alarmMenuEnabled" }, TAG_TITLE },
				{ "Radio86203", new String[] { "ringtoneAllowed", "notificationAllowed", "alarmAllowed" }, TAG_TITLE },
				{ "Radio86206", SOUND_FLAGS, OWN_TITLE },
				{ "Radio86209", new String[] { "ringtoneAllowed", "notificationAllowed", "alarmAllowed" }, OWN_TITLE },
				{ "Radio183543", SOUND_FLAGS, TAG_TITLE },
				{ "Radio183544", SOUND_FLAGS, OWN_TITLE },
		});
	}

	/** The live station's title, from the station's own .pls that every screen's playlist names. */
	private static final String LIVE_TITLE = "Radio 86142 live";
	private final String name;
	private final String[] soundFlags;
	private final String fileTitle;
	private final Class<? extends MivorioActivity> screenClass;
	private final Class<? extends IntentService> managerClass;
	private String showTitle;
	private String[] descriptions;

	@SuppressWarnings("unchecked")
	public RadioScreensTest(String name, String[] soundFlags, String fileTitle) throws ClassNotFoundException {
		this.name = name;
		this.soundFlags = soundFlags;
		this.fileTitle = fileTitle;
		screenClass = (Class<? extends MivorioActivity>) Class.forName("com.mivorio.dev260045.app438101." + name);
		managerClass = (Class<? extends IntentService>) Class.forName("com.mivorio.dev260045.app438101." + name + "_PlaylistManager");
	}
	private static final String LIVE = "http://127.0.0.1:8765/;";
	/**
	 * The show's address in every screen's playlist; the share and cache checks expect exactly
	 * this.
	 */
	private static final String SHOW = "http://127.0.0.1:8765/show.mp3";
	private StationServer stations;

	/**
	 * Service intents taken from Robolectric but not yet asked for; startedService looks here
	 * first.
	 */
	private final List<Intent> started = new ArrayList<>();
	private Application app;
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<? extends MivorioActivity> controller;
	private MivorioActivity screen;

	@After
	public void stopStations() {
		stations.stop();
	}

	/** Opens the screen from the launcher; its playlist is expanded from the station's .pls. */
	@Before
	public void openFromLauncher() throws Exception {
		stations = StartLauncher.startStations();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run at once on the calling thread, so their results are in place when the
		// call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// Every source is 600000 ms (10 minutes) long and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// The intent must match the screen's bind intent, START action included, or the bind finds
		// no service.
		bindable(new Intent("com.mivorio.dev260045.app438101.audio.action.START", null, app, AudioService.class), audio.get());
		bindable(new Intent(app, AudioCacheService.class), cache.get());

		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView entries = (ListView) launcher.findViewById(android.R.id.list);
		// The entry is found by its title, not its position, so the launcher's order doesn't
		// matter.
		shadowOf(entries).performItemClick(Arrays.asList(StartLauncher.entries(launcher)).indexOf(launcher.getString(resource(name + "_activity_title", "string"))));
		// Title 1 is the show; row 0's shown title comes from the station's .pls instead.
		showTitle = launcher.getResources().getStringArray(resource(name + "_track_titles", "array"))[1];
		descriptions = launcher.getResources().getStringArray(resource(name + "_track_descriptions", "array"));
		controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		idle();
		runPlaylistManager("LOAD"); // no saved playlist yet: the screen asks for an expand
		runPlaylistManager("EXPAND"); // which saves the expanded playlist too
	}

	/** Lets the screen bind the service with that intent (Robolectric binds no real service). */
	private void bindable(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	private int resource(String resourceName, String type) {
		return app.getResources().getIdentifier(resourceName, type, app.getPackageName());
	}

	private Field field(String fieldName) throws NoSuchFieldException {
		Field field = screenClass.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next service the app started of the given kind (others are kept for later). */
	private Intent startedService(Class<? extends Service> type) {
		// Robolectric hands out each started service once, so all of them are kept here and none
		// is lost when another kind is asked for.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
		}
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				// The method returns right after the removal, so the loop's iterator is never used
				// after the list changes.
				started.remove(intent);
				return intent;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " started");
	}

	/** Runs an IntentService's next job as its worker thread would, then lets broadcasts arrive. */
	private void runIntentService(Class<? extends IntentService> type, String action) throws Exception {
		Intent intent = startedService(type);
		if (action != null) {
			assertTrue(intent.getAction(), intent.getAction().endsWith(action));
		}
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// A fresh service instance for every job.
		handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
		idle();
	}

	private void runPlaylistManager(String action) throws Exception {
		runIntentService(managerClass, action);
	}

	/** Delivers the screen's next command to the playback service. */
	private void runAudio() {
		Intent command = startedService(AudioService.class);
		while (command.getAction().endsWith("audio.action.START")) { // Robolectric lists the binds too
			command = startedService(AudioService.class);
		}
		audio.withIntent(command).startCommand(0, 1);
		idle();
	}

	private void click(int id) {
		assertTrue(screen.findViewById(id).performClick());
		runAudio();
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list needs exact sizes before it lays out rows; a row beyond the 800 px would have
		// no holder, and this would throw.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the entry with the given title from its context menu. */
	private void chooseFromRowMenu(int index, int title) {
		assertTrue(row(index).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Matched by the shown text, since the dialog's list carries no menu ids.
			if (entries.getItem(i).toString().equals(screen.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(screen.getString(title) + " not in the menu");
	}

	/** The screen's handler for a context menu entry that its menu doesn't offer. */
	private void contextAction(int group, int index) {
		// The group picks the action (see the callers); item 1 is the show's row in every call.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		idle();
	}

	@Test
	public void showsTheStationsAndPlaysThem() {
		assertEquals(screen.getString(resource(name + "_activity_title", "string")), String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
		// The title comes from the .pls, the description from the screen's array.
		assertEquals(LIVE_TITLE + " / " + descriptions[0], text(row(0), R.id.track_name) + " / " + text(row(0), R.id.track_description));
		assertEquals(showTitle, text(row(1), R.id.track_name));

		row(0).performClick();
		runAudio();
		assertTrue(audio.get().isPlaying() && audio.get().isStreaming());
		// the notification, titled with the app's name, opens this screen
		Notification playing = shadowOf(audio.get()).getLastForegroundNotification();
		// getShortClassName gives ".Radio…" for a class in the app's package, so the leading dot
		// is cut off.
		assertEquals(screen.getString(R.string.app_name) + " " + name, playing.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
				+ shadowOf(playing.contentIntent).getSavedIntent().getComponent().getShortClassName().substring(1));
		assertEquals(LIVE_TITLE, text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// 3.5 s played shows as 0:03: whole seconds, rounded down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
		// the time stands still while the screen is stopped, and runs again when it starts
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
		controller.restart().resume();
		idle();
		// The service played on while the screen was stopped: 3.5 + 2 + 1 = 6.5 s, shown as 0:06.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:06", text(screen.getWindow().getDecorView(), R.id.time_current));

		click(R.id.pause);
		assertTrue(audio.get().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.get().isPlaying());
		click(R.id.next);
		assertEquals(showTitle, text(screen.getWindow().getDecorView(), R.id.track_title));
		click(R.id.prev);
		assertEquals(LIVE_TITLE, audio.get().getCurrentTitle());
		click(R.id.stop);
		assertTrue(audio.get().isStopped());
		assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void setsShuffleAndRepeat() {
		row(0).performClick();
		runAudio();
		assertTrue(screen.findViewById(R.id.indicator_shuffle).performClick());
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		assertTrue(screen.findViewById(R.id.indicator_shuffle).performClick());
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
		// each tap on the repeat indicator moves on to the next mode
		String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < modes.length; i++) {
			assertTrue(screen.findViewById(R.id.indicator_repeat).performClick());
			assertEquals(toasts[i] + " " + modes[i], ShadowToast.getTextOfLatestToast() + " " + audio.get().getPlaylist().repeatMode);
		}

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
		// Both modes are kept in the AudioActivity preferences under their enum names.
		assertEquals("SEQUENTIAL ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", "")
				+ " " + screen.getSharedPreferences("com.mivorio.dev260045.app438101.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
	}

	@Test
	public void showsTrackInfo() throws Exception {
		// a live station: the figures of its status page
		chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(LIVE_TITLE + "\n\nSilence - Live at 8765", text(info, R.id.title_text));
		String station = text(info, R.id.shoutcast_text);
		assertTrue(station, station.startsWith("The station is on the air\n") && station.endsWith("Bitrate: 128 kbit/s"));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK clears the flag, so the info can be shown again.
		assertFalse((Boolean) field("showingTrackInfo").get(screen));
		// Android prepares a managed dialog each time it is shown; Robolectric only the first time
		screen.removeDialog(2);

		// a file: its tags, and a toast when they can't be read
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SHOW), new IllegalArgumentException("unreadable"));
		chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
		// Screens that show tags report the failure with a toast; the others never read tags.
		if (fileTitle != null) {
			assertEquals("No track info could be had", ShadowToast.getTextOfLatestToast());
		} else {
			assertEquals(showTitle + " " + descriptions[1], shownInfo());
		}
		screen.removeDialog(2); // a screen may show the item's own info along with the toast
		// reset drops the exception too; otherwise the next read would throw again.
		ShadowMediaMetadataRetriever.reset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SHOW), MediaMetadataRetriever.METADATA_KEY_TITLE, "The Morning Show");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SHOW), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 86142");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SHOW), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
		// TAG_TITLE gives "The Morning Show Radio 86142 2026 " and the description; "%1$s\n\n%2$s"
		// puts the show title, two newlines, then the tag title.
		assertEquals(fileTitle != null ? String.format(fileTitle, showTitle, "The Morning Show") + " Radio 86142 2026 " + descriptions[1]
				: showTitle + " " + descriptions[1], shownInfo());
	}

	/** The fields that the track info dialog shows: title, artist, year, description. */
	private String shownInfo() {
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		List<String> shown = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.year_text, R.id.description_text }) {
			if (info.findViewById(id).getVisibility() == View.VISIBLE) {
				shown.add(text(info, id));
			}
		}
		return String.join(" ", shown);
	}

	@Test
	public void sharesATrack() {
		chooseFromRowMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + showTitle + " " + SHOW, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Download, cancel, play from the cache, set as ringtone/notification/alarm, delete. The
	 * screen's context menu offers none of these (its ringtone, notification and alarm flags are
	 * off and no cache entries are added): their handlers are driven directly, with the flags on.
	 */
	@Test
	public void cachesAndSetsSounds() throws Exception {
		runIntentService(AudioCacheLoader.class, null);
		AudioCacheService service = cache.get();

		// A nonzero pace keeps the download running long enough to be cancelled; pace 0 below lets
		// the second one finish.
		stations.pace = 1000;
		contextAction(12, 1); // download
		assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(SHOW));
		// The downloader works on its own thread; the loop waits at most 2000 × 10 ms, idling the
		// main looper so status updates arrive.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, startedService(FileDownloader.class)).create().startCommand(0, 1);
		for (int i = 0; i < 2000 && service.getStatus(SHOW) != CacheItem.CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			idle();
		}
		contextAction(13, 1); // cancel
		// The cancel reaches the same downloader as a second start command, startId 2.
		downloader.withIntent(startedService(FileDownloader.class)).startCommand(0, 2);
		for (int i = 0; i < 3000 && service.getStatus(SHOW) != CacheItem.CacheState.CANCELLED; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(SHOW));
		stations.pace = 0;

		contextAction(12, 1);
		Robolectric.buildService(FileDownloader.class, startedService(FileDownloader.class)).create().startCommand(0, 1);
		// At most 3000 × 10 ms, that is 30 s, for the whole file.
		for (int i = 0; i < 3000 && !service.isCached(SHOW); i++) {
			Thread.sleep(10);
			idle();
		}
		String path = service.getFilePath(SHOW);
		// Same length as the served file, so the download is complete.
		assertTrue(service.isCached(SHOW) && new File(path).length() == new File(StationServer.ROOT, "show.mp3").length());

		contextAction(15, 1); // play from the cache
		runAudio();
		assertTrue(audio.get().isPlaying());
		// The player's source is the cached file's path, not the show's URL.
		assertEquals(path, audio.get().player.source);

		// a live station can't be a sound; the cached show can
		for (String flag : soundFlags) {
			// Set by reflection; the field names differ by screen (see screens()).
			field(flag).set(screen, true);
		}
		// Storage write and the settings op are granted first, so setting a sound isn't stopped
		// for permission.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream can't be the Alarm sound", ShadowToast.getTextOfLatestToast());
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
		for (int i = 0; i < types.length; i++) {
			chooseFromRowMenu(1, titles[i]);
			// Each choice starts one SetRingtoneService job, which sets that type's default.
			runIntentService(SetRingtoneService.class, null);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}

		contextAction(19, 1); // delete from the cache
		assertFalse(service.isCached(SHOW) || new File(path).exists());
	}

	@Test
	public void savesThePlaylistOnStopLoadsItOnStartAndRefreshesIt() throws Exception {
		File saved = new File(app.getFilesDir(), name + "_playlist.json");
		// The file saved by the expand in setup is removed, so a file after the stop can only come
		// from the SAVE on stop.
		assertTrue(saved.delete());
		controller.pause().stop();
		runPlaylistManager("SAVE");
		assertTrue(saved.isFile());
		controller.destroy();

		// A fresh screen started without the launcher's extras.
		controller = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup();
		screen = controller.get();
		idle();
		runPlaylistManager("LOAD");
		assertEquals(LIVE_TITLE, text(row(0), R.id.track_name));
		runPlaylistManager("SAVE"); // the loaded playlist is saved again, and not expanded
		// Drains every pending service start; none may be an EXPAND.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			assertFalse(String.valueOf(intent.getAction()).endsWith("EXPAND"));
		}

		// a refresh while the show plays keeps the show the service's current track
		row(1).performClick();
		runAudio();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		runPlaylistManager("EXPAND");
		// The show, index 1, is still the service's current track after the expand.
		assertEquals(showTitle + " 1", text(row(1), R.id.track_name) + " " + audio.get().getPlaylist().getCurrentIndex());
	}
}
