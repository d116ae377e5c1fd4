/*
 * Plain mutable record of one item's file path, byte size, status and downloaded flag, with blank
 * defaults.
 */
package com.calvaro.badshah;

/**
 * One cached entry of an AudioCacheMap. The map changes it under its own lock.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty path means no file; eviction then deletes nothing.
     */
    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    /**
     * A blank item, never null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
