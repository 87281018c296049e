package com.mivorio.dev260045.app438101;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this build: no ad is ever loaded or shown.
 * The screens and InterstitialHelperBase call it as they would call the real one, and go on as if
 * no ad were available.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would put a content ad into the screen's ad layout; there is none, so the layout is hidden. */
	public static void setupAds(Activity activity, LinearLayout adLayout) {
		// A null layout is skipped, so a screen without an ad area can pass null.
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	/** Would load fresh ads when a screen comes back; there are none to load. */
	public static void onActivityRestart() {
	}

	/** Would let the next interstitial be scheduled once one is done; there are none. */
	public static void onInterstitialDone() {
	}
}
