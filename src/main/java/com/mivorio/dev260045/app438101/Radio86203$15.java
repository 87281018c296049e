/*
 * Receives ShoutcastInfoTask results for the AudioItem val$a on behalf of a Radio86203: messages
 * with the chosen codes are kept in lastInfoHtml, and loaded info is passed with the item to
 * Radio86203.access$2800.
 */
package com.mivorio.dev260045.app438101;

final class Radio86203$15 implements ShoutcastInfoTask.LoadCallback {

    Radio86203$15(Radio86203 radio86203, AudioItem audioitem) {
        super();
        this$0 = radio86203;
        val$a = audioitem;
    }

    @Override
    public final void onMessage(String message, int code) {
        // only these two codes carry a message worth keeping
        switch (code) {
            case -3:
            case -1:
                this$0.lastInfoHtml = message;
                break;
            // A message with any other code is dropped and lastInfoHtml keeps its previous value.
            default:
                break;
        }
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        Radio86203.access$2800(this$0, val$a, shoutcastinfo);
    }

    final Radio86203 this$0;
    final AudioItem val$a;
}
