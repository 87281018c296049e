/*
 * Drives SetRingtoneService directly under Robolectric and checks the two outcomes it broadcasts.
 * A receiver registered in setUp collects every RINGTONE_SET or ERROR broadcast into a list. set()
 * builds the service intent, runs the handler on the test thread and then drains the main looper,
 * so those broadcasts have arrived before the asserts read the list.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a playlist item as the phone's sound, as the screens' ringtone menu asks for it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Broadcasts in the order they arrive; each test reads only the first one.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	private Application app;

	@Before
	public void setUp() {
		// Reports external storage as mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	private void set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
		// The cast picks the String overload of putExtra, so the intent carries an explicit null
		// folder.
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null);
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// onHandleIntent is called on the test thread, so its work is finished when it returns;
		// only the broadcasts it sent can still be waiting in the queue.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Delivers the queued broadcasts to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsCachedFileAsNotificationSound() throws Exception {
		String url = "http://127.0.0.1/sounds/bell.mp3";
		// Writes bytes at the cache path that AudioCacheMap gives for this URL, as if the track
		// had already been downloaded.
		File cached = new File(new AudioCacheMap().generatePath(url));
		cached.getParentFile().mkdirs();
		byte[] sound = { 1, 2, 3, 4 };
		Files.write(cached.toPath(), sound);

		set(new AudioItem(url, "Bell", "", AudioItem.Source.FILE), RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(SetRingtoneService.RINGTONE_SET, heard.get(0).getAction());
		// Reads back the notification default that the service set, and checks that its content
		// matches the four cached bytes.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(sound, in.readAllBytes());
		}
	}

	@Test
	public void answersErrorForTrackNotDownloaded() {
		set(new AudioItem("http://127.0.0.1/sounds/missing.mp3", "Missing", "", AudioItem.Source.FILE), RingtoneManager.TYPE_RINGTONE);

		assertEquals(SetRingtoneService.ERROR, heard.get(0).getAction());
		assertNotNull(heard.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		// An error must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
