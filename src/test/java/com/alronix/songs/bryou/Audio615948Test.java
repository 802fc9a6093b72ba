/*
 * Robolectric tests of the launcher screen against a local song server. They cover the list rows,
 * downloading on tap, the long-press track info dialog, linked playlists, the loader and m3u
 * parser, the ID3v1 reader and the aspect-ratio cover. Each test starts from cleared statics and a
 * freshly launched activity. tap and trackInfo drive the list and then run Host until idle, so
 * every assertion sees finished work.
 */
package com.alronix.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio615948Test {
	private Audio615948 activity;
	private ListView list;

	@Before
	public void launch() throws Exception {
		// Clears statics left by earlier tests before the server starts and the screen launches.
		Host.reset();
		SongServer.start();
		activity = Host.launch();
		list = activity.findViewById(R.id.list);
	}

	private String row(int position) {
		// A row's text is its item's toString, for example "Morning Song\nREADY": the title, a
		// newline, then a status or a type.
		return String.valueOf(list.getItemAtPosition(position));
	}

	private void tap(int position) throws Exception {
		// The view is null and the id equals the position; Host.run then lets the resulting
		// download or load finish.
		list.performItemClick(null, position, position);
		Host.run();
	}

	/** Long-presses a row: the track info dialog's title and text, or null when it isn't there. */
	private String trackInfo(int position) throws Exception {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Host.run();
		// Dialog id 3 is the one shown while info is fetched, so it must already be dismissed.
		assertNull("getting track info ended", shadowOf(activity).getDialogById(3));
		// Dialog 2 holds the result; title and message are joined with "|" so one assertEquals
		// checks both.
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
		return dialog == null ? null : shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void listsTheBundledSongsOnFirstLaunchAndFromTheSavedPlaylistOnTheNext() throws Exception {
		// On first launch the bundled arrays give three rows: two songs and a linked playlist.
		assertEquals(3, list.getCount());
		assertEquals("Morning Song\nREADY", row(0));
		assertEquals("More Songs\nplaylist", row(2));
		assertEquals(PlaylistStatus.SAVED, Audio615948_PlaylistManager.readStatus(activity));

		// The next launch takes the saved playlist's place: the new one it would make starts at 0.
		Audio615948_PlaylistManager.getCurrentPlaylist().currentTrack = 2;
		activity.startService(new Intent(Audio615948_PlaylistManager.getIntentPrefix() + "action.SAVE", null, activity,
				Audio615948_PlaylistManager.class).putExtra("com.alronix.songs.bryou.PlaylistManager.extra.FILENAME",
				Audio615948.PLAYLIST_FILE));
		Host.run();
		// Clearing the in-memory playlist makes the next launch read the saved file instead.
		Audio615948_PlaylistManager.setCurrentPlaylist(null);
		list = Host.launch().findViewById(R.id.list);
		assertEquals("Evening Song\nREADY", row(1));
		assertEquals(3, list.getCount());
		// currentTrack 2 survives only if the relaunch loaded the file; a newly built list would
		// have 0.
		assertEquals(2, Audio615948_PlaylistManager.getCurrentPlaylist().currentTrack);
	}

	@Test
	public void tappedSongIsDownloadedAndItsRowShowsIt() throws Exception {
		tap(0);
		assertEquals("Morning Song\nDOWNLOADED", row(0));
		// The cache is keyed by the song's URL.
		assertTrue(activity.cache.isCached("http://localhost:8080/song1.mp3"));
	}

	@Test
	public void trackInfoOfCachedTaggedUntaggedAndUncachedSongs() throws Exception {
		// Both songs are cached first so their files can be read; the expected texts show song1
		// has a tag and song2 has none.
		tap(0);
		tap(1);
		assertEquals("Morning Song|Artist: The Samples\nAlbum: First Light\nYear: 2019\n\nA sample song with its tag.",
				trackInfo(0));
		// An untagged file still gets the dialog, with empty fields and the description after a
		// blank line.
		assertEquals("Evening Song|Artist: \nAlbum: \nYear: \n\nA sample song without a tag.", trackInfo(1));
		// The playlist row was never downloaded, yet it shows the same empty fields.
		assertEquals("More Songs|Artist: \nAlbum: \nYear: \n\nA linked playlist.", trackInfo(2));
		assertTrue(activity.showingTrackInfo);
		// The timeout was cancelled: no toast comes later.
		shadowOf(Looper.getMainLooper()).idleFor(Audio615948.TRACK_INFO_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void trackInfoThatCannotBeReadEndsInAToast() throws Exception {
		tap(0);
		// With the cached file deleted, reading the tag fails, so no result dialog appears and a
		// toast reports the failure.
		new java.io.File(activity.cache.getFilePath("http://localhost:8080/song1.mp3")).delete();
		assertNull(trackInfo(0));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkedPlaylistIsLoadedAndShown() throws Exception {
		// The list.m3u entries replace the screen's list, and the current playlist's id becomes
		// that URL.
		tap(2);
		assertEquals(2, list.getCount());
		assertEquals("Night Song\nREADY", row(0));
		assertEquals("http://localhost:8080/list.m3u", Audio615948_PlaylistManager.getCurrentPlaylist().id);
		// Songs of the linked list download the same way as bundled ones.
		tap(0);
		assertEquals("Night Song\nDOWNLOADED", row(0));
	}

	@Test
	public void loaderKeepsAnHtmlReplyAndAListWithoutEntriesInLastBadHtml() throws Exception {
		AudioItem item = new AudioItem("http://localhost:8080/page.html", "Page", "", Loader.PLAYLIST);
		// Loader.load is given the screen's callback directly, with a page URL posing as a list,
		// without any tap.
		Loader.load(item.file, new Audio615948$16(activity, item));
		Host.run();
		// An HTML reply is kept whole rather than parsed as entries.
		assertEquals("<html><body>\nError: not a playlist\n</body></html>", activity.lastBadHtml);
		Loader.load("http://localhost:8080/song2.mp3.missing", new Audio615948$16(activity, item));
		Host.run();
		assertEquals("unfetchable lists leave it", "<html><body>\nError: not a playlist\n</body></html>", activity.lastBadHtml);
		// A header, a blank line and a comment give an empty list: a result with zero files, not a
		// failure.
		PlaylistData none = Loader.parseM3u("http://localhost:8080/a.m3u", Arrays.asList("#EXTM3U", "", "# note"));
		assertEquals(0, none.files.length);
	}

	@Test
	public void m3uEntriesAreResolvedAndNamed() throws Exception {
		// Relative entries resolve against the list's directory, /lists/; an absolute URL is kept
		// as written.
		PlaylistData data = Loader.parseM3u("http://host/lists/a.m3u", Arrays.asList(
				"#EXTM3U", "#EXTINF:12,First", "one.mp3", "# comment", "http://other/two.mp3", "sub/b.m3u"));
		assertEquals(Arrays.asList("http://host/lists/one.mp3", "http://other/two.mp3", "http://host/lists/sub/b.m3u"),
				Arrays.asList(data.files));
		// A title comes from the preceding #EXTINF text after its comma, otherwise from the last
		// path segment.
		assertEquals(Arrays.asList("First", "two.mp3", "b.m3u"), Arrays.asList(data.titles));
		// The .m3u entry is typed as a playlist and the two songs as audio.
		assertEquals(Arrays.asList(Loader.AUDIO, Loader.AUDIO, Loader.PLAYLIST), Arrays.asList(data.types));
	}

	@Test
	public void tagReaderReadsId3v1AndGivesNullWithoutOne() throws Exception {
		java.io.File file = new java.io.File(activity.getFilesDir(), "song");
		byte[] tag = new byte[128];
		System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
		// "Artist" is followed by two spaces in its slot at 33; trim removes them.
		System.arraycopy("Artist  ".getBytes(), 0, tag, 33, 8);
		System.arraycopy("1999".getBytes(), 0, tag, 93, 4);
		// 10 leading bytes plus the 128-byte tag make a 138-byte file whose last 128 bytes are the
		// tag.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[10]);
			out.write(tag);
		}
		TrackInfo info = TrackInfo.read(file.getPath());
		// The album slot is all NULs and reads as empty; the double bar comes from the format
		// string itself.
		assertEquals("Artist|||1999", info.artist + "|" + info.album + "||" + info.year);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// 300 zero bytes are long enough to hold a tag, but they lack the TAG marker.
			out.write(new byte[300]);
		}
		assertNull(TrackInfo.read(file.getPath()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only 100 bytes, fewer than 128, so read returns null before reading anything.
			out.write(tag, 0, 100);
		}
		assertNull("shorter than a tag", TrackInfo.read(file.getPath()));
	}

	@Test
	public void coverKeepsItsAspectRatioWithinTheRatioView() {
		View cover = activity.findViewById(R.id.cover);
		// The laid-out cover keeps the 64x48 drawable's 4:3 shape, within one pixel.
		assertEquals(cover.getWidth() * 3 / 4.0, cover.getHeight(), 1);

		int exactly = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY);
		int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		// Fitting the width to an exact 320 gives a height of 320*3/4 = 240.
		assertEquals("320x240", measure("width", "1", "1", exactly, atMost));
		// Fitting the height to an exact 120 gives a width of 120*4/3 = 160.
		assertEquals("160x120", measure("height", "1", "1", atMost, MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY)));
		// The expected 200x150 follows from a 200 cap (0.5 of the 400-wide ratio view) and the 4:3
		// ratio.
		assertEquals("200x150", measure("width|height", "0.5", "1", exactly, atMost));
		// A heightRatio of 0.3 caps the height at 0.3*400 = 120, so the width drops to 160 despite
		// the exact 320.
		assertEquals("160x120", measure("width|height", "1", "0.3", exactly, atMost));
	}

	/** Measures a 64x48 cover inside its ratio view, a 400x400 parent. */
	private String measure(String sides, String widthRatio, String heightRatio, int widthSpec, int heightSpec) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitSides, sides)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.ratioViewId, "@id/root").build();
		// The view finds its ratio view by the id @id/root, so that id is set on the parent before
		// measuring.
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageResource(R.drawable.cover);
		FrameLayout ratioView = new FrameLayout(activity);
		ratioView.setId(R.id.root);
		// Only the child is measured, so the ratio view's 400x400 size comes from these layout
		// params.
		ratioView.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ratioView.addView(view);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}
}
