/*
 * Closes dialog 3 on the Radio86203 it holds and shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86203$18 implements Runnable {

    Radio86203$18(Radio86203 radio86203) {
        super();
        this$0 = radio86203;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio86203 this$0;
}
