/*
 * Reads a song file's ID3v1 tag from the end of the file and keeps its artist, album and year as
 * trimmed strings. read checks the file's length and the tag marker, then field cuts each
 * fixed-width text slot.
 */
package com.alronix.songs.bryou;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A song's artist, album and year from its file's ID3v1 tag. */
final class TrackInfo {
	private static final int TAG_SIZE = 128;

	final String artist;
	final String album;
	final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tag in the file's last 128 bytes: "TAG", then title 30, artist 30, album 30 and
	 * year 4 bytes. Returns null when the file has none.
	 */
	static TrackInfo read(String path) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// A file shorter than 128 bytes cannot hold a tag, and seeking to a negative offset
			// would throw.
			if (file.length() < TAG_SIZE) return null;
			byte[] tag = new byte[TAG_SIZE];
			file.seek(file.length() - TAG_SIZE);
			file.readFully(tag);
			if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return null;
			// The 30-byte title slot at offset 3 is skipped, so artist starts at 3+30=33, album at
			// 63 and year at 93.
			return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
		}
	}

	/** A text field, padded with NULs or spaces. */
	private static String field(byte[] tag, int offset, int length) {
		int end = offset;
		while (end < offset + length && tag[end] != 0) end++;
		return new String(tag, offset, end - offset, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
	}
}
