/*
 * load reads the whole reply on a new thread, rejects HTML, parses the lines with parseM3u and
 * posts exactly one callback to the main thread. parseM3u turns each entry line into an absolute
 * URL with a title. Nested .m3u entries are marked as playlists, so tapping one in Audio615948
 * goes through load again.
 */
package com.alronix.songs.bryou;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a linked playlist off the main thread and parses it as an M3U list. The listener is
 * called on the main thread: onLoaded with the tracks, or onError with the reply's text and -1 for
 * an HTML page or -3 for a list with no entries, or with the failure's message and -2 when the
 * list can't be fetched.
 */
final class Loader {
	/**
	 * Type values; a row whose type equals PLAYLIST is opened as a list instead of downloaded.
	 */
	static final String PLAYLIST = "playlist";
	static final String AUDIO = "audio";

	interface LoadListener {
		void onLoaded(PlaylistData data);

		void onError(String text, int code);
	}

	static void load(final String url, final LoadListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				List<String> lines = new ArrayList<>();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
					for (String line; (line = in.readLine()) != null; ) lines.add(line);
				}
				// Joined with newline characters, so the error text loses the reply's original
				// line endings.
				final String text = String.join("\n", lines);
				final String type = connection.getContentType();
				// An HTML page is not parsed: a line such as "Error: ..." is no URL and would throw
				if (type != null && type.contains("html")) {
					main.post(() -> listener.onError(text, -1));
					return;
				}
				final PlaylistData data = parseM3u(url, lines);
				// A list with no entries counts as an error (-3), not as an empty playlist.
				if (data.files.length == 0) main.post(() -> listener.onError(text, -3));
				else main.post(() -> listener.onLoaded(data));
			}
			catch (IOException e) {
				// Also covers a malformed entry URL, since MalformedURLException is an
				// IOException.
				main.post(() -> listener.onError(e.getMessage(), -2));
			}
		}).start();
	}

	/**
	 * One track per entry line, its location taken relative to the list's own URL. "#EXTINF:length,title"
	 * names the next entry; an entry without one is named after its file. Other '#' lines are skipped.
	 */
	static PlaylistData parseM3u(String baseUrl, List<String> lines) throws IOException {
		List<String> files = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		String title = null;
		for (String line : lines) {
			line = line.trim();
			// A comma is required; "#EXTINF:123" alone falls through and is skipped like any other
			// '#' line.
			if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
				title = line.substring(line.indexOf(',') + 1).trim();
			}
			else if (line.length() > 0 && !line.startsWith("#")) {
				String file = new URL(new URL(baseUrl), line).toString();
				files.add(file);
				titles.add(title != null ? title : file.substring(file.lastIndexOf('/') + 1));
				// Reset so that a title names only the entry right after it.
				title = null;
			}
		}
		String[] descriptions = new String[files.size()];
		String[] types = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			descriptions[i] = "";
			// Only a .m3u suffix marks a nested playlist; .m3u8 counts as audio.
			types[i] = files.get(i).endsWith(".m3u") ? PLAYLIST : AUDIO;
		}
		return new PlaylistData(files.toArray(new String[0]), titles.toArray(new String[0]), descriptions, types);
	}
}
