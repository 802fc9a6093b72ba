/*
 * Passes a playlist loaded for one item back to the activity through access$3300.
 */
package com.alronix.songs.bryou;

final class Audio615948$16 implements Loader.LoadListener {
	final Audio615948 activity;
	final AudioItem     item;

	Audio615948$16(final Audio615948 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final PlaylistData data) {
		Audio615948.access$3300(this.activity, this.item, data);
	}

	@Override
	public final void onError(final String text, final int code) {
		// Only error codes -3 and -1 keep the error text in the activity's lastBadHtml; every
		// other code is ignored.
		switch (code) {
			case -3:
			case -1:
				this.activity.lastBadHtml = text;
			break;
			default:
			break;
		}
	}
}
