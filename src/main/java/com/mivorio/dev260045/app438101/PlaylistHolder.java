package com.mivorio.dev260045.app438101;

/**
 * The type of a field the radio screens keep beside their cache connection and drop when the
 * cache service goes away. No screen calls anything on it, so it has no members.
 */
public class PlaylistHolder {
}
