package com.mivorio.dev260045.app438101;

/**
 * The playback service. For now only its playback state, which playlists carry; the service
 * itself joins with the playback issue.
 */
public class AudioService {
	public enum PlaybackState {
		Stopped, Playing, Paused
	}
}
