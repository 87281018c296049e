/*
 * Checks which store link each launcher entry and each store runner starts. The checks run under
 * different device manufacturers and different sets of links that Robolectric's package manager
 * can resolve. handles registers one link at a time, so the links that resolve build up over the
 * second test. Once checkActivities is on, an intent that resolves to nothing is never recorded as
 * started. The manufacturer is a static shadow setting, so it stays set until the test changes it
 * again.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {
	@Test
	public void opensTheStoreLinks() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		// openEntry clicks the launcher row at that position; rows 1 and 2 are the two store
		// entries.
		assertEquals("market://details?id=com.mivorio.dev260045.app438101", PodcastPreferencesTest.openEntry(launcher, 1).getDataString());
		assertEquals("market://developer?id=Mivorio", PodcastPreferencesTest.openEntry(launcher, 2).getDataString());
	}

	@Test
	public void fallsBackAndTakesTheOtherStores() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		// no store app: the web address opens instead
		shadowOf(launcher.getApplication()).checkActivities(true);
		// Only the web address resolves here, so the runner takes it instead of the store scheme.
		handles("http://play.google.com/store/apps/details?id=com.mivorio.dev260045.app438101");
		new Market78832().runIntent(launcher);
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev260045.app438101",
				shadowOf(launcher).getNextStartedActivity().getDataString());

		// From here the amzn link is registered as well, and the next runIntent starts that link.
		ShadowBuild.setManufacturer("Amazon");
		handles("amzn://apps/android?p=com.mivorio.dev260045.app438101");
		new Market78832().runIntent(launcher);
		assertEquals("amzn://apps/android?p=com.mivorio.dev260045.app438101", shadowOf(launcher).getNextStartedActivity().getDataString());
		new Market90899().runIntent(launcher);
		// In the same setup Market90899 starts no activity, and the latest toast carries the
		// failure message.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

		// a Samsung device without the Galaxy store opens nothing; with it, the product page
		ShadowBuild.setManufacturer("samsung");
		new Market78832().runIntent(launcher);
		// The samsungapps link has no handler yet, so the runner starts nothing rather than
		// falling back to the web address that still resolves.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		handles("samsungapps://ProductDetail/com.mivorio.dev260045.app438101");
		new Market78832().runIntent(launcher);
		assertEquals("samsungapps://ProductDetail/com.mivorio.dev260045.app438101", shadowOf(launcher).getNextStartedActivity().getDataString());
	}

	/**
	 * Registers an activity that resolves a VIEW intent on this exact link in the application's
	 * package manager. The package and class names are only needed for resolution and are never
	 * launched.
	 */
	private static void handles(String link) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.Open";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
	}
}
