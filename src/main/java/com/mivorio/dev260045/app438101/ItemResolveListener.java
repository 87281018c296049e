/*
 * Forwards an item's resolve result to the owner's track info dialog, and for error types -3 and
 * -1 keeps the error text in the owner's lastBadHtml.
 */
package com.mivorio.dev260045.app438101;

final class ItemResolveListener implements ItemListener {
    final Radio86194 owner;
    final AudioItem item;
    
    ItemResolveListener(final Radio86194 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStats result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String error, int errorType) {
        switch (errorType) {
        case -3:
        case -1: {
            owner.lastBadHtml = error;
            break;
        }
        // Other error types are dropped.
        default:
        }
    }
}
