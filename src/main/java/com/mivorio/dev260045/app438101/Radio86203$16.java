/*
 * Fills the Radio86203 track fields when track info arrives for the AudioItem val$a, then marks
 * the info loaded and shows dialog 2 after closing dialog 3.
 */
package com.mivorio.dev260045.app438101;

final class Radio86203$16 implements TrackInfoListener {

    Radio86203$16(Radio86203 radio86203, AudioItem audioitem) {
        super();
        this$0 = radio86203;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio86203.access$4900(this$0);
        this$0.trackTitle = val$a.title;
        // A null trackinfo still completes: artist, album and genre are blanked while title and
        // description still come from the item.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$a.description;
        Radio86203.access$4700(this$0);
        this$0.trackInfoLoaded = true;
        // Here access$5100 runs only after the fields are filled and trackInfoLoaded is set,
        // unlike in Radio86203$17.
        Radio86203.access$5100(this$0);
        this$0.showDialog(2);
    }

    final Radio86203 this$0;
    final AudioItem val$a;
}
