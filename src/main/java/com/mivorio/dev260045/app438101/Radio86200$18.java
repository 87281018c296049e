/*
 * Removes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86200$18
	implements Runnable
{

	final Radio86200 radio;

	Radio86200$18(Radio86200 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
