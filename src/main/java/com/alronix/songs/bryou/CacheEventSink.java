/*
 * Receives per-uri cache updates: merged flag, status and download percentage.
 */
package com.alronix.songs.bryou;

public interface CacheEventSink {
    void setMerged(String uri, boolean status);

    void setItemState(String uri, CacheItem.CacheStatus state);

    void setProgress(String uri, int percent);
}
