package com.mivorio.dev260045.app438101;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the info of one track off the main thread and reports it on the main thread, unless the
 * task was cancelled first. A source that can't be read, or gives no info, is reported as an error
 * naming the source.
 *
 * @param <Params> what the track is read from
 * @param <Result> the info read
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** Gets the tags of a track file. */
	public interface TrackInfoTaskListener {
		void onTrackInfoLoaded(AudioTags trackInfo);

		void onTrackInfoError(String filePath);
	}

	private String source;

	/** Reads the info, or gives null when the source holds none. */
	protected abstract Result read(Params param) throws IOException;

	protected abstract void onLoaded(Result result);

	protected abstract void onError(String source);

	@Override
	protected final Result doInBackground(Params... params) {
		// Recorded before reading, so onError can name the source even when read throws. A null
		// param becomes "null".
		source = String.valueOf(params[0]);
		try {
			return read(params[0]);
		}
		catch(IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		// Not called at all if the task was cancelled; AsyncTask runs onCancelled instead.
		if(result != null) {
			onLoaded(result);
		}
		else {
			onError(source);
		}
	}

	/** The tags that a retriever set to a source finds. */
	static AudioTags readTags(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a tag the source lacks, so any of the four may be null.
		return new AudioTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
