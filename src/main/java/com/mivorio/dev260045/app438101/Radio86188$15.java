/*
 * Passes the result of a stream-stats lookup for one audio item to Radio86188, which shows the
 * stats next to the item.
 */
package com.mivorio.dev260045.app438101;

// Resolve listener used when showing track info for an item
final class ItemResolveListener implements StreamStatsResolver.ResolveListener
{
	final Radio86188 radio;
	final AudioItem item;

	ItemResolveListener(Radio86188 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatsResolved(StreamStats stats)
	{
		radio.showTrackInfo(item, stats);
	}
	
	@Override
	public final void onResolveError(String desc, int code)
	{
		// Only codes -3 and -1 store the description in lastErrorHtml; any other code is ignored.
		switch(code) {
			case -3:
			case -1:
				radio.lastErrorHtml = desc;
				break;
		}
	}
}
