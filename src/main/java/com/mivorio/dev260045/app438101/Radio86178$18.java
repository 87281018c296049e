package com.mivorio.dev260045.app438101;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast when the track info cannot be fetched.
 */
final class Radio86178$18 implements Runnable {
    final Radio86178 this$0;

    Radio86178$18(Radio86178 radio86178) {
        this.this$0 = radio86178;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
