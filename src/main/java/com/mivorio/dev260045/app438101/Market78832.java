/*
 * Opens the store page named by a sublink resource string, choosing Amazon, Samsung or Google Play
 * by what MarketLauncher reports and passing each opener an app link and a second, web URL.
 */
package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.widget.Toast;

public class Market78832 {
	public void runIntent(Context context){
		String marketUri = context.getApplicationContext().getResources().getString(R.string.Market78832_sublink);

		if (MarketLauncher.isAmazon()) {
			String amazonAppId = MarketLauncher.amazonAppId(marketUri);

			// An empty Amazon ID shows a toast instead of opening anything.
			if (amazonAppId.length() > 0) {
				MarketLauncher.openLink(context, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLauncher.isSamsung()) {
			String s = MarketLauncher.samsungAppId(context, marketUri);
			// A null or empty Samsung link does nothing, with no toast.
			if (s != null && !s.equals("")) {
				MarketLauncher.openLink(context, s, s);
			}
		} else {
			MarketLauncher.openLink(context, "market://" + marketUri,
					marketUri.startsWith("details?") || marketUri.startsWith("developer?") ? "http://play.google.com/store/apps/" + marketUri : "http://play.google.com/store/" + marketUri);
		}
	}
}
