/*
 * Removes dialog 3 and shows the no_track_info string as a long toast.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86206NoTrackInfoRunnable implements Runnable {
    final Radio86206 radio;

    Radio86206NoTrackInfoRunnable(Radio86206 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
