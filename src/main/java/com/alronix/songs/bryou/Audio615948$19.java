package com.alronix.songs.bryou;

import android.widget.Toast;

final class Audio615948$19 implements Runnable {
	final Audio615948 this$0;

	 Audio615948$19(final Audio615948 this_1) {
		super();
		this.this$0 = this_1;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the track info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
