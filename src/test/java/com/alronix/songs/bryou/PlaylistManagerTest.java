/*
 * Robolectric tests of the playlist manager service. Save, load, expand and cancel are sent as
 * intents, and each local broadcast is recorded in events as "NAME extras". readStatus gives the
 * status the manager wrote last. playlist builds a two-track list with non-default currentTrack,
 * shuffle and position, so a round trip shows that every field survives.
 */
package com.alronix.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String X = "com.alronix.songs.bryou.PlaylistManager.extra.";
	/**
	 * Broadcast actions are built from the manager's own intent prefix.
	 */
	private static final String B = Audio615948_PlaylistManager.getIntentPrefix() + "broadcast.";

	private final List<String> events = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(B + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each broadcast as "NAME extras", e.g. "PLAYLIST_LOADED a.pl id1" or "ERROR ERROR_LOADING"
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder s = new StringBuilder(intent.getAction().substring(B.length()));
				// Extras are appended in this order and absent ones are skipped, so an empty
				// filename shows as a trailing space, as in "ERROR ERROR_LOADING ".
				for (String key : new String[]{"STATUS", "FILENAME", "PLAYLIST_ID"})
					if (intent.getStringExtra(X + key) != null) s.append(' ').append(intent.getStringExtra(X + key));
				events.add(s.toString());
			}
		}, filter);
	}

	/**
	 * fileName may be null, which leaves the FILENAME extra null.
	 */
	private Intent action(String name, String fileName) {
		return new Intent(Audio615948_PlaylistManager.getIntentPrefix() + "action." + name, null, app,
				Audio615948_PlaylistManager.class).putExtra(X + "FILENAME", fileName);
	}

	private void start(Intent intent) throws Exception {
		app.startService(intent);
		Host.run();
	}

	private static Playlist playlist() {
		Playlist p = new Playlist("id1", "Mine");
		p.currentTrack = 1;
		p.shuffle = true;
		p.position = 4200;
		// The first track's description is null, which checks that a missing value survives
		// saving.
		p.tracks.add(new AudioItem("http://localhost:8080/song1.mp3", "One", null, "audio"));
		p.tracks.add(new AudioItem("http://localhost:8080/song2.mp3", "Two", "Second", "audio"));
		return p;
	}

	@Test
	public void saveThenLoadGivesThePlaylistBackWhole() throws Exception {
		Audio615948_PlaylistManager.setCurrentPlaylist(playlist());
		start(action("SAVE", "a.pl"));
		assertEquals(PlaylistStatus.SAVED, Audio615948_PlaylistManager.readStatus(app));
		Audio615948_PlaylistManager.setCurrentPlaylist(null);
		// Saving with no current playlist fails with ERROR_SAVING.
		start(action("SAVE", "b.pl"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio615948_PlaylistManager.readStatus(app));

		start(Audio615948_PlaylistManager.createLoadIntent(app, "a.pl"));
		assertEquals(List.of("PLAYLIST_SAVED a.pl", "ERROR ERROR_SAVING b.pl", "PLAYLIST_LOADED a.pl id1"), events);
		// A successful load reports FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio615948_PlaylistManager.readStatus(app));
		Playlist p = Audio615948_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is also handed to AudioService.
		assertSame(p, AudioService.playlist);
		// repeat was never set and reloads as false.
		assertEquals("id1 Mine 1 true false 4200", p.id + " " + p.title + " " + p.currentTrack + " " + p.shuffle + " " + p.repeat + " " + p.position);
		assertEquals(2, p.tracks.size());
		AudioItem t = p.tracks.get(1);
		assertEquals("http://localhost:8080/song2.mp3 Two Second audio", t.file + " " + t.title + " " + t.description + " " + t.type);
	}

	@Test
	public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
		Audio615948_PlaylistManager.setCurrentPlaylist(playlist());
		start(action("SAVE", "a.pl"));
		Audio615948_PlaylistManager.setCurrentPlaylist(null);
		events.clear();
		// Without MAX_AGE_MILLISECS a file is fresh for one day
		start(action("LOAD", "a.pl"));
		assertEquals(PlaylistStatus.FRESH, Audio615948_PlaylistManager.readStatus(app));
		Audio615948_PlaylistManager.setCurrentPlaylist(null);
		Thread.sleep(20);
		// A 20 ms sleep against a 10 ms allowance makes the file stale.
		start(action("LOAD", "a.pl").putExtra(X + "MAX_AGE_MILLISECS", 10L));
		assertEquals(PlaylistStatus.STALE, Audio615948_PlaylistManager.readStatus(app));
		start(action("LOAD", "none.pl"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio615948_PlaylistManager.readStatus(app));
		// An empty name fails as ERROR_LOADING and broadcasts ERROR rather than
		// PLAYLIST_NOT_LOADED.
		start(action("LOAD", ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio615948_PlaylistManager.readStatus(app));
		assertEquals(List.of("PLAYLIST_LOADED a.pl id1", "PLAYLIST_NOT_LOADED STALE a.pl",
				"PLAYLIST_NOT_LOADED NOT_FOUND none.pl", "ERROR ERROR_LOADING "), events);
		// None of the later loads sets a current playlist.
		assertNull(Audio615948_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aFileInAnotherFormatIsNotLoaded() throws Exception {
		try (FileOutputStream out = app.openFileOutput("a.pl", Context.MODE_PRIVATE)) {
			// An m3u text is not the manager's file format.
			out.write("#EXTM3U\nhttp://localhost:8080/song1.mp3\n".getBytes());
		}
		start(Audio615948_PlaylistManager.createLoadIntent(app, "a.pl"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING a.pl"), events);
		// A failed load leaves no load marked in progress.
		assertFalse(Audio615948_PlaylistManager.isLoading(app));
		assertNull(Audio615948_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandBuildsTheBundledTracksAndSavesThem() throws Exception {
		// With no current playlist and no arrays, expanding fails.
		start(action("EXPAND", null));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio615948_PlaylistManager.readStatus(app));
		Audio615948_PlaylistManager.setCurrentPlaylist(playlist());
		// The bundled arrays replace the two tracks with three built ones, while id, title,
		// position and flags stay the same.
		start(action("EXPAND", "a.pl").putExtra(X + "SAVE_AFTER_EXPANDING", true)
				.putExtra(X + "FILES_RES_ID", R.array.songs_files)
				.putExtra(X + "TITLES_RES_ID", R.array.songs_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.songs_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.songs_types));
		assertEquals(List.of("ERROR ERROR_EXPANDING", "PLAYLIST_EXPANDED id1", "PLAYLIST_SAVED a.pl"), events);
		Playlist p = Audio615948_PlaylistManager.getCurrentPlaylist();
		assertSame(p, AudioService.playlist);
		assertEquals("id1 Mine 1 true 4200 3", p.id + " " + p.title + " " + p.currentTrack + " " + p.shuffle + " " + p.position + " " + p.tracks.size());
		AudioItem t = p.tracks.get(2);
		assertEquals("http://localhost:8080/list.m3u More Songs A linked playlist. playlist", t.file + " " + t.title + " " + t.description + " " + t.type);

		// Reloading a.pl shows that SAVE_AFTER_EXPANDING wrote the expanded list.
		start(Audio615948_PlaylistManager.createLoadIntent(app, "a.pl"));
		assertEquals(3, Audio615948_PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void cancelStopsLoadAndExpand() throws Exception {
		Playlist p = playlist();
		Audio615948_PlaylistManager.setCurrentPlaylist(p);
		start(action("SAVE", "a.pl"));
		events.clear();
		// CANCEL is delivered straight to onStartCommand, so it is in effect before the next load
		// starts.
		Host.service(Audio615948_PlaylistManager.class).onStartCommand(action("CANCEL", null), 0, 1);
		start(Audio615948_PlaylistManager.createLoadIntent(app, "a.pl"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio615948_PlaylistManager.readStatus(app));
		start(action("EXPAND", null));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio615948_PlaylistManager.readStatus(app));
		assertEquals(List.of("ERROR CANCELLED_LOADING a.pl", "ERROR CANCELLED_EXPANDING id1"), events);
		// The cancelled load leaves the current playlist untouched.
		assertSame(p, Audio615948_PlaylistManager.getCurrentPlaylist());
		// The file was read, but the cancelled load hands nothing on
		assertNull(AudioService.playlist);
	}

	@Test
	public void aCancelledLoaderOrExpanderStopsBeforeItsTracks() throws Exception {
		Audio615948_PlaylistManager.setCurrentPlaylist(playlist());
		start(action("SAVE", "a.pl"));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.state = Playlist.PlaylistFile.FileState.CANCELLED;
		// A file marked CANCELLED before load still yields a playlist object, but with no tracks.
		file.load(app, "a.pl");
		assertTrue(file.isCancelled());
		assertEquals(0, file.playlist.tracks.size());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "Mine");
		expander.cancel();
		// A cancelled expander still returns a playlist, with no tracks.
		assertEquals(0, expander.expand(new String[]{"f"}, new String[]{"t"}, new String[]{"d"}, new String[]{"a"}).toPlaylist().tracks.size());
		assertTrue(expander.isCancelled());
	}
}
