/*
 * Listener bound to one Radio86178 and one AudioItem: stats are passed on with that item through
 * access$2800, while error codes -3 and -1 store the failing url in lastBadHtml and any other code
 * is ignored.
 */
package com.mivorio.dev260045.app438101;

final class Radio86178$15 implements AudioResolver.ItemListener {
    final Radio86178 this$0;
    final AudioItem val$item;

    Radio86178$15(Radio86178 radio86178, AudioItem audioItem) {
        this.this$0 = radio86178;
        this.val$item = audioItem;
    }

    @Override
    public final void onStats(StreamStats stats) {
        Radio86178.access$2800(this.this$0, this.val$item, stats);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
