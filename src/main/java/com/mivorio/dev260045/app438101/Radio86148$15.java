/*
 * Callback for a Shoutcast info load tied to one AudioItem: a loaded track is shown together with
 * that item, and the error text for codes -3 and -1 is stored in hasNewHtml.
 */
package com.mivorio.dev260045.app438101;

final class Radio86148$15 implements ShoutcastInfoTask.LoadCallback {
    final Radio86148 radio;
    final AudioItem item;

    Radio86148$15(Radio86148 radio0, AudioItem audioitem) {
        super();
        radio = radio0;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo shoutcastinfo) {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Any other error code is ignored.
        switch (i) {
            case -3:
            case -1:
                radio.hasNewHtml = s;
                break;
        }
    }
}
