package com.mivorio.dev260045.app438101;

/**
 * Listener for resolving a stream. It keeps the last HTML for states -3 and -1 and shows the
 * result for the item.
 */
final class Radio86206$15 implements AudioResolver.ItemListener {
    final Radio86206 radio;
    final AudioItem item;

    Radio86206$15(Radio86206 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStateChanged(String html, int state) {
        switch (state) {
        case -3:
        case -1:
            // Only these two states update the stored HTML. All other states are ignored.
            radio.lastTrackHtml = html;
            break;
        default:
        }
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        radio.showShoutcastInfo(item, result);
    }
}
