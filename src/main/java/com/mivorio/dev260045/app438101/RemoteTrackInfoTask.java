/*
 * Reads the title, artist, album and year tags of a track at a URL with a MediaMetadataRetriever,
 * on TrackInfoTask's background thread, and passes them to the listener; a failure reaches the
 * listener's error callback with the URL.
 */
package com.mivorio.dev260045.app438101;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, AudioTags> {
	private final TrackInfoTaskListener listener;

	public RemoteTrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioTags read(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		}
		finally {
			// Released in finally, so the retriever is freed even when setDataSource or reading
			// the tags throws.
			retriever.release();
		}
	}

	@Override
	protected void onLoaded(AudioTags tags) {
		listener.onTrackInfoLoaded(tags);
	}

	@Override
	protected void onError(String url) {
		listener.onTrackInfoError(url);
	}
}
