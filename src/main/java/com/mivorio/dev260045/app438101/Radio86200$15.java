/*
 * Callback tied to a Radio86200 and one AudioItem that passes loaded Shoutcast info back to the
 * radio and keeps certain status messages.
 */
package com.mivorio.dev260045.app438101;

final class Radio86200$15
  implements ShoutcastInfoTask.LoadCallback
{
	final Radio86200 radio;
	final AudioItem item;
  
	Radio86200$15(Radio86200 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	  
	}

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastInfo)
  {
    radio.onShoutcastInfoLoaded(item, shoutcastInfo);
  }

  @Override
  public final void onStatus(String s, int what)
  {
	  // Only what values -3 and -1 store the message; all other values are ignored.
	  switch (what) 
	  {
	  case -3:
	  case -1:
		  radio.streamStatusMessage = s;
	  }
  }
}
