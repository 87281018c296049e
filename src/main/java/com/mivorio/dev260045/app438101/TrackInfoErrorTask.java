/*
 * Removes dialog 3 and shows a long toast with the no_track_info string on the owner.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    
    final Radio86194 owner;
    
    TrackInfoErrorTask(final Radio86194 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
