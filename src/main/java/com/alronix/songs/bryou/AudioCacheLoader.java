/*
 * Reads one cache file on the IntentService worker thread and registers the resulting map with
 * AudioCacheService under its filename. It then broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR, carrying the filename.
 */
package com.alronix.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set from onDestroy, so a read still in progress stops and returns null.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename, stopped);
            if (map != null) {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            } else {
                result = "CANCELLED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first to report a
            // missing file as its own result.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.alronix.songs.bryou.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.alronix.songs.bryou.extra.FILENAME", filename);
        // Passed through unchanged; the loader itself never acts on it.
        reply.putExtra("com.alronix.songs.bryou.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.alronix.songs.bryou.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped.set(true);
        super.onDestroy();
    }
}
