package com.mivorio.dev260045.app438101;

import android.content.Context;

/**
 * The app's own name, for the texts the screens share.
 */
public final class AppUtils {
	private AppUtils() {
	}

	/** The resource id of the app's label (0 when the manifest gives the label as plain text). */
	public static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from the label resource that {@link #getAppId} gave, else the manifest's label. */
	public static String getAppName(Context context, int appId) {
		// labelRes is 0 for a plain-text label, and getString(0) would throw, so loadLabel reads
		// that text instead.
		if(appId != 0) {
			return context.getString(appId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
