/*
 * Keeps the latest loaded or expanded playlist in a volatile static, so any thread reads the
 * newest one.
 */
package com.alronix.songs.bryou;

/**
 * Keeps the playlist the manager hands over for the app's playback side, which is not in these
 * files.
 */
final class AudioService {
	static volatile Playlist playlist;

	static void playlistLoaded(Playlist p) {
		playlist = p;
	}

	static void playlistExpanded(Playlist p) {
		playlist = p;
	}
}
