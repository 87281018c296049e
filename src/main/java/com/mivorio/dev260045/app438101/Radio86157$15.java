/*
 * Forwards Shoutcast info for one AudioItem to its Radio86157 owner through access$2800, and on
 * error status -3 or -1 stores the HTML in owner.lastBadHtml.
 */
package com.mivorio.dev260045.app438101;

final class Radio86157$15 implements AudioResolver.ItemListener {
	
	final Radio86157 owner;
	final AudioItem item;
	  
	Radio86157$15(Radio86157 radio, AudioItem audioItem)
	{
	  owner = radio;
	    item = audioItem;
	}
	
	@Override
	public final void onInfo(ShoutcastInfo info)
	{
	  Radio86157.access$2800(owner, item, info);
	}
	
	@Override
	public final void onError(String html, int status)
	{
	  switch(status)
	  {
	  case -3:
	  case -1:
	    owner.lastBadHtml = html;
	  }
	}
}
