/*
 * Removes dialog 3 and shows the no_track_info string as a long toast.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86160NoTrackInfoRunnable
    implements Runnable
{

    final Radio86160 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }

    Radio86160NoTrackInfoRunnable(Radio86160 radio)
    {
        this.radio = radio;
    }
}
