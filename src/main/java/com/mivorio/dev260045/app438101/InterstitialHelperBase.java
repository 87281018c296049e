/*
 * Base for interstitial ad helpers: show stores a callback and runs it at most once, either at
 * once when the ad is not shown, is already showing or is still loading, or later from onDismissed
 * or onFailed in a matching state. AdManager.onInterstitialDone is called on each of these paths.
 * Static state follows audio playback: a single receiver records the current item on a Paused
 * broadcast while awaitingAudioItem is set.
 */
package com.mivorio.dev260045.app438101;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	/**
	 * Cleared after running, so later done paths cannot run the same callback again.
	 */
	private Runnable pendingAction;
	
	boolean enabled = true;
	
	static Context appContext;
	static AudioItem currentAudioItem;
	static boolean audioActive;

	static boolean awaitingAudioItem;
	private static AudioServiceReceiver audioStateReceiver;
	
	/**
	 * The null check keeps a second call from registering a duplicate receiver.
	 */
	static void registerAudioReceiver(Context context) {
		if (audioStateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioStateReceiver, filter);
		}
	}
	
	static void unregisterAudioReceiver(Context context) {
		if (audioStateReceiver != null) {
			try {
				context.unregisterReceiver(audioStateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// Cleared even when unregister threw, so the next register creates a fresh receiver.
			audioStateReceiver = null;
		}
	}
	
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	/**
	 * @return the result of showAd; when false, the callback has already been run.
	 */
	public final boolean show(Activity context, Runnable callback) {
		pendingAction = callback;
		
		// When an ad is already showing, the callback runs now and pendingAction becomes null, so
		// the steps below cannot run it again.
		if (getState() == InterstitialState.SHOWING) {
			runPendingAction();
			AdManager.onInterstitialDone();
		}
		
		boolean shown = showAd(context);
		
		// A failed show or a still-loading ad does not hold up the callback.
		if (!shown || (getState() == InterstitialState.LOADING)) {
			runPendingAction();
			AdManager.onInterstitialDone();
		}
		
		return shown;
	}
	
	protected abstract boolean showAd(Activity context);
	
	protected abstract boolean isReadyToShow(Activity context);
	
	protected abstract boolean isLoaded();

	protected abstract int getState();
	
	protected void onShown(Activity context) {}
	
	protected final void onDismissed() {
		// The callback runs only in these two states, but AdManager is told the interstitial is
		// done in every case.
		if ((getState() == InterstitialState.DISMISSED) || (getState() == InterstitialState.SUPRESSED)) {
			runPendingAction();
		}

		AdManager.onInterstitialDone();
	}
	
	protected final void onFailed() {
		if (getState() == InterstitialState.SUPRESSED) {
			runPendingAction();
		}

		AdManager.onInterstitialDone();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev260045.app438101.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String audioServiceStateString = intent.getStringExtra("com.mivorio.dev260045.app438101.extra.STATE");

				// The STATE extra must be the exact name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(audioServiceStateString)) {
					case Paused:
						// Only the first Paused broadcast after the flag is set captures the item.
						if (awaitingAudioItem) {
							currentAudioItem = intent.getParcelableExtra("com.mivorio.dev260045.app438101.extra.CURRENT_ITEM");
							awaitingAudioItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
