package com.mivorio.dev260045.app438101;

import android.text.Html;

import java.util.Locale;

/**
 * The figures of a live Shoutcast station, from its v1 status page ({@code /7.html}), whose body
 * is {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * {@link #empty()} is the one "no info" value and is told apart by identity.
 */
public class ShoutcastInfo {
	/**
	 * The one shared "no info" value. It is told apart by identity, so an equal instance built
	 * elsewhere would not count as empty.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the station's source is on air, 0 when it is off. */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The title now playing, "" when the station gives none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** Reads a status page; null when the page is no such page. */
	static ShoutcastInfo parse(String page) {
		String lower = page.toLowerCase(Locale.US);
		int open = lower.indexOf("<body>");
		// Searched from the opening tag on, so a closing tag before it is skipped. With open at -1
		// this searches from 0, and the check below still rejects it.
		int close = lower.indexOf("</body>", open);
		if(open == -1 || close == -1) {
			return null;
		}
		// The limit of 7 leaves commas in the title alone: "3,1,9,50,7,128,A, B" gives the title
		// "A, B".
		String[] fields = page.substring(open + "<body>".length(), close).split(",", 7);
		if(fields.length != 7) {
			return null;
		}
		int[] figures = new int[6];
		try {
			for(int i = 0; i < figures.length; i++) {
				figures[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch(NumberFormatException e) {
			return null;
		}
		// The title comes HTML-escaped; fromHtml turns e.g. "&amp;" back into "&".
		String title = Html.fromHtml(fields[6]).toString().trim();
		return new ShoutcastInfo(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], title);
	}
}
