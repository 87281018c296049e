/*
 * Passes resolver callbacks for one AudioItem to its Radio86160. A ready track goes to
 * access$2800, and a resolved path is kept as lastBadHtml only when the status code is -3 or -1.
 */
package com.mivorio.dev260045.app438101;

final class Radio86160$15 implements AudioResolver.ItemListener
{
    final Radio86160 radio;
    final AudioItem item;

    @Override
    public final void onTrackReady(StreamStats streamstats)
    {
        Radio86160.access$2800(radio, item, streamstats);
    }

    @Override
    public final void onTrackPathResolved(String resolvedItemPath, int statusCode)
    {
        switch (statusCode) {
            case -3:
            case -1:
                radio.lastBadHtml = resolvedItemPath;
                break;
            default:
                break;
        }
    }

    Radio86160$15(Radio86160 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
