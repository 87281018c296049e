/*
 * Closes dialog 3 on the owner and shows a long toast saying that no track information is
 * available.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86166NoTrackInfoRunnable implements Runnable {
	
	Radio86166NoTrackInfoRunnable(Radio86166 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.no_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio86166 owner;
}
