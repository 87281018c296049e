package com.mivorio.dev260045.app438101;

/**
 * Forwards resolver callbacks for one audio item to the owning Radio86145.
 */
final class Radio86145ItemListener implements ShoutcastInfoTask.ShoutcastInfoListener {

	final Radio86145 outer;
	final AudioItem item;
	
	Radio86145ItemListener(Radio86145 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo stats)
	{
		this.outer.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onTrackInfoError(String url)
	{
		// The URL is kept so it is not asked again, and the item is shown without station figures.
		this.outer.lastBadHtml = url;
		this.outer.showTrackInfo(this.item, ShoutcastInfo.empty());
	}
}
