/*
 * For each start intent, reads the named private file into a fresh AudioCacheMap sized by
 * AudioCacheService.defaultCacheSize, registers the map under the file name, and answers by local
 * broadcast with LOADED, ERROR or FILE_NOT_FOUND.
 */
package com.calvaro.badshah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. Every
 * reply echoes the start intent's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        // Stays FILE_NOT_FOUND when the file is absent, and then no map is registered.
        String action = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cache.load(file);
                AudioCacheService.registerCache(fileName, cache);
                action = "LOADED";
            } catch (IOException e) {
                // A read or parse failure registers nothing; the partly filled map is dropped.
                action = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.calvaro.badshah.AudioCacheLoader.broadcast." + action)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
