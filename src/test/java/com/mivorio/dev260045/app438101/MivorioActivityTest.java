/*
 * Checks the up button of MivorioActivity subclasses. A screen whose parent is reachable shows
 * home-as-up. Tapping it starts LauncherActivity with CLEAR_TOP and finishes the screen. A detail
 * screen only finishes, and a screen naming a parent that is no activity of the app gets no up
 * arrow. The nested screens share a content view that holds only a toolbar and fixed answers for
 * the other hooks. Only the parent names and isDetailActivity vary between them.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
	/** A screen as the radio screens are: its parent is the launcher. */
	public static class Screen extends MivorioActivity {
		/**
		 * Each screen class keeps its own static checker, so the parent check for one class is
		 * separate from the other's.
		 */
		private static final ParentChecker parentChecker = new ParentChecker();

		@Override
		protected void setContentView() {
			LinearLayout layout = new LinearLayout(this);
			Toolbar toolbar = new Toolbar(this);
			// The toolbar is built in code, not inflated, so its id has to be set by hand.
			toolbar.setId(R.id.toolbar);
			layout.addView(toolbar);
			setContentView(layout);
		}

		@Override
		public String[] getParentClassNamesArray() {
			// The parent names come from the activity_000_classes array, and the test expects up
			// to lead to LauncherActivity through them.
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable() {
			return parentChecker.check(this, "material");
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Test";
		}

		@Override
		protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
		}
	}

	/**
	 * Same screen with isDetailActivity returning true, so up finishes it without starting any
	 * activity.
	 */
	public static class DetailScreen extends Screen {
		@Override
		protected boolean isDetailActivity() {
			return true;
		}
	}

	/** Its parent is no activity of the app. */
	public static class OrphanScreen extends Screen {
		private static final ParentChecker parentChecker = new ParentChecker();

		@Override
		public String[] getParentClassNamesArray() {
			// This name matches no class of the app, and with it the test expects no home-as-up
			// option.
			return new String[] { "com.mivorio.dev260045.app438101.NoSuchScreen" };
		}

		@Override
		protected boolean isParentReachable() {
			return parentChecker.check(this, "material");
		}
	}

	@Test
	public void upLeadsToTheParentOrClosesADetailScreen() {
		Screen screen = Robolectric.setupActivity(Screen.class);
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP brings back an existing launcher in the task instead of stacking a new one on
		// top.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());

		Screen detail = Robolectric.setupActivity(DetailScreen.class);
		shadowOf(detail).clickMenuItem(android.R.id.home);
		// A detail screen starts nothing on up; finishing is all that happens.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertTrue(detail.isFinishing());

		Screen orphan = Robolectric.setupActivity(OrphanScreen.class);
		assertFalse((orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}
}
