/*
 * Fills the activity's track-info fields from a TrackInfo result for one item, then shows dialog
 * 2. A null result leaves artist, album and year empty, and the title and description always come
 * from the item.
 */
package com.alronix.songs.bryou;

final class Audio615948$17 implements TrackInfoCallback {
	final Audio615948 activity;
	final AudioItem     item;

	Audio615948$17(final Audio615948 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.activity.removeDialog(3);
		Audio615948.access$5300(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared whatever the result. showingTrackInfo is set before
		// access$5500 runs and the dialog opens.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio615948.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audio615948.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
