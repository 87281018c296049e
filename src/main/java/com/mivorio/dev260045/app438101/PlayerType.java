package com.mivorio.dev260045.app438101;

/**
 * How a podcast item is played by default: streamed as it arrives, or downloaded to the audio
 * cache first. The names are what the DEFAULT_PLAY_MODE preference stores.
 */
public enum PlayerType {
	/**
	 * Renaming a constant stops preference values stored under the old name from being read.
	 */
	STREAM,
	DOWNLOAD
}
