/*
 * Shows track info dialog 2 built only from the item's title and description, after closing dialog
 * 3, clearing any pending lookup and preparing the dialog.
 */
package com.mivorio.dev260045.app438101;

final class TrackInfoFallbackRunnable implements Runnable
{

    final Radio86209 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio86209 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio86209.clearPendingTrackInfo(activity);
        Radio86209.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        // Fields with no source here are set to empty strings, which replaces any values left from
        // a previous track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio86209.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
