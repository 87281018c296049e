/*
 * Runnable that closes dialog 3 on the radio and shows the no_track_info string in a long toast.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

/*package*/final class Radio86175NoTrackInfoRunnable
		implements
		Runnable {
	final Radio86175 radio;

	Radio86175NoTrackInfoRunnable(final Radio86175 radio86175) {
		radio = radio86175;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.no_track_info, Toast.LENGTH_LONG).show();
	}
}
