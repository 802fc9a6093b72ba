package com.alronix.songs.bryou;

final class Audio615948$16 implements Loader.LoadListener {
	final Audio615948 this$0;
	final AudioItem     item;

	 Audio615948$16(final Audio615948 this_1, final AudioItem val_item) {
		super();
		this.this$0 = this_1;
		this.item = val_item;
	}

	@Override
	public final void onLoaded(final PlaylistData loadres) {
		Audio615948.access$3300(this.this$0, this.item, loadres);
	}

	@Override
	public final void onError(final String loadResult, final int loadException) {
		// Only codes -3 and -1 keep the error text in lastBadHtml. All other codes are ignored.
		switch (loadException) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = loadResult;
			break;
			default:
			break;
		}
	}
}
