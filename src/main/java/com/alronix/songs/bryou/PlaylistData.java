/*
 * Holds a parsed list's tracks as four arrays, one track per shared index; the constructor keeps
 * the arrays it is given without copying them.
 */
package com.alronix.songs.bryou;

/** A loaded list's tracks, as the four arrays that Playlist.PlaylistExpander.expand takes. */
final class PlaylistData {
	final String[] files;
	final String[] titles;
	final String[] descriptions;
	final String[] types;

	PlaylistData(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
	}
}
