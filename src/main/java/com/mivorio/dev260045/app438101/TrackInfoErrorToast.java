/*
 * Posted to the player's handler when track tags can't be read: closes dialog 3 and shows the
 * no_track_info toast for a long duration.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio86197 radio;
	
	TrackInfoErrorToast( Radio86197 radio ) { this.radio = radio; }
	
	@Override
	public final void run() {
     	radio.removeDialog(3);

     	Toast.makeText(radio, R.string.no_track_info, Toast.LENGTH_LONG).show();
     }
}
