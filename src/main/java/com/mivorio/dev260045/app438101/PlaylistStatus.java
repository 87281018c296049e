package com.mivorio.dev260045.app438101;

/**
 * The state of a playlist manager's last job, stored by the managers in their preferences and
 * sent with their broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Constants travel as strings and are parsed back with valueOf, so a renamed constant no
	 * longer parses.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
