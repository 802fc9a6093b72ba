package com.alronix.songs.bryou;

/** The app's resources under the names that its views read them by. */
final class ResourceIds {
	static final class Styleable {
		/** 0 fitSides, 1 heightRatio, 2 ratioViewId, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
