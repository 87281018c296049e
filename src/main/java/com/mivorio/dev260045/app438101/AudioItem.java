package com.mivorio.dev260045.app438101;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: what it is called, where it is played from and what kind of source
 * that is. Parcelable, so the playback service can send the current item with its broadcasts.
 */
public class AudioItem implements Parcelable {
	/** Where a track comes from, named by the screens' track type arrays. */
	public enum Source {
		/** a file in the app's assets */
		ASSET,
		/** a remote file, which may be cached */
		FILE,
		/** a live stream */
		STREAM,
		/** a remote playlist file (.pls/.m3u) that expands into its streams */
		PLAYLIST;

		public boolean isLive() {
			// Only STREAM counts as live, so only streams are never offered seeking by
			// AudioPlayer.
			return this == STREAM;
		}

		/**
		 * The source named by a track type ("asset", "file", "stream", "playlist", any case); an
		 * empty or unknown type is told from the file: a remote .pls/.m3u is a playlist, another
		 * remote file a file, anything else an asset.
		 */
		static Source fromType(String type, String file) {
			if (type != null) {
				// The type is trimmed and matched by enum name in any case: " Stream " gives
				// STREAM.
				for (Source s : values())
					if (s.name().equalsIgnoreCase(type.trim()))
						return s;
			}
			// Lower-cased once, so an upper-case scheme or a .PLS ending matches too.
			String f = file == null ? "" : file.toLowerCase();
			if (f.startsWith("http://") || f.startsWith("https://")) {
				// Query and fragment are cut off first, so a .m3u path followed by ?x=1 still
				// counts as a playlist.
				String path = f.replaceAll("[?#].*$", "");
				return path.endsWith(".pls") || path.endsWith(".m3u") ? PLAYLIST : FILE;
			}
			// Anything without an http or https scheme, a null file included, is taken as an asset
			// path.
			return ASSET;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item with no uri: it is the same as no other item. */
	public static AudioItem empty() {
		// Source FILE but no uri, so isCacheable is false and isSameAs never matches it.
		return new AudioItem(null, "", "", Source.FILE);
	}

	public boolean hasUri() {
		return uri != null && uri.length() > 0;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Only remote files are cached; live streams and assets are not. */
	public boolean isCacheable() {
		return source == Source.FILE && hasUri();
	}

	/** The same track: same uri and source. Items without a uri are the same as none. */
	public boolean isSameAs(AudioItem other) {
		// Both uri and source must match: one URL as FILE and as STREAM counts as two tracks.
		return other != null && hasUri() && uri.equals(other.uri) && source == other.source;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null a gives false, and so does a null b.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel; source is written by name, so it must not be
		// null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so they are read as uri, title,
			// description, source, in the order written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
