package com.mivorio.dev260045.app438101;

/** Where an interstitial ad is in its life, as InterstitialHelperBase.getState() reports it. */
public final class InterstitialState {
	/**
	 * Values start at 1, so 0 matches none of these states.
	 */
	public static final int LOADING = 1;
	public static final int SHOWING = 2;
	public static final int DISMISSED = 3;
	/** Not shown because ads are held back for now: the waiting callback runs at once. */
	public static final int SUPRESSED = 4;

	private InterstitialState() {
	}
}
