/*
 * Saves the map registered with AudioCacheService under a filename to that private file while
 * running as a foreground service. It broadcasts SAVED, CANCELLED or ERROR, carrying the filename.
 * save and startForeground are static so that AudioCacheUpdater shares the same write path and
 * notification.
 */
package com.alronix.songs.bryou;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService {

    // Its own id, so that its end does not remove AudioCacheService's download notification
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set in onDestroy; AudioCacheMap.write checks it before each record and gives up without
     * touching the file.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a service must call this soon. The channel
     * "audio_cache" is created by AudioCacheService, which starts the saver and the updater.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /**
     * Writes map to filename and gives SAVED, CANCELLED when stopped, or ERROR.
     */
    static String save(Service service, String filename, AudioCacheMap map, AtomicBoolean stopped) {
        try {
            // With no map registered under filename, nothing is written and the result is ERROR.
            if (map == null) return "ERROR";
            return AudioCacheMap.write(service, filename, map, stopped) ? "SAVED" : "CANCELLED";
        } catch (IOException e) {
            return "ERROR";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, so the foreground requirement is met before the first intent is
        // handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alronix.songs.bryou.extra.FILENAME");
        String result = save(this, filename, AudioCacheService.getCacheMap(filename), stopped);
        Intent reply = new Intent("com.alronix.songs.bryou.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.alronix.songs.bryou.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped.set(true);
        super.onDestroy();
    }
}
