package com.mivorio.dev260045.app438101;

import android.widget.Toast;

/*package*/final class Radio86175$18
		implements
		Runnable {
	final Radio86175 radio;

	Radio86175$18(final Radio86175 paramRadio86175) {
		radio = paramRadio86175;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.no_track_info, Toast.LENGTH_LONG).show();
	}
}
