package com.mivorio.dev260045.app438101;

/**
 * Receives the result of a Shoutcast lookup for one item; errors only record the returned HTML,
 * nothing is shown.
 */
final class Radio183544$15 implements AudioResolver.LoadCallback
{
	final Radio183544 owner;
	final AudioItem item;

	Radio183544$15(Radio183544 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo sci)
	{
		owner.showTrackInfo(item, sci);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			// Only codes -3 and -1 keep the HTML; every other error code is ignored.
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
