package com.alronix.songs.bryou;

final class Audio615948$18 implements Runnable {
	final Audio615948 this$0;
	final AudioItem     item;

	 Audio615948$18(final Audio615948 this_1, final AudioItem val_item) {
		super();
		this.this$0 = this_1;
		this.item = val_item;
	}

	@Override
	public final void run() {
		// Takes the same path as Audio615948$17 with no lookup result. Only title and description
		// are set, and access$5500 runs before the fields are filled.
		this.this$0.removeDialog(3);
		Audio615948.access$5300(this.this$0);
		Audio615948.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio615948.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
