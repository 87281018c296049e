package com.mivorio.dev260045.app438101;

import android.app.Activity;

/**
 * The shared lifecycle tracker: screens report their stop here, so the app knows which of its
 * screens went out of sight last.
 */
final class ActivityLifecycle {
	/**
	 * Null until a screen first stops; volatile, so any thread reads the latest class name
	 * written.
	 */
	static volatile String lastStopped;

	private ActivityLifecycle() {
	}

	static void onActivityStopped(Activity activity) {
		lastStopped = activity.getClass().getName();
	}
}
