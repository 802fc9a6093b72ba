/*
 * A background IntentService that loads a saved playlist file, expands the current playlist from
 * string-array resources and writes it back to a private app file, with each action handled in
 * turn on its worker thread. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through readStatus and its helpers. Results and
 * errors go out as local broadcasts that carry the file name, status name or playlist id as
 * extras. The static currentPlaylist holds what LOAD or EXPAND produced, and EXPAND and SAVE read
 * it. A cancel arrives through onStartCommand on the main thread, and the volatile fields let the
 * worker see it.
 */
package com.alronix.songs.bryou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio615948_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every result and error broadcast goes through it, so receivers must be
	 * registered with the same LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so setStatus
	 * must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file object of the latest load or save, kept so that onStartCommand and onDestroy can
	 * mark it CANCELLED while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and checked after a load and before and after an expansion.
	 */
	private volatile boolean cancelled;

	public Audio615948_PlaylistManager() {
		super("Audio615948_PlaylistManager");
	}

	/**
	 * Actions are this prefix plus "action.X" and broadcasts are this prefix plus "broadcast.X".
	 * The preferences file is named after the prefix without its trailing dot.
	 */
	private static final String intentPrefix =
			"com.alronix.songs.bryou.Audio615948.PlaylistManager.";

	/**
	 * All extras are keyed by this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
	 */
	private static final String dataPrefix = 
			"com.alronix.songs.bryou.PlaylistManager.extra.";

	public static String getIntentPrefix() {
		return intentPrefix;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file at any age, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent load = new Intent(
				getIntentPrefix() + "action.LOAD", null, context, Audio615948_PlaylistManager.class);
		load.putExtra(dataPrefix + "FILENAME", fileName);
		load.putExtra(dataPrefix + "MAX_AGE_MILLISECS", 0L);
		return load;
	}

	/**
	 * Returns a Playlist only for a fresh file. A stale, missing, failed or cancelled file gives
	 * null, leaving STALE, NOT_FOUND, ERROR_LOADING or the unchanged LOADING status for the caller
	 * to report.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSeconds) {

		Playlist result = null;
		// Start loading the saved playlist
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before reading, so the age measures from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load returns null without setting a status, and onHandleIntent reports
				// it as CANCELLED_LOADING; a FAILED one is ERROR_LOADING.
				if (!cancelled && !loader.isCancelled() && loader.state != Playlist.PlaylistFile.FileState.FAILED) {
					final long age = now - loader.timestamp;
					// With the one-day default, a file stamped 25 hours earlier has an age above
					// 86,400,000 ms and is STALE. A timestamp in the future gives a negative age
					// and is also STALE, unless the limit is 0 or less.
					if (maxAgeMilliSeconds <= 0 || (age >= 0 && age <= maxAgeMilliSeconds)) {
						// We have it, and it's fresh
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// The service hears of the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.playlistLoaded(result);
					}
					else {
						// It's stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.state == Playlist.PlaylistFile.FileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Playlist file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1) {
				e1.printStackTrace();
				// Unable to read the playlist file, report it
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN until setStatus has written something. Enum.valueOf throws if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String statusPrefsName = getIntentPrefix().substring(0, 
				getIntentPrefix().length() - 1);
		SharedPreferences prefs = context.getSharedPreferences(statusPrefsName, MODE_PRIVATE);
		if (prefs != null ) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both are true during an
	 * expansion.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty name, or any write or
	 * close error ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in loader, so a CANCEL that arrives during the save sets this object's state
			// to CANCELLED.
			loader = new Playlist.PlaylistFile(playlist);
			final Playlist.PlaylistFile save = loader;
			if (save != null) {
				try {
					save.state = Playlist.PlaylistFile.FileState.SAVING;
					DataOutputStream out = null;
					try {
						out = new DataOutputStream(
								new BufferedOutputStream(
										openFileOutput(fileName, MODE_PRIVATE)));
						save.write(out);
						save.state = Playlist.PlaylistFile.FileState.DONE;
					}
					catch (IOException e1) {
						// Marked FAILED before rethrowing, so the outer catch sets ERROR_SAVING.
						save.state = Playlist.PlaylistFile.FileState.FAILED;
						throw e1;
					}
					finally {
						// Flush and close run even after a write error, and an error from either
						// also reaches the outer catch.
						if (out != null) {
							try {
								out.flush();
								out.close();
							} catch (IOException e) {
								throw e;
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getIntentPrefix() + 
							"broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							dataPrefix + "FILENAME", 
							fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					// Returning here leaves only the failure paths to reach the ERROR_SAVING code
					// below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				getIntentPrefix().substring(0, getIntentPrefix().length() - 1)	, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The file name and playlist id are added only when they are not null; the status is always
	 * included.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getIntentPrefix() + 
				"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				dataPrefix + "STATUS", 
				status.name());
		if (fileName != null)
			broadcastIntent.putExtra(
					dataPrefix + "FILENAME", 
					fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(
					dataPrefix + "PLAYLIST_ID", 
					playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When the status is SAVING the file state is left alone; otherwise a file still LOADING or
	 * SAVING is marked CANCELLED. A PENDING or RUNNING expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
					(loader.state == Playlist.PlaylistFile.FileState.LOADING
							|| loader.state == Playlist.PlaylistFile.FileState.SAVING))
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
				|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An unrecognised action falls through every branch and does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getIntentPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(dataPrefix + "FILENAME");
				// Falls back to one day when the extra is absent.
				final long maxAgeMilliSeconds = intent.getLongExtra(dataPrefix + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// Load it!
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
					// Checked after loading, so a playlist that did load is still dropped, and
					// CANCELLED_LOADING is reported, if a cancel arrived in the meantime.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							// Loaded : broadcast that the playlist is ready
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getIntentPrefix() + 
									"broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									dataPrefix + "FILENAME", 
									fileName);
							broadcastIntent.putExtra(
									dataPrefix + "PLAYLIST_ID", 
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else {
							// Not loaded : report it
							Intent broadcastIntent = new Intent();
							// STATUS carries whatever loadPlaylist left, for example STALE or
							// NOT_FOUND.
							broadcastIntent.setAction(getIntentPrefix() + 
									"broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									dataPrefix + "STATUS", 
									status.name());
							broadcastIntent.putExtra(
									dataPrefix + "FILENAME", 
									fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ((getIntentPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				// Expansion needs a playlist already in place, from LOAD or setCurrentPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					// The four array ids give the files, titles, descriptions and track types
					// handed to expand, in that order.
					int filesResId = intent.getIntExtra(dataPrefix + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(dataPrefix + "TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(dataPrefix + "DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(dataPrefix + "TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra(dataPrefix + "FILENAME");

					// A null name passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpand = ! "".equals(fileName) &&
							intent.getBooleanExtra(dataPrefix + "SAVE_AFTER_EXPANDING", false);

					final Playlist extended;
					if (cancelled) {
						// Reported once, as CANCELLED_EXPANDING, below.
						extended = null;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Held in the field before expand runs, so a CANCEL or onDestroy can
							// cancel it mid-way.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);

								// Current track, shuffle, repeat and position are copied so the
								// expanded playlist keeps the playback state.
								expander.currentTrack = playlist.currentTrack;
								expander.shuffle = playlist.shuffle;
								expander.repeat = playlist.repeat;
								expander.position = playlist.position;
								extended = expander.expand(files, titles, descriptions, types).toPlaylist(); 
							}
							else {
								extended = null;
							}
						}
						else {
							extended = null;
						}
					}
					else {
						extended = null;
					}

					// A cancel wins over a result: even a finished expansion is discarded when
					// either flag reports cancellation.
					if (cancelled || (expander != null && expander.isCancelled())) {
						// Interrupted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (extended != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(extended);
						// Expanded : broadcast that the playlist is ready
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getIntentPrefix() + 
								"broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced so that a later SAVE writes the expanded version.
						currentPlaylist = extended;
						broadcastIntent.putExtra(
								dataPrefix + "PLAYLIST_ID", 
								extended.id);
						broadcaster.sendBroadcast(broadcastIntent);
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED does not stay recorded.
						if (saveAfterExpand) {
							savePlaylist(extended, fileName);
						}
					}
					else {
						// Not expanded : report it
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((getIntentPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(dataPrefix + "FILENAME");
				// Writes whatever currentPlaylist holds at this moment; a null playlist gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if ((getIntentPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while the worker may be busy. The CANCEL intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				(getIntentPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) { 
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
