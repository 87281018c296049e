/*
 * Receives the outcome of a TrackInfoTask for one item and updates the Radio86209 activity. On
 * success it closes dialog 3, clears the task and pending item, fills the track info fields from
 * the tags and the item, and shows dialog 2. On error it clears the same two references and posts
 * TrackInfoFailedRunnable to the activity's handler.
 */
package com.mivorio.dev260045.app438101;

final class TrackInfoReadyListener implements TrackInfoTask.TrackInfoTaskListener
{

    final Radio86209 activity;
    final AudioItem item;

    TrackInfoReadyListener(Radio86209 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(AudioTags trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Null tags still open the dialog with the title and description, with artist, album and
        // year left blank.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        // Resetting the scroll position makes the dialog open at the top for the new track.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }

    @Override
    public final void onTrackInfoError(String path)
    {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        // Dialog removal and the toast are posted to the activity's handler, so they run on the
        // handler's thread rather than inside this callback.
        activity.handler.post(new TrackInfoFailedRunnable(activity));
    }
}
