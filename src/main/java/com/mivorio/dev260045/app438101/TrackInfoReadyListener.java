package com.mivorio.dev260045.app438101;

final class TrackInfoReadyListener implements TrackInfoListener
{

    final Radio86209 activity;
    final AudioItem item;

    TrackInfoReadyListener(Radio86209 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Removes dialog 3 before showing dialog 2 with the track details. A null trackinfo clears
     * artist, album and year so values from an earlier track do not show.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Radio86209.clearPendingTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, since this path gives only file tag data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio86209.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Radio86209.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
