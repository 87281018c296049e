package com.mivorio.dev260045.app438101;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store links. Amazon devices (Fire tablets) use the Amazon app store and Samsung devices
 * the Galaxy store; the device maker tells which one.
 */
final class MarketLauncher {
	private MarketLauncher() {
	}

	static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isSamsung() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The Amazon store path for a Play store link ("details?id=x" gives "android?p=x"), or "" when
	 * the link names no app.
	 */
	static String amazonAppId(String marketUri) {
		String id = detailsId(marketUri);
		return id == null ? "" : "android?p=" + id;
	}

	/**
	 * The Galaxy store link for a Play store link, or null when the link names no app or nothing
	 * on this device opens Galaxy store links.
	 */
	static String samsungAppId(Context context, String marketUri) {
		String id = detailsId(marketUri);
		if (id == null) {
			return null;
		}
		String link = "samsungapps://ProductDetail/" + id;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return intent.resolveActivity(context.getPackageManager()) != null ? link : null;
	}

	/**
	 * Views uri; when nothing opens it, views fallbackUrl instead.
	 */
	static void openLink(Context context, String uri, String fallbackUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			// The fallback is started without a catch, so it must be a link something on the
			// device opens.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
		}
	}

	private static String detailsId(String marketUri) {
		// Only "details?" links name an app; other store links give null.
		if (!marketUri.startsWith("details?")) {
			return null;
		}
		String id = Uri.parse("market://" + marketUri).getQueryParameter("id");
		return id == null || id.length() == 0 ? null : id;
	}
}
