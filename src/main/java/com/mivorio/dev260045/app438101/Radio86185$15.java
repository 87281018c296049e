/*
 * Callback for a ShoutcastInfoTask bound to one AudioItem. On success it passes the item and the
 * result to Radio86185.access$2800. On error codes -3 and -1 it stores the error text in
 * lastErrorHtml, and it ignores all other codes.
 */
package com.mivorio.dev260045.app438101;

final class Radio86185$15 implements ShoutcastInfoTask.LoadCallback {
    final Radio86185 outer;
    final AudioItem item;

    Radio86185$15(Radio86185 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo track) {
        Radio86185.access$2800(this.outer, this.item, track);
    }

    @Override
    public final void onError(String internalError, int isLoadError) {
        switch (isLoadError) {
            case -3:
            case -1: {
                this.outer.lastErrorHtml = internalError;
            }
        }
    }
}
