/*
 * Removes dialog 3 from Radio86188 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio86188 radio;

    TrackInfoErrorRunnable(Radio86188 radio)
    {
        this.radio = radio;
    }
    
    @Override
	public final void run()
	{
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
