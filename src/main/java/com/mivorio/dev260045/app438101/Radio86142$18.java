/*
 * Closes dialog 3 and shows the unable-to-get-track-info text as a long toast, with the owner as
 * the Context.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86142$18 implements Runnable
{
	final Radio86142 owner;

	Radio86142$18(Radio86142 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
