/*
 * Closes dialog 3 and shows a long toast with the no_track_info message.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86145ErrorRunnable implements Runnable {

	final Radio86145 outer;

	Radio86145ErrorRunnable(Radio86145 radio)
	{
		this.outer = radio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.no_track_info, Toast.LENGTH_LONG).show();
	}
}
