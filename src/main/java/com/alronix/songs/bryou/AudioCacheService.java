/*
 * Keeps the current audio cache map in memory and coordinates the helper services that download
 * audio files and load and save cache maps. Requests arrive as start commands or, when bound, as
 * calls to the public methods; work goes to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater by intent. Their results come back as local broadcasts to four inner
 * receivers, which update the map and re-announce outcomes as AudioCache broadcasts. Maps are
 * passed by name through a static registry. A counter of active downloads keeps the service in the
 * foreground with a progress notification; when it reaches zero, any unsaved changes are saved.
 */
package com.alronix.songs.bryou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.alronix.songs.bryou.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service reacts to its helpers only between onCreate and onDestroy, because the receivers are
 * registered and unregistered there.
 */
public class AudioCacheService extends Service implements CacheEventSink {

    /**
     * Registry of maps keyed by cache file name, static so it outlives a service instance; it
     * stays null until the first putCacheMap with a non-empty name, and getCacheMap treats that as
     * no entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file whose map is current; empty until selectFile sets it. It is the
     * default name for SAVE_CACHE and LOAD_CACHE, and each download is tagged with it so later
     * results can be matched to it.
     */
    String currentFilename = "";

    /**
     * Name of the load in flight, or empty; startLoad refuses a second load of this name, and
     * loader cancel and failure reports count only when they name it.
     */
    private String loadingFilename;
    /**
     * Same role for the save in flight; saver results count only when their name matches it.
     */
    private String savingFilename;
    /**
     * A load waiting for the current save to end; any saver outcome for the saving file starts it,
     * and startLoad clears it when that name is loaded directly.
     */
    private String pendingFilename = "";
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Time of the last status change or adopted load, compared with lastSaveTime in
     * hasPendingChanges.
     */
    private long lastChangeTime = 0;
    /**
     * Start time of the last save confirmed as SAVED, not the time the confirmation arrived.
     */
    private long lastSaveTime = 0;
    /**
     * Start time of the save in flight, copied into lastSaveTime only on SAVED.
     */
    private long saveStartTime = 0;
    /**
     * Downloads started here and not yet finished; raised once per started download in download,
     * lowered on terminal results, and clamped at zero so a surplus result cannot leave it
     * negative and hold back the final save and stopForeground.
     */
    private int activeDownloads = 0;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs currently downloading; reset to null whenever it becomes empty, so null means none, and
     * isDownloading handles that case.
     */
    private Set<String> downloadingSet = null;

    /**
     * Assigned in onCreate; every broadcast helper here uses it, so they may only run after
     * onCreate.
     */
    LocalBroadcastManager broadcaster = null;
    /**
     * Current map; created in the constructor, swapped by selectFile and mergeAndDelete, and set
     * to null in onDestroy, which is why the public accessors check it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Optional outside listener that itemListener forwards status changes to after broadcasting
     * them.
     */
    private StatusListener statusListener;

    /**
     * Attached to every map this service adopts; turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast with a localized message naming the file.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String original_uri, String file, boolean result) {
            if (result) broadcastDeleted(original_uri, file);
            else broadcastFailure(original_uri, getString(R.string.unable_to_delete_file, file));
        }
    };

    /**
     * Attached as statusListener to the current map. Each item status change stamps
     * lastChangeTime, which marks the map as needing a save, then broadcasts STATUS_CHANGE with
     * the status name and URI.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String original_uri, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.alronix.songs.bryou.extra.STATUS", status.name());
            intent.putExtra("com.alronix.songs.bryou.extra.FILE", original_uri);
            broadcaster.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(original_uri, status);
        }
    };

    /**
     * The map gets only its map listener here; itemListener is attached in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Null or empty names are ignored, and a null map removes the entry. Example: putCacheMap("a",
     * m) followed by putCacheMap("a", null) leaves nothing under "a".
     */
    static public void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when nothing is stored under
     * the name.
     */
    static public AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Persists a per-name flag in this class's private preferences under "notfound_" plus the
     * name; apply writes it asynchronously, and a null or empty name writes nothing.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false; the name must be non-null, and
     * an empty one gives false without reading preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    private boolean hasPendingChanges() {
        // Both values are wall-clock milliseconds. Status changes and completed loads set
        // lastChangeTime, and a SAVED report sets lastSaveTime to the time that save started. For
        // example, a change at 1000 and a save started at 1500 give false; another change at 1600
        // gives true, even when that save reports SAVED later.
        return lastChangeTime > lastSaveTime;
    }

