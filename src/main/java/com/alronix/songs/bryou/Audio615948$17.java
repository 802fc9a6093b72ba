package com.alronix.songs.bryou;

final class Audio615948$17 implements TrackInfoCallback {
	final Audio615948 this$0;
	final AudioItem     item;

	 Audio615948$17(final Audio615948 this_1, final AudioItem val_item) {
		super();
		this.this$0 = this_1;
		this.item = val_item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio615948.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty, never null. Title and description
		// always come from the item.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio615948.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio615948.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
