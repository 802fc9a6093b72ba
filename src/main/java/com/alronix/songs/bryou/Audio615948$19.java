/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.alronix.songs.bryou;

import android.widget.Toast;

final class Audio615948$19 implements Runnable {
	final Audio615948 activity;

	Audio615948$19(final Audio615948 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
