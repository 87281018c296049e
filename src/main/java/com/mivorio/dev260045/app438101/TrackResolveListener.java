/*
 * Passes loaded Shoutcast info for the item to Radio86191.showTrackInfo. On error codes -3 or -1
 * it stores the message in lastBadHtml and ignores any other code.
 */
package com.mivorio.dev260045.app438101;

final class TrackResolveListener implements ShoutcastInfoTask.LoadCallback
{

	final Radio86191 radio;
	final AudioItem item;

	TrackResolveListener(Radio86191 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		Radio86191.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = message;
				break;
			default:
				break;
		}
	}

}
