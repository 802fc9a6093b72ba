/*
 * Callback told of a cache item's new status, keyed by its original URI.
 */
package com.alronix.songs.bryou;

public interface StatusListener {
    void onStatusChanged(String original_uri, CacheItem.CacheStatus status);
}
