package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service's player: one android.media.MediaPlayer for one track. It opens the track
 * from the app's assets, from the audio cache when the file was downloaded, or else from its URL,
 * and starts playing as soon as it is prepared.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {
	/** What the player can do with the track it holds. */
	public enum Feature {
		/** move to a position: not for live streams */
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final MediaPlayer.OnPreparedListener preparedListener;
	/**
	 * Fixed from the item at construction.
	 */
	private final boolean live;
	/**
	 * True only between onPrepared and release.
	 */
	private boolean prepared;
	/** The file or URL the track is played from. */
	public final String source;

	/**
	 * Opens the item; a relative asset is looked up in the playlist's asset folder. Throws
	 * IOException when the source can't be opened.
	 */
	public AudioPlayer(Context context, AudioItem item, String folder, AudioService service) throws IOException {
		this.preparedListener = service;
		this.live = item.source.isLive();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// MediaPlayer holds a partial wake lock while it plays, so playback goes on with the
		// screen off; this needs the WAKE_LOCK permission.
		mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
		try {
			if (item.isAsset()) {
				// A folder "radio" and a uri "a.mp3" give "radio/a.mp3"; a null or empty folder
				// leaves the uri as it is.
				source = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = context.getAssets().openFd(source);
				try {
					mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource returns.
					fd.close();
				}
			} else {
				// A new AudioCacheMap holds no items; it is used only for its default folder and
				// the name derived from the URL.
				File cached = item.isCacheable() ? new File(new AudioCacheMap().generatePath(item.uri)) : null;
				source = cached != null && cached.isFile() ? cached.getPath() : item.uri;
				// A leading slash means a local file path; anything else is parsed as a URI.
				if (source.startsWith("/"))
					mediaPlayer.setDataSource(source);
				else
					mediaPlayer.setDataSource(context, Uri.parse(source));
			}
		} catch (IOException | RuntimeException e) {
			// Released here because the caller gets no player to release; runtime exceptions from
			// setDataSource are wrapped in IOException.
			mediaPlayer.release();
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	public boolean supports(Feature feature) {
		// Seeking is offered only for a track that is not live and only once it is prepared.
		return feature == Feature.SEEK_TO && !live && prepared;
	}

	public void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Started before the service hears of it, so the service can treat the track as playing.
		mp.start();
		preparedListener.onPrepared(mp);
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void seekTo(int millis) {
		mediaPlayer.seekTo(millis);
	}

	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	/** The position in milliseconds; -1 before the track is prepared. */
	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	public void release() {
		// The MediaPlayer can't be used after release; AudioService drops this object right after.
		prepared = false;
		mediaPlayer.release();
	}
}
