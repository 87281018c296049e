/*
 * Opens the launcher's first entry and checks that it starts PodcastPreferences. It then drives
 * the default play mode preference from Stream to Download through its list dialog, the way a user
 * would. openEntry is shared with MarketLinkTest for clicking launcher rows.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	/** Opens the launcher entry at the given position and returns the intent it started. */
	static Intent openEntry(LauncherActivity launcher, int position) {
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		// The ListView has no child views until it is measured and laid out; 480 by 800 leaves
		// room for the rows that get clicked.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// The position is also passed as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void picksTheDefaultPlayMode() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		Intent started = openEntry(launcher, 0);
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class, started).setup();
		PodcastPreferences screen = controller.get();
		assertEquals("Preferences", screen.getSupportActionBar().getTitle());
		// The mode is read back through PodcastPreferences, so STREAM is the value before any
		// choice is made.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary());

		// the user taps the preference and picks the second choice in its dialog
		RecyclerView list = fragment.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Child 0 of the laid-out preference list is the play mode row, and tapping it opens its
		// choice dialog once the looper runs.
		list.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// No item view is needed; position 1 picks the second choice, Download.
		dialog.getListView().performItemClick(null, 1, 1);
		// Idling lets the choice reach the preference before its summary and stored mode are read.
		ShadowLooper.idleMainLooper();

		assertEquals("Download, then play", playMode.getSummary());
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		controller.pause().stop();
		// Pausing and stopping the controller is what records this class name in
		// ActivityLifecycle.lastStopped.
		assertEquals(PodcastPreferences.class.getName(), ActivityLifecycle.lastStopped);
	}
}
