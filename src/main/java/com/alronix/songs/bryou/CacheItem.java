/*
 * Mutable per-song cache record with defaults of empty path, READY, not merged, 0 percent.
 */
package com.alronix.songs.bryou;

/**
 * A cached song: its file path, status, whether its file is in the cache (merged), and the
 * download progress.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean merged = false;
    public int progress = 0;

    /**
     * A new object on every call, so a caller may change it without affecting any map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
