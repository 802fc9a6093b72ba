/*
 * Shows dialog 2 for an item with only its title and description, with artist, album, year and
 * shoutcast left empty.
 */
package com.alronix.songs.bryou;

final class Audio615948$18 implements Runnable {
	final Audio615948 activity;
	final AudioItem     item;

	Audio615948$18(final Audio615948 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio615948.access$5300(this.activity);
		// access$5500 runs here before the fields are filled and before showingTrackInfo becomes
		// true, the reverse of the TrackInfo callback.
		Audio615948.access$5500(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio615948.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
