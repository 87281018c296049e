/*
 * Closes dialog 3 and shows a long toast with the no-track-info message; TrackInfoReadyListener
 * posts it to the activity's handler when a lookup fails.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Radio86209 activity;

    TrackInfoFailedRunnable(Radio86209 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
