/*
 * Runnable that, when run, removes managed dialog 3 from the given Radio86178 activity and then
 * shows the no_track_info string as a long toast.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86178NoTrackInfoRunnable implements Runnable {
    final Radio86178 owner;

    Radio86178NoTrackInfoRunnable(Radio86178 radio86178) {
        this.owner = radio86178;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
