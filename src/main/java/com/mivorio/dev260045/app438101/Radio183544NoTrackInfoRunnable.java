/*
 * Closes dialog 3 and shows the no-track-info text as a long toast, which needs the owner to be a
 * Context.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio183544NoTrackInfoRunnable implements Runnable
{
	final Radio183544 owner;

	Radio183544NoTrackInfoRunnable(Radio183544 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.no_track_info, Toast.LENGTH_LONG).show();
	}
}
