/*
 * Holds a playlist's id, title, playback place and tracks, plus two helpers that fill one.
 * PlaylistFile reads and writes the binary form, checked by a magic number and a version.
 * PlaylistExpander builds tracks from parallel string arrays. Both keep a volatile state that
 * another thread can set to CANCELLED; their loops check it between tracks and never overwrite a
 * cancel.
 */
package com.alronix.songs.bryou;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class Playlist {
	String id;
	String title;
	int currentTrack;
	boolean shuffle;
	boolean repeat;
	long position;
	final ArrayList<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Copies the loaded fields; the tracks are the same AudioItem objects in a new list.
	 */
	Playlist(PlaylistFile file, Context context) {
		this(file.playlist.id, file.playlist.title);
		currentTrack = file.playlist.currentTrack;
		shuffle = file.playlist.shuffle;
		repeat = file.playlist.repeat;
		position = file.playlist.position;
		tracks.addAll(file.playlist.tracks);
	}

	/** The saved form: a marker, the time it was written, the playback place and the tracks. */
	static final class PlaylistFile {
		enum FileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

		private static final int MAGIC = 0x504c5354; // "PLST"
		private static final int VERSION = 1;

		volatile FileState state;
		long timestamp;
		/** What is loaded, or what is saved. */
		final Playlist playlist;

		PlaylistFile() {
			playlist = new Playlist("", "");
		}

		PlaylistFile(Playlist p) {
			playlist = p;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		void load(Context context, String fileName) throws IOException {
			DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(fileName)));
			try {
				// A cancel that came before the load started is kept
				if (!isCancelled())
					state = FileState.LOADING;
				// A wrong marker or version marks the load FAILED and reads nothing else, leaving
				// playlist unchanged.
				if (in.readInt() != MAGIC || in.readInt() != VERSION) {
					state = FileState.FAILED;
					return;
				}
				timestamp = in.readLong();
				playlist.id = in.readUTF();
				playlist.title = in.readUTF();
				playlist.currentTrack = in.readInt();
				playlist.shuffle = in.readBoolean();
				playlist.repeat = in.readBoolean();
				playlist.position = in.readLong();
				// Tracks are appended to playlist.tracks rather than replacing its contents.
				for (int n = in.readInt(); n > 0; n--) {
					// A cancel part way through returns with the tracks read so far and the state
					// left CANCELLED.
					if (isCancelled())
						return;
					// Arguments are evaluated left to right, which matches the file, title,
					// description, type order that write uses.
					playlist.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (!isCancelled())
					state = FileState.DONE;
			}
			finally {
				in.close();
			}
		}

		void write(DataOutputStream out) throws IOException {
			// Each write stamps the current time, which load reads back into timestamp.
			timestamp = System.currentTimeMillis();
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.title);
			out.writeInt(playlist.currentTrack);
			out.writeBoolean(playlist.shuffle);
			out.writeBoolean(playlist.repeat);
			out.writeLong(playlist.position);
			out.writeInt(playlist.tracks.size());
			for (AudioItem t : playlist.tracks) {
				writeString(out, t.file);
				writeString(out, t.title);
				writeString(out, t.description);
				writeString(out, t.type);
			}
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			// Null is stored as empty, so it reads back as an empty string.
			out.writeUTF(s != null ? s : "");
		}
	}

	/** Builds the tracks of an expanded playlist from the bundled song list. */
	static final class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		private final String id;
		private final String title;
		int currentTrack;
		boolean shuffle;
		boolean repeat;
		long position;
		private final ArrayList<AudioItem> tracks = new ArrayList<>();

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!isCancelled())
				state = ExpanderState.RUNNING;
			// The four arrays are parallel and indexed up to files.length, so each must be at
			// least that long.
			for (int i = 0; i < files.length; i++) {
				if (isCancelled())
					return this;
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			if (!isCancelled())
				state = ExpanderState.DONE;
			return this;
		}

		/**
		 * A new Playlist on every call, holding the same AudioItem objects.
		 */
		Playlist toPlaylist() {
			Playlist p = new Playlist(id, title);
			p.currentTrack = currentTrack;
			p.shuffle = shuffle;
			p.repeat = repeat;
			p.position = position;
			p.tracks.addAll(tracks);
			return p;
		}
	}
}
