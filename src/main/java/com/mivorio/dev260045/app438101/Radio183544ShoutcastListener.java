package com.mivorio.dev260045.app438101;

/**
 * Receives the result of a Shoutcast lookup for one item; an error records the URL and shows the
 * item's own info.
 */
final class Radio183544ShoutcastListener implements ShoutcastInfoTask.ShoutcastInfoListener
{
	final Radio183544 owner;
	final AudioItem item;

	Radio183544ShoutcastListener(Radio183544 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Both callbacks end in showTrackInfo for the same item; only the info argument differs.
	 */
	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo sci)
	{
		owner.showTrackInfo(item, sci);
	}

	@Override
	public final void onTrackInfoError(String html)
	{
		// The task gives no error code: every error keeps the URL, and the dialog still opens.
		owner.lastBadHtml = html;
		owner.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
