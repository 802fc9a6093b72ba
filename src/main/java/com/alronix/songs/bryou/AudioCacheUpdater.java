/*
 * Marks one uri as downloaded at a path in a named cache file and saves that file. It takes the
 * map registered with AudioCacheService, reads the file if none is registered, or starts an empty
 * map when the file does not exist. It then registers and saves the map. The reply carries SAVED,
 * CANCELLED or ERROR, with the key, path and autoplay extras passed through.
 */
package com.alronix.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.alronix.songs.bryou.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.alronix.songs.bryou.extra.";

    private final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.alronix.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Stays CANCELLED when the read is stopped and returns null.
        String result = "CANCELLED";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) map = AudioCacheMap.read(this, filename, stopped);
        } catch (FileNotFoundException e) {
            // No file yet, so this record starts a new map.
            map = new AudioCacheMap(null);
        } catch (IOException e) {
            // map is still null here, so nothing is changed or saved.
            result = "ERROR";
        }
        if (map != null) {
            map.setFilePath(key, path);
            map.setMerged(key, true);
            // The state is set last, so a status listener already sees the path and merged flag.
            map.setState(key, CacheStatus.DOWNLOADED);
            // Registered so that later saves and lookups through AudioCacheService see this map.
            AudioCacheService.putCacheMap(filename, map);
            result = AudioCacheSaver.save(this, filename, map, stopped);
        }
        Intent reply = new Intent("com.alronix.songs.bryou.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        reply.putExtra(EXTRA + "PATH", path);
        reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra.
        reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped.set(true);
        super.onDestroy();
    }
}
