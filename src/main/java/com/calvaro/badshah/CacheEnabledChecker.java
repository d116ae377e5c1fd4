/*
 * Tells whether the cache is usable, judged only by whether external storage is mounted.
 */
package com.calvaro.badshah;

import android.os.Environment;

public class CacheEnabledChecker {

    /**
     * True while the external storage that holds the cache folder is mounted and writable.
     */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
