package com.mivorio.dev260045.app438101;

/**
 * Listener for a station's Shoutcast lookup. A failed lookup keeps the URL and shows the item's
 * own info; a result is shown for the item.
 */
final class Radio86206ShoutcastListener implements ShoutcastInfoTask.ShoutcastInfoListener {
    final Radio86206 radio;
    final AudioItem item;

    Radio86206ShoutcastListener(Radio86206 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoError(String html) {
        // The task gives no state: every failed lookup is kept, and the dialog still opens.
        radio.lastTrackHtml = html;
        // An empty ShoutcastInfo lets a failed lookup reuse the same display path as a loaded one.
        radio.showShoutcastInfo(item, ShoutcastInfo.empty());
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo result) {
        // A loaded result is passed on unchanged.
        radio.showShoutcastInfo(item, result);
    }
}
