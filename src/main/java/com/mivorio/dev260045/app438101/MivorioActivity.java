package com.mivorio.dev260045.app438101;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the radio screens. It lets the screen set its layout through {@link #setContentView()},
 * puts up the layout's toolbar ({@code R.id.toolbar}) as the action bar when the screen has one,
 * leads Up to the parent named first in {@link #getParentClassNamesArray()} and hands the
 * toolbar's colours to the screen through {@link #onToolbarSwatchReady(int, int)} once the screen
 * has built its views. The screens' dialogs are Activity's own (showDialog, onCreateDialog,
 * onPrepareDialog, removeDialog).
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private Toolbar toolbar;

	/**
	 * Tells whether a screen's parent can be reached by Up: the parent named first in the screen's
	 * class names array must be an activity of this app. The answer is kept per style asked about,
	 * so a screen's static checker asks the package manager once.
	 */
	public static class ParentChecker {
		/**
		 * Keyed only by style: screens of one style that share a checker all get the answer of the
		 * first one asked.
		 */
		private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

		public boolean check(MivorioActivity activity, String style) {
			Boolean reachable = answers.get(style);
			if(reachable == null) {
				String[] parents = activity.getParentClassNamesArray();
				// Resolved through the package manager, so the parent must be an activity declared
				// for this app, not merely a class present.
				reachable = parents != null && parents.length > 0
						&& activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null;
				answers.put(style, reachable);
			}
			return reachable;
		}
	}

	/** Sets the screen's layout (called from onCreate). */
	protected abstract void setContentView();

	/** Class names of the screen's parents, the one Up leads to first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** True when the layout holds an {@code R.id.toolbar} that serves as the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** A detail screen goes back to the screen that opened it on Up instead of to its parent. */
	protected abstract boolean isDetailActivity();

	/** True when the status bar takes the toolbar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The kind of screen, as analytics would name it (no analytics service is part of the app). */
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Gets the toolbar's background colour and the colour to draw on it, each -1 when the screen
	 * should take it from its own theme.
	 */
	protected abstract void onToolbarSwatchReady(int colorPrimary, int colorSecondary);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup below.
		setContentView();
		if(isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// A detail screen shows Up even without a reachable parent, because Up then just
			// closes it.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || getSupportParentActivityIntent() != null);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(toolbar != null) {
			// -1 means "take it from the theme"; an opaque white primary (0xFFFFFFFF) is also -1
			// and is read the same way.
			int colorPrimary = -1;
			TypedValue value = new TypedValue();
			// Only a colour value counts; a reference that resolves to something else leaves -1.
			if(getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
					&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				colorPrimary = value.data;
			}
			// Window.setStatusBarColor exists only from API 21 on.
			if(getHandleCustomWindowColor() && colorPrimary != -1 && Build.VERSION.SDK_INT >= 21) {
				getWindow().setStatusBarColor(colorPrimary);
			}
			// The secondary colour is always -1 here, so screens take it from their theme.
			onToolbarSwatchReady(colorPrimary, -1);
		}
	}

	/**
	 * The screen's title: set as the activity's own, which AppCompat puts on the toolbar (and puts
	 * there again in onPostCreate, over a title set on the toolbar alone).
	 */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ends the screens' menu building once the screen has inflated and pruned its items; with
	 * {@code hideItems} the items stay in the menu but are not shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideItems) {
		if(hideItems) {
			// The items are hidden, not removed, so they stay in the menu to be shown later.
			for(int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		String[] parents = getParentClassNamesArray();
		// With no parent, onCreate shows no Up unless the screen is a detail one, and
		// onSupportNavigateUp only finishes.
		if(parents == null || parents.length == 0 || !isParentReachable()) {
			return null;
		}
		return new Intent().setClassName(this, parents[0]);
	}

	/** Up: a detail screen closes; another screen brings its parent back to the top and closes. */
	@Override
	public boolean onSupportNavigateUp() {
		Intent upIntent = isDetailActivity() ? null : getSupportParentActivityIntent();
		if(upIntent != null) {
			// CLEAR_TOP with SINGLE_TOP brings back the parent already in the task instead of
			// stacking a new copy of it.
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(upIntent);
		}
		// Runs in every case, so a screen with no reachable parent still closes on Up.
		finish();
		return true;
	}
}
