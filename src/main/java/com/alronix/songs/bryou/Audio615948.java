/*
 * Controls the launcher screen. onCreate registers for playlist and cache broadcasts, asks the
 * playlist manager to load the saved playlist, and binds the cache service. The load result
 * triggers an expand with the bundled song arrays. An expand, a cache status change or the service
 * connection redraws the list. shown and adapter are always refilled together, so a row position
 * indexes shown.tracks. A long press shows a waiting dialog, reads the track's info on a worker
 * thread and hands it to callbacks on the main thread, with a ten-second timeout as the fallback.
 */
package com.alronix.songs.bryou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;

/**
 * The launcher screen: the current playlist, built from the bundled song list, with each song's
 * cache status. A tap downloads a song or opens a linked playlist, a long press shows a track's
 * info. Audio615948$16 to $19 are its callbacks, so it declares no anonymous classes.
 */
public class Audio615948 extends Activity implements ServiceConnection,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	static final String PLAYLIST_FILE = "playlist";
	static final String CACHE_FILE = "audio_cache";
	/**
	 * How long the waiting dialog may stay before trackInfoTimeout runs, in milliseconds.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
	/**
	 * Prefix of every extra key put on the expand request.
	 */
	private static final String EXTRA = "com.alronix.songs.bryou.PlaylistManager.extra.";
	private static final String PLAYLIST_BROADCAST = Audio615948_PlaylistManager.getIntentPrefix() + "broadcast.";
	private static final String STATUS_CHANGE = "com.alronix.songs.bryou.AudioCache.broadcast.STATUS_CHANGE";

	String lastBadHtml;
	/**
	 * Track info fields read by buildTrackInfoText and dialog 2; none of this class's own methods
	 * assigns them.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private String trackInfoText;

	/**
	 * Main-thread handler: worker threads post their results through it, and it holds the pending
	 * timeout.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One instance for the activity, so cancelTrackInfoTimeout removes exactly the callback that
	 * postDelayed queued.
	 */
	private final Runnable trackInfoTimeout = new Audio615948$19(this);
	private final Receiver receiver = new Receiver();
	private ArrayAdapter<String> adapter;
	/**
	 * The playlist the adapter was last filled from; null until the manager has a current
	 * playlist.
	 */
	private Playlist shown;
	/**
	 * Null until onServiceConnected and again after a disconnect; every use in this class checks
	 * for that.
	 */
	AudioCacheService cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio615948);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		// Covers the three playlist manager outcomes and cache status changes; Receiver decides
		// what each one does.
		IntentFilter filter = new IntentFilter();
		filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction(STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Receiver answers PLAYLIST_LOADED and PLAYLIST_NOT_LOADED alike by expanding, so the
		// bundled songs are applied on every launch.
		startService(Audio615948_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Mirrors onCreate, so the receiver and the binding last exactly as long as the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast is unchecked: the binder must be a ServiceBinder wrapping the cache service.
		cache = ((ServiceBinder<AudioCacheService>) binder).getService();
		// The cache file is selected before showPlaylist asks for item statuses.
		cache.selectFile(CACHE_FILE, false);
		// Redraws now that cache statuses can replace the item types shown before the connection.
		showPlaylist();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cache = null;
	}

	/** Expands the current playlist with the bundled song list and saves it. */
	private void expand() {
		// Passes resource ids, not contents; the four arrays are parallel, one entry per song, and
		// the result is to be saved under PLAYLIST_FILE.
		startService(new Intent(Audio615948_PlaylistManager.getIntentPrefix() + "action.EXPAND", null,
				this, Audio615948_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.songs_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.songs_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.songs_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.songs_types)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist() {
		shown = Audio615948_PlaylistManager.getCurrentPlaylist();
		adapter.clear();
		if (shown != null) {
			for (AudioItem item : shown.tracks) {
				// Linked playlist rows, and every row drawn before the cache connects, show the
				// item's type; other rows show the cache status name, so a song titled Song A
				// gives the row "Song A" with "DOWNLOADED" on a second line.
				String status = Loader.PLAYLIST.equals(item.type) || cache == null ? item.type : cache.getItem(item.file).status.name();
				adapter.add(item.title + "\n" + status);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is a valid index because the adapter rows were added from shown.tracks in the
		// same order.
		AudioItem item = shown.tracks.get(position);
		// A linked playlist is fetched over the network; an audio item is handed to the cache for
		// download, and nothing happens while the service is unbound.
		if (Loader.PLAYLIST.equals(item.type)) Loader.load(item.file, new Audio615948$16(this, item));
		else if (cache != null) cache.downloadFile(item.file);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final AudioItem item = shown.tracks.get(position);
		// Dialog 3 is the waiting message; the timeout runs if no result has arrived within ten
		// seconds.
		showDialog(3);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		// Only a file already in the cache is read from disk; any other item gets the $18 callback
		// posted instead.
		if (cache != null && cache.isCached(item.file)) {
			final String path = cache.getFilePath(item.file);
			final TrackInfoCallback callback = new Audio615948$17(this, item);
			// TrackInfo.read does file I/O, so it runs off the main thread, and both outcomes are
			// posted back through handler.
			new Thread(() -> {
				try {
					TrackInfo info = TrackInfo.read(path);
					handler.post(() -> callback.onTrackInfo(info));
				}
				catch (IOException e) {
					handler.post(this::trackInfoFailed);
				}
			}).start();
		}
		else {
			handler.post(new Audio615948$18(this, item));
		}
		// Consumes the long press, so no click is delivered for it.
		return true;
	}

	private void trackInfoFailed() {
		// Removing the pending timeout first makes a failure run it once, now, rather than again
		// ten seconds later.
		cancelTrackInfoTimeout();
		trackInfoTimeout.run();
	}

	private void cancelTrackInfoTimeout() {
		handler.removeCallbacks(trackInfoTimeout);
	}

	private void buildTrackInfoText() {
		trackInfoText = getString(R.string.track_info, trackInfoArtist, trackInfoAlbum, trackInfoYear,
				trackInfoDescription + trackInfoShoutcast);
	}

	private void removeTrackInfoDialog() {
		// Removed rather than dismissed, so the next showDialog(2) calls onCreateDialog again with
		// the new title and text; Activity keeps a created dialog per id.
		removeDialog(2);
	}

	/** Makes a loaded linked playlist the current one and shows it. */
	private void showLoadedPlaylist(AudioItem item, PlaylistData data) {
		// The linked list's URL becomes the playlist id, and the tapped row's title becomes its
		// title.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(item.file, item.title);
		// Replaces the current playlist in memory only; nothing here saves it.
		Audio615948_PlaylistManager.setCurrentPlaylist(
				expander.expand(data.files, data.titles, data.descriptions, data.types).toPlaylist());
		showPlaylist();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Uses trackInfoTitle and trackInfoText as they are when the dialog is first
				// created.
				return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
						.setPositiveButton(android.R.string.ok, null).create();
			case 3:
				return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Lets code outside the class call the private showLoadedPlaylist; access$5100, access$5300
	 * and access$5500 do the same for the other private helpers.
	 */
	static void access$3300(Audio615948 activity, AudioItem item, PlaylistData data) {
		activity.showLoadedPlaylist(item, data);
	}

	static void access$5100(Audio615948 activity) {
		activity.buildTrackInfoText();
	}

	static void access$5300(Audio615948 activity) {
		activity.cancelTrackInfoTimeout();
	}

	static void access$5500(Audio615948 activity) {
		activity.removeTrackInfoDialog();
	}

	private final class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No saved playlist: an empty one named after the app becomes current, then the
			// bundled songs are expanded into it.
			if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
				Audio615948_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
				expand();
			}
			else if ((PLAYLIST_BROADCAST + "PLAYLIST_LOADED").equals(action)) {
				// A saved playlist was found, and the bundled songs are still expanded into it.
				expand();
			}
			else {
				// PLAYLIST_EXPANDED and STATUS_CHANGE both just redraw the list.
				showPlaylist();
			}
		}
	}
}