    // Adopts the loaded map as current, merging the previous one into it, then deletes its file
    private boolean mergeAndDelete(String filename) {
        // Runs only for a non-empty name, other than the current one, that has a map in the
        // registry; otherwise it returns false and the caller sends no LOADED broadcast.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loadedMap = getCacheMap(filename);
            if (loadedMap != null) {
                loadedMap.mapListener = mapListener;
                loadedMap.statusListener = itemListener;
                // The merge is skipped when the registry already holds the current map itself or
                // when there is no current map.
                if (loadedMap != cacheMap && cacheMap != null) {
                    loadedMap.mergeFrom(cacheMap);
                }
                cacheMap = loadedMap;
                // The merged map is registered under the current file name, not the loaded one,
                // whose entry is removed below, so the two files are folded into one.
                putCacheMap(currentFilename, cacheMap);
                // The name is resolved inside the app's private files directory; deletion runs in
                // the background and its result is ignored.
                File file = getFileStreamPath(filename);
                String fullPath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                        }
                    });
                    fileDeleteTask.execute(fullPath);
                }
                // Flagging the name as not found lets wasNotFound report it as gone even before
                // the background delete finishes.
                markNotFound(this, filename);
                if (cacheMaps != null) cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save; startSave drops the request while no file is selected.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * One builder is created lazily on the "audio_cache" channel and reused, so values set by one
     * caller, such as progress from the last PROGRESS event, stay on it for the next build.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the text after the last slash, or after the last backslash when there is no slash.
     * Example: "/music/a/song.mp3" gives "song.mp3", "song.mp3" comes back unchanged, and null
     * gives "".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) i = path.lastIndexOf('\\');
        if (i >= 0) path = path.substring(i + 1);
        return path;
    }

    /**
     * The set is created on first use; adding a URI that is already present changes nothing.
     */
    private void addDownloading(String uri) {
        if (downloadingSet == null) downloadingSet = new ArraySet<>();
        downloadingSet.add(uri);
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public void setMerged(String uri, boolean status) {
        if (cacheMap != null) cacheMap.setMerged(uri, status);
    }

    public void setItemState(String uri, CacheStatus state) {
        if (cacheMap != null) cacheMap.setState(uri, state);
    }

    public void setProgress(String uri, int percent) {
        if (cacheMap != null) cacheMap.setProgress(uri, percent);
    }

    /**
     * The queries return false, "" or CacheItem.empty() when there is no current map.
     */
    public boolean hasItem(String uri) {
        return (cacheMap != null) ? cacheMap.contains(uri) : false;
    }

    public boolean isCached(String uri) {
        return (cacheMap != null) ? cacheMap.isCached(uri) : false;
    }

    public String getFilePath(String uri) {
        return (cacheMap != null) ? cacheMap.getFilePath(uri) : "";
    }

    public CacheItem getItem(String uri) {
        return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * Returns true whenever the URI is cached in the current map, even if its path is empty or its
     * file is already gone; returns false when there is no map, the name is empty, storage is
     * unavailable, or the URI is not cached.
     */
    public boolean deleteCachedFile(final String filename) {
        if (cacheMap != null) {
            if (filename != null && filename.length() > 0) {
                if (StorageAvailability.isAvailable()) {
                    if (cacheMap.isCached(filename)) {
                        final String path = cacheMap.getFilePath(filename);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            // An existing file is deleted in the background and the outcome is
                            // reported later as DELETED or ERROR; the return value only says that
                            // the deletion was started.
                            if (f.exists()) {
                                // The map is kept, as onDestroy clears cacheMap before a late result.
                                final AudioCacheMap map = cacheMap;
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            map.setMerged(filename, false);
                                            map.setState(filename, CacheStatus.READY);
                                            broadcastDeleted(filename, path);
                                        } else {
                                            broadcastFailure(filename, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                                fileDeleteTask.execute(path);
                                return true;
                            } else {
                                // With the file already gone there is nothing to delete, so the
                                // entry is reset at once and no DELETED broadcast is sent.
                                cacheMap.setMerged(filename, false);
                                cacheMap.setState(filename, CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The broadcast helpers send through LocalBroadcastManager, so only receivers in this process
     * see them; each adds CATEGORY_DEFAULT, and this one carries the source URI as FROM_URI and
     * the local file as TO_PATH.
     */
    final void broadcastDeleted(String original_url, String file) {
        Intent intent = new Intent();
        intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronix.songs.bryou.extra.FROM_URI", original_url);
        intent.putExtra("com.alronix.songs.bryou.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a download finishes, both for the current file and, through the updater receiver,
     * for downloads recorded in another cache file.
     */
    final void broadcastDownloaded(String original_url, String file) {
        Intent intent = new Intent();
        intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronix.songs.bryou.extra.FROM_URI", original_url);
        intent.putExtra("com.alronix.songs.bryou.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A plain download with no overwrite and no autoplay; the result is the one download returns.
     */
    public boolean downloadFile(String uri) {
        if (download(uri, false, false, null))
            return true;
        return false;
    }

    /**
     * Returns true when the URI is already downloading, is already cached with its file present,
     * or a new download was started; returns false when there is no map, the URI is empty, or
     * storage is unavailable.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A repeated request for a URI in flight starts nothing new and leaves activeDownloads
        // unchanged.
        if (isDownloading(uri)) return true;

        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // overwrite only skips this cached-file shortcut; a cached entry whose file is
                // missing also falls through to a fresh download.
                if (!overwrite) {
                    if (cacheMap.isCached(uri)) {
                        final String path = cacheMap.getFilePath(uri);
                        File cacheFile = new File(path);
                        if (cacheFile.exists()) {

                            // An already cached file is marked READY and announced with
                            // ALREADY_IN_CACHE instead of being fetched again.
                            cacheMap.setState(uri, CacheStatus.READY);

                            Intent intent = new Intent();
                            intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.alronix.songs.bryou.extra.FROM_URI", uri);
                            intent.putExtra("com.alronix.songs.bryou.extra.TO_PATH", path);
                            broadcaster.sendBroadcast(intent);
                            return true;
                        }
                    }
                }
                if (StorageAvailability.isAvailable()) {
                    cacheMap.setState(uri, CacheStatus.QUEUED);

                    // The result of mkdirs is not checked; a directory that already exists is
                    // fine.
                    File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs();

                    // The map derives the target path from the URI and stores it on the entry
                    // before the downloader is told to write there.
                    final String filepath = cacheMap.buildFilename(uri);
                    cacheMap.setFilePath(uri, filepath);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.alronix.songs.bryou.extra.FROM_URI", uri);
                    downloaderIntent.putExtra("com.alronix.songs.bryou.extra.TO_PATH", cacheMap.getFilePath(uri));
                    downloaderIntent.putExtra("com.alronix.songs.bryou.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.alronix.songs.bryou.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that is current now; the receiver
                    // compares this tag with currentFilename to decide whether the result belongs
                    // to this map or goes to AudioCacheUpdater.
                    downloaderIntent.putExtra("com.alronix.songs.bryou.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloaderIntent.putExtra("com.alronix.songs.bryou.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) downloaderIntent.putExtra("com.alronix.songs.bryou.extra.AUTOPLAY_INTENT", autoplayIntent);
                    downloaderIntent.putExtra("com.alronix.songs.bryou.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                    unacceptable_mime_types.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.alronix.songs.bryou.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                    Notification notification = buildNotification().setContentText("").build();
                    // The counter rises before startForeground so that the terminal handlers,
                    // which lower it and call stopForeground at zero, account for this download.
                    // Each start reposts the same notification id, so one notification covers all
                    // downloads.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloaderIntent);
                    // Recording the URI makes repeated requests return early at the top and lets
                    // terminal results lower the counter.
                    addDownloading(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A generic error with an empty FILE extra and no message, used when a load, save or download
     * fails without detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronix.songs.bryou.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An error carrying a message for the given file name or URI.
     */
    final void broadcastFailure(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronix.songs.bryou.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alronix.songs.bryou.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been adopted, either as the current map or merged into it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronix.songs.bryou.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Ignores empty names and a load of the name already loading. The loader runs as a plain
     * started service and reports back through AudioCacheLoaderReceiver, which clears
     * loadingFilename.
     */
    final void startLoad(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.alronix.songs.bryou.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Loading the pending name directly satisfies it, so it is not loaded a second time
            // after the save.
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Used for both loader and saver cancellations; listeners can tell them apart only by the
     * name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronix.songs.bryou.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Registers the map under the name so getCacheMap can find it, then starts AudioCacheSaver as
     * a foreground service, which from API level 26 must call startForeground soon after starting.
     * A second save of the name already saving is dropped, not queued, and saveStartTime is
     * stamped so a change made during the save stays pending.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cacheMap);
                    intent.putExtra("com.alronix.songs.bryou.extra.FILENAME", filename);
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * False when nothing is downloading or the URI is null.
     */
    final boolean isDownloading(String uri) {
        return (downloadingSet != null && uri != null) ? downloadingSet.contains(uri) : false;
    }

    /**
     * Announces that the downloader has begun fetching a URI to the given path.
     */
    final void broadcastDownloading(String original_uri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronix.songs.bryou.extra.FROM_URI", original_uri);
        intent.putExtra("com.alronix.songs.bryou.extra.TO_PATH", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a confirmed save of the named cache file.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronix.songs.bryou.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results. A merge-and-delete load folds another file into the
     * current map; a normal load counts only when it is for the current file, and failures are
     * reported only for the load this service started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alronix.songs.bryou.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded map is folded into the current one, and
                    // lastChangeTime is stamped so the merged result counts as unsaved.
                    if (intent.getBooleanExtra("com.alronix.songs.bryou.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        selectFile(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.alronix.songs.bryou.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.alronix.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
                if (intent.getBooleanExtra("com.alronix.songs.bryou.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.alronix.songs.bryou.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
                if (!intent.getBooleanExtra("com.alronix.songs.bryou.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file being saved. Each of the three outcomes clears
     * savingFilename and then starts any pending load, so a load waiting behind a save runs
     * whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alronix.songs.bryou.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a SAVED report for the file being saved advances lastSaveTime, to when
                    // that save started, so a change made while it ran is still pending.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.alronix.songs.bryou.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.alronix.songs.bryou.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results, each tagged with the cache file that was current when its
     * download started. Results for the current file, or for a URI the current map contains,
     * update the map; completed downloads for another file are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the current file was selected.
            boolean valid_filename = (filename != null && filename.equals(currentFilename));

            // DOWNLOADING adds the URI to the set again, which keeps later terminal results able
            // to lower the counter.
            if ("com.alronix.songs.bryou.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // We are starting to download a file
                String original_uri = intent.getStringExtra("com.alronix.songs.bryou.extra.FROM_URI");
                if (original_uri != null && original_uri.length() > 0) {
                    // A result tagged with another file still updates this map when the URI is
                    // present here.
                    if (valid_filename || cacheMap.contains(original_uri)) {
                        String file = intent.getStringExtra("com.alronix.songs.bryou.extra.TO_PATH");
                        cacheMap.setState(original_uri, CacheStatus.DOWNLOADING);
                        addDownloading(original_uri);
                        broadcastDownloading(original_uri, file);
                    }
                }
            }

            if ("com.alronix.songs.bryou.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String original_uri = intent.getStringExtra("com.alronix.songs.bryou.extra.FROM_URI");
                if (original_uri != null && original_uri.length() > 0) {
                    if (valid_filename || cacheMap.contains(original_uri)) {
                        String file = intent.getStringExtra("com.alronix.songs.bryou.extra.TO_PATH");

                        // The entry is marked merged and DOWNLOADED before any autoplay intent
                        // fires.
                        cacheMap.setMerged(original_uri, true);
                        cacheMap.setState(original_uri, CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent comes from the original download request; a
                        // cancelled one is ignored.
                        if (intent.getBooleanExtra("com.alronix.songs.bryou.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alronix.songs.bryou.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before the URI leaves the set, because isDownloading would
                        // return false afterwards and the counter would not drop.
                        boolean decrement_active_downloads = (valid_filename || isDownloading(original_uri));

                        if (downloadingSet != null) {
                            downloadingSet.remove(original_uri);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }

                        broadcastDownloaded(original_uri, file);

                        // Example: with two downloads running, the first result takes the counter
                        // from 2 to 1; the second takes it to 0, which saves any pending changes
                        // and then removes the foreground notification.
                        if (decrement_active_downloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the current map did not accept the result above.
                    if (!valid_filename) {
                        // The download belongs to another cache file; let the updater record it there
                        final String to_path = intent.getStringExtra("com.alronix.songs.bryou.extra.TO_PATH");
                        // Forwarding happens only when the tag, the URI and the path are all
                        // non-empty; otherwise the result for another file is dropped.
                        if (filename != null && !filename.isEmpty()
                                && original_uri != null && !original_uri.isEmpty()
                                && to_path != null && !to_path.isEmpty()
                                ) {
                            Intent updater_intent = new Intent("com.alronix.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // Copying all original extras passes AUTOPLAY and AUTOPLAY_INTENT
                            // along to the updater.
                            if (intent != null) updater_intent.putExtras(intent.getExtras());

                            // KEY and PATH are the extras AudioCacheUpdaterReceiver reads for the
                            // URI and the file.
                            updater_intent.putExtra("com.alronix.songs.bryou.extra.AUDIO_CACHE_FILENAME", filename);
                            updater_intent.putExtra("com.alronix.songs.bryou.extra.KEY", original_uri);
                            updater_intent.putExtra("com.alronix.songs.bryou.extra.PATH", to_path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updater_intent
                            );
                        }
                    }
                }
                return;
            }

            // Progress only updates the notification; the map and the counters are untouched.
            if ("com.alronix.songs.bryou.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String original_uri = intent.getStringExtra("com.alronix.songs.bryou.extra.FROM_URI");
                if (original_uri != null && original_uri.length() > 0) {
                    if (valid_filename || cacheMap.contains(original_uri)) {
                        long progress = intent.getLongExtra("com.alronix.songs.bryou.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.alronix.songs.bryou.extra.TOTAL_BYTES", 0);
                        String tofile_basename = "";
                        final String tofile_path = intent.getStringExtra("com.alronix.songs.bryou.extra.TO_PATH");
                        if (tofile_path != null) {
                            tofile_basename = baseName(tofile_path);
                        }
                        // Byte counts are narrowed to int for the bar. Example: 1,250,000 of
                        // 5,000,000 bytes shows a quarter-full bar, with the file's base name as
                        // the text.
                        Notification notification =
                                buildNotification()
                                        .setContentText(tofile_basename)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                        // Reusing the id given to startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // CANCELLED sets the entry state and, when the download was counted, releases it as
            // DOWNLOADED does, including the save and stopForeground at zero.
            if ("com.alronix.songs.bryou.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String original_uri = intent.getStringExtra("com.alronix.songs.bryou.extra.FROM_URI");
                if (original_uri != null && original_uri.length() > 0) {
                    if (valid_filename || cacheMap.contains(original_uri)) {
                        cacheMap.setState(original_uri, CacheStatus.CANCELLED);
                        if (valid_filename || isDownloading(original_uri)) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(original_uri);
                                if (downloadingSet.isEmpty()) downloadingSet = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // ERROR follows the same release path as CANCELLED after reporting the failure.
            if ("com.alronix.songs.bryou.FileDownloader.broadcast.ERROR".equals(action)) {
                String original_uri = intent.getStringExtra("com.alronix.songs.bryou.extra.FROM_URI");
                if (original_uri != null && original_uri.length() > 0) {
                    if (valid_filename || cacheMap.contains(original_uri)) {
                        cacheMap.setState(original_uri, CacheStatus.ERROR);
                        // The downloader's message is sent in the FILE extra of ERROR, not in
                        // ERROR_MESSAGE; without a message a generic ERROR goes out.
                        String file = intent.getStringExtra("com.alronix.songs.bryou.extra.ERROR_MESSAGE");
                        if (file != null && file.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.alronix.songs.bryou.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.alronix.songs.bryou.extra.FILE", file);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (valid_filename || isDownloading(original_uri)) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(original_uri);
                                if (downloadingSet.isEmpty()) downloadingSet = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file; the current
     * map is not changed here, only the download bookkeeping and the broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alronix.songs.bryou.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String original_uri = intent.getStringExtra("com.alronix.songs.bryou.extra.KEY");
                if (original_uri != null && original_uri.length() > 0) {
                    String file = intent.getStringExtra("com.alronix.songs.bryou.extra.PATH");
                    // Autoplay fires once the updater reports the entry saved.
                    if (intent.getBooleanExtra("com.alronix.songs.bryou.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alronix.songs.bryou.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only URIs this service still tracks lower the counter; DOWNLOADED is
                    // broadcast in both cases.
                    if (isDownloading(original_uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(original_uri);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }

                        broadcastDownloaded(original_uri, file);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(original_uri, file);
                    }
                }
                return;
            }

            // Cancelled or failed updates send no broadcast and only release a tracked download.
            if ("com.alronix.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String original_uri = intent.getStringExtra("com.alronix.songs.bryou.extra.KEY");
                if (original_uri != null && original_uri.length() > 0) {
                    if (isDownloading(original_uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(original_uri);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.alronix.songs.bryou.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String original_uri = intent.getStringExtra("com.alronix.songs.bryou.extra.KEY");
                if (original_uri != null && original_uri.length() > 0) {
                    if (isDownloading(original_uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(original_uri);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the receivers registered below and every broadcast helper use it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API level 26; this one has low importance, is hidden on the lock
        // screen and shows no badge, lights or vibration, and its id matches the one
        // buildNotification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, then attaches
        // itemListener so status changes are stamped and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;
        // Each receiver is registered only if it is not registered yet, and the load and save
        // names are reset so that no stale name blocks startLoad or startSave.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.alronix.songs.bryou.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alronix.songs.bryou.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alronix.songs.bryou.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alronix.songs.bryou.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alronix.songs.bryou.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.alronix.songs.bryou.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alronix.songs.bryou.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alronix.songs.bryou.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.alronix.songs.bryou.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alronix.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alronix.songs.bryou.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alronix.songs.bryou.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.alronix.songs.bryou.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alronix.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alronix.songs.bryou.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result reaches the map after it is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must come before cacheMap is cleared, since startSave does nothing with a null
        // map.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        String filename;

        if (action.equals("com.alronix.songs.bryou.AudioCache.action.START")) {
        } else if (action.equals("com.alronix.songs.bryou.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Without a FILENAME extra the current file is used; if neither is set, saveCache
                // receives a null or empty name and does nothing.
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.alronix.songs.bryou.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when hasPendingChanges is true; without it
            // the save runs every time.
            if (!onlyIfChanged || hasPendingChanges()) saveCache(filename);
        } else if (action.equals("com.alronix.songs.bryou.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            // The same name fallback applies; startLoad ignores the name already loading.
            startLoad(filename);
        } else if (action.equals("com.alronix.songs.bryou.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.alronix.songs.bryou.AudioCache.action.DOWNLOAD")) {
            // Missing extras default to no overwrite, no autoplay and no autoplay intent; a
            // missing FROM_URI makes download return false.
            download(
                    intent.getStringExtra("com.alronix.songs.bryou.extra.FROM_URI"),
                    intent.getBooleanExtra("com.alronix.songs.bryou.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.alronix.songs.bryou.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.alronix.songs.bryou.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.alronix.songs.bryou.AudioCache.action.DELETE")) {
            // FROM_URI names the cache entry to delete, not a file path.
            deleteCachedFile(intent.getStringExtra("com.alronix.songs.bryou.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Makes the named file current. A registered map is adopted and, if merge is set, merged with
     * the outgoing one; otherwise an empty map is registered under the name and a load is started,
     * and the loader's LOADED result later calls back here with merge true to swap in the loaded
     * map.
     */
    final void selectFile(String filename, boolean merge) {
        final AudioCacheMap newCacheMap = getCacheMap(filename);
        // The outgoing map can stay in the static registry, so it no longer reports to this service.
        if (cacheMap != null && cacheMap != newCacheMap) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // Example: selecting "b" with nothing registered leaves an empty current map for "b" until
        // its load completes.
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            newCacheMap.mapListener = mapListener;
            newCacheMap.statusListener = itemListener;
            if (merge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // Set last; loader results are matched against this name to decide whether to adopt them.
        currentFilename = filename;
    }
}
