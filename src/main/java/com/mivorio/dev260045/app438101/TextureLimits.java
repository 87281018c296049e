package com.mivorio.dev260045.app438101;

/**
 * The largest bitmap a hardware accelerated canvas takes, as MaxTextureSizeLinearLayout read it
 * (0 until it has been drawn on such a canvas).
 */
final class TextureLimits {
	/**
	 * Static, so any part of the process sees the same figures; 0 means none yet.
	 */
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
