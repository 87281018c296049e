/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86157$18
  implements Runnable
{
  
	final Radio86157 owner;
  
	Radio86157$18(Radio86157 radio)
	{
		owner = radio;
	}
  
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
