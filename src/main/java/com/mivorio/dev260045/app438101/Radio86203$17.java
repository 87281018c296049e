/*
 * Does the same as a track-info result with no data: title and description come from val$a, the
 * other track fields are blanked, and dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio86203$17 implements Runnable {

    Radio86203$17(Radio86203 radio86203, AudioItem audioitem) {
        super();
        this$0 = radio86203;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio86203.access$4900(this$0);
        // access$5100 runs here before the fields are set and before trackInfoLoaded becomes true.
        Radio86203.access$5100(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$a.description;
        Radio86203.access$4700(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }

    final Radio86203 this$0;
    final AudioItem val$a;
}
