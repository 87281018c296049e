/*
 * Runnable that removes dialog 3 and shows the no_track_info string as a long toast over the radio
 * activity.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86172ToastTask implements Runnable {
		
		private final Radio86172 radio;
		Radio86172ToastTask(Radio86172 radio) {
			this.radio = radio;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.no_track_info, Toast.LENGTH_LONG).show();
		}
		
	}
