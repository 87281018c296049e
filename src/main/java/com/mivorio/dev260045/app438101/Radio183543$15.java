/*
 * Listener for resolving one AudioItem for Radio183543. A result is handed with the item to
 * access$2800. Error codes -3 and -1 store the failing URL in radio.unresolvedUrl, and any other
 * code is ignored.
 */
package com.mivorio.dev260045.app438101;

/**
 * Callback for resolving an audio item.
 */
final class Radio183543$15 implements AudioResolver.ItemListener {
    final Radio183543 radio;
    final AudioItem item;

    Radio183543$15(Radio183543 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev260045.app438101.AudioResolver.ItemListener#onItemResolved(com.mivorio.dev260045.app438101.StreamStats)
     */
    @Override
    public final void onItemResolved(StreamStats result) {
    
    	Radio183543.access$2800(radio, item, result);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev260045.app438101.AudioResolver.ItemListener#onResolveException(java.lang.String, int)
	 */
	@Override
	public final void onResolveException(String url, int errorCode) {

		switch (errorCode) {
			case -3:
			case -1:
				radio.unresolvedUrl = url;
		}
	}
}
