/*
 * Marks one key as downloaded at PATH in the cache file named by AUDIO_CACHE_FILENAME, saves that
 * file and replies SAVED or ERROR with all start extras, in the foreground like AudioCacheSaver.
 */
package com.calvaro.badshah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME, which is no longer the
 * current one. Every reply carries the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.calvaro.badshah.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calvaro.badshah.extra.KEY");
        String action = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            // A registered map is updated in memory too and then written over the file; otherwise
            // the file is first read into a fresh map.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A missing file starts an empty map, so the save creates the file with just this
                // item.
                if (file.exists()) {
                    cache.load(file);
                }
            }
            cache.setDownloaded(key, true);
            cache.setPath(key, intent.getStringExtra("com.calvaro.badshah.extra.PATH"));
            // Status goes last so a StatusListener sees the downloaded flag and the path already
            // set.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
            action = "SAVED";
        } catch (IOException e) {
            // Replied as ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.calvaro.badshah.AudioCacheUpdater.broadcast." + action)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
