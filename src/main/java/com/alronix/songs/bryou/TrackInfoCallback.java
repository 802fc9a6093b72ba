/*
 * Receives the result of reading a track's tag.
 */
package com.alronix.songs.bryou;

interface TrackInfoCallback {
	/** Called on the main thread; info is null when the file has no tag. */
	void onTrackInfo(TrackInfo info);
}
