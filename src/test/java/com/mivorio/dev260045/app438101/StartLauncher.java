package com.mivorio.dev260045.app438101;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric (the README's start command): opens the launcher and
 * prints the entries that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
	static String[] entries(LauncherActivity launcher) {
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = String.valueOf(list.getAdapter().getItem(i));
		}
		return titles;
	}

	@Test
	public void start() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		System.out.println("Launcher shows:");
		for (String title : entries(launcher)) {
			System.out.println("  " + title);
		}
	}
}
