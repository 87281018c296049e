/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86148$18
        implements Runnable {
    final Radio86148 radio;

    Radio86148$18(Radio86148 radio0) {
        super();
        radio = radio0;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
