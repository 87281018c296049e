package com.mivorio.dev260045.app438101;

import java.util.Locale;

/**
 * Writes a playback position for the time display.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** A position in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String format(int position) {
		// Truncates: 59 999 ms gives "0:59", and 3 725 000 ms gives "1:02:05".
		int seconds = position / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if(hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
