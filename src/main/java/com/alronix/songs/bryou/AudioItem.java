/*
 * Immutable track record: file location, title, description and a type string.
 */
package com.alronix.songs.bryou;

final class AudioItem {
	final String file, title, description, type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
