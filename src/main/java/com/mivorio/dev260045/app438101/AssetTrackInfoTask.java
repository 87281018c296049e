/*
 * Reads the tags of one asset track by pointing a MediaMetadataRetriever at the asset descriptor
 * and turning it into AudioTags through the inherited readTags. It passes the result, or the
 * failed file's name, to the listener given at construction.
 */
package com.mivorio.dev260045.app438101;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track among the app's assets. The task closes the descriptor it is given.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioTags> {
	private final TrackInfoTaskListener listener;

	public AssetTrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioTags read(AssetFileDescriptor file) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		finally {
			// Runs whether reading succeeded or threw, so neither the retriever nor the descriptor
			// is left open.
			retriever.release();
			file.close();
		}
	}

	@Override
	protected void onLoaded(AudioTags tags) {
		listener.onTrackInfoLoaded(tags);
	}

	@Override
	protected void onError(String file) {
		listener.onTrackInfoError(file);
	}
}
