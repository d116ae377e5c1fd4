/*
 * Writes a map registered with AudioCacheService to the app's private file of the same name and
 * replies SAVED or ERROR by local broadcast. It runs in the foreground from creation, under a
 * notification shared with AudioCacheUpdater.
 */
package com.calvaro.badshah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME into the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The saver and the updater run in the foreground under this id, apart from the downloads'.
     */
    static final int NOTIFICATION_ID = 1;

    /**
     * The foreground notification of the saver and the updater, on the service's channel.
     */
    static Notification notification(Context context) {
        // Built on AudioCacheService's channel with a stock save icon and no title or text.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_save).build();
    }

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per instance, before any intent is handled, so every save runs in the
        // foreground.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "ERROR";
        // With no registered map there is nothing to write, so the reply stays ERROR.
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(fileName));
                action = "SAVED";
            } catch (IOException e) {
                // Replied as ERROR.
            }
        }
        // Only FILENAME is sent back, not the other start extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.calvaro.badshah.AudioCacheSaver.broadcast." + action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.calvaro.badshah.extra.FILENAME", fileName));
    }
}
