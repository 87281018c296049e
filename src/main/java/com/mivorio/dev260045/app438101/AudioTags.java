package com.mivorio.dev260045.app438101;

/**
 * The tags read from a track file; each is null when the file has none.
 */
public class AudioTags {
	private final String title;
	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Package-private, so only code in this package builds tags; any argument may be null for a
	 * missing tag.
	 */
	AudioTags(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
