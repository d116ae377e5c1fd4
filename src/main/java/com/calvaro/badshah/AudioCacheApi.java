/*
 * Operations a client bound to AudioCacheService can call: setters and getters for items under a
 * string key, cache and file path lookups, and calls that delete a cached file or start a download
 * from a URI, optionally with an autoplay PendingIntent.
 */
package com.calvaro.badshah;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService.
 */
public interface AudioCacheApi {
    void setItemFlag(String key, boolean flag);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemSize(String key, int size);
    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
    CacheItem getItem(String key);
    String getCachePath();
    boolean isCached(String key);
    String getItemPath(String key);
    String getItemFilePath(String key);
    boolean isDownloaded(String key);
    boolean deleteCachedFile(String fromUri);
    boolean download(String fromUri);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
