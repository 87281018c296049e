/*
 * Passes resolver callbacks for one audio item to the Radio86209 activity: Shoutcast info goes to
 * showTrackInfo, and HTML reported with code -1 or -3 is kept as lastBadHtml, while every other
 * code is ignored.
 */
package com.mivorio.dev260045.app438101;

final class ShoutcastItemListener implements AudioResolver.ItemListener
{
    final Radio86209 activity;
    final AudioItem item;

    ShoutcastItemListener(Radio86209 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Radio86209.showTrackInfo(activity, item, shoutcastinfo);
    }

    @Override
    public final void onHtml(String s, int i) {
        switch (i) {
        default:
            return;

        case -1: 
        case -3: 
			activity.lastBadHtml = s;
        	break;
        }
    }
}
