/*
 * Starts the launcher under Robolectric and checks that the entries StartLauncher reports are
 * exactly the launcher_titles string array.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertArrayEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	@Test
	public void listsItsEntries() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		// assertArrayEquals compares length and order, so an extra, missing or reordered entry
		// fails.
		assertArrayEquals(launcher.getResources().getStringArray(R.array.launcher_titles), StartLauncher.entries(launcher));
	}
}
