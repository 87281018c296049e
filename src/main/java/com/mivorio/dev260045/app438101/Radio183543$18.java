/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio183543$18 implements Runnable {

	final Radio183543 radio;

	Radio183543$18(Radio183543 _radio) {

		radio = _radio;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
