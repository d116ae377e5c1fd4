/*
 * Called by AudioCacheMap.setStatus, under the map's lock, after each status write.
 */
package com.calvaro.badshah;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
