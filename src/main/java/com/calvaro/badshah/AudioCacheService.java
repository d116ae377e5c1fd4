/*
 * Runs a service that keeps a map of cached audio items, stores it in named cache files and
 * downloads new items, working with four helper services through local broadcasts. Requests arrive
 * as start intents or as bound calls on the AudioCacheApi methods. Downloads go to FileDownloader,
 * saves to AudioCacheSaver and loads to AudioCacheLoader, while finished downloads tagged with
 * another cache file go to AudioCacheUpdater. Four inner receivers, registered in onCreate and
 * unregistered in onDestroy, turn those services' results into item status changes and
 * AudioCache.broadcast.* events. The current map and its file name are per-instance state, and a
 * static registry lets any instance look a map up by file name. A counter of active downloads
 * keeps a foreground notification up and starts a save when it falls to zero.
 */
package com.calvaro.badshah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so that clients bound through the ServiceBinder made in onBind can call
 * the same item setters, getters and download methods that start intents reach by action.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate and used by the PROGRESS branch to repost the notification that
     * startForeground put up, under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each download start and each
     * progress update changes the same builder rather than making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Used both when the channel is created on API 26 and later and when the builder is made, so
     * the notification always lands in this channel.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * URIs handed to the downloader, or reported as DOWNLOADING, whose terminal event has not yet
     * arrived. The set is dropped to null whenever its last entry is removed, so each reader
     * checks for null first. startDownload returns early for a URI already in it, so a second
     * request for the same URI starts no second download.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised each time startDownload hands a download to FileDownloader and posts the foreground
     * notification. Lowered by terminal downloader and updater events for main or pending
     * downloads. It is clamped at zero, and reaching zero saves the cache and drops the foreground
     * notification.
     */
    private int activeDownloadCount;

    /**
     * The receiver fields are non-null only between registration in onCreate and onDestroy; the
     * null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it outlives any one service instance and is reachable through getCache from
     * anywhere in the process. It is created lazily by registerCache and maps a cache file name to
     * the map held for that file.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Set when the saver reports SAVED for the file being saved; hasChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by itemListener on every item status change and by the loader receiver after a load
     * or merge. For example, a change at 1000 ms followed by a SAVED at 1200 ms leaves hasChanges
     * false, and a further change at 1300 ms makes it true again.
     */
    private long lastChangeTime;

    /**
     * Name of the cache file whose load is running, or empty when none is. loadCache will not
     * start a second load of the same name, and loader broadcasts are matched against it.
     */
    private String loadingFileName;
    /**
     * A cache file to load once the running save ends: each of the saver receiver's three outcomes
     * loads it and then clears it. loadCache and a LOADED for the current name also clear it when
     * the names match, so it is not loaded twice.
     */
    private String pendingFileName = "";

    /**
     * Name of the cache file whose save is running, or empty. startSaving skips a request for this
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() { return 1024; }
    /**
     * Name of the cache file that cacheMap belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
     * when they carry no name, and startDownload tags each download with it so the downloader
     * receiver can tell whether a result belongs to the map in use.
     */
    String currentFileName = "";

    /**
     * Optional extra observer; when non-null it is told of each status change after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener listener;

    /**
     * Attached to every map created or adopted here; it turns the result of a file deletion into a
     * DELETED broadcast or an ERROR broadcast carrying the path in the message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached as the status listener of each map in use. Stamping lastChangeTime here is what
     * makes saveIfChanged, SAVE_CACHE with ONLY_IF_CHANGED and onDestroy see unsaved changes; the
     * broadcast carries the status as its enum name and the item key.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.calvaro.badshah.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.calvaro.badshah.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Field initializers run in the order they appear, so mapListener must stay declared above
     * this line or the map would get a null listener. The status listener is attached in onCreate,
     * not here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Assigned in onCreate; every broadcast method and receiver registration goes through it, so
     * nothing may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Null or empty names are ignored. A null cache removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values. Registering a map under a name that is
     * already present replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }
    /**
     * Records a true flag under the key "notfound_" plus the file name in the private preferences
     * file "AudioCacheService"; for a name "a.cache" the key is "notfound_a.cache". apply writes
     * in the background and reports no failure. Null or empty names write nothing.
     */
    private static void markNotFound(Context context, String fileName){
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null){
                        editor.putBoolean("notfound_" + fileName,true);
                        editor.apply();
                    }
            }
        }
    }
    /**
     * Raises the counter each time a download starts. Every call uses the same notification id, so
     * a second download replaces the one foreground notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips a null or empty name, a null cache, or a name whose save is already running. The saver
     * intent carries only the name, so the map is first registered under that name, where getCache
     * can reach it. savingFileName is set before the service starts so that its result broadcast
     * will match.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (!(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(this.savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.calvaro.badshah.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName == null || fileName.length() <= 0 || caches == null) ? null : caches.get(fileName);
    }
    /**
     * Saves the current map under currentFileName only when a change has happened since the last
     * confirmed save; with an empty currentFileName startSaving ignores the call.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            long now = System.currentTimeMillis();
            startSaving(this.currentFileName, this.cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        NotificationChannel channel;
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered with it and
        // before any listener can fire.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge, lights or vibration, hidden on the lock screen, so
            // download progress shows quietly.
            channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY sentinel with a fresh map of its own, so that
        // listeners are never attached to the sentinel.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // From here on each status change in the current map stamps lastChangeTime and is
        // broadcast.
        this.cacheMap.statusListener = itemListener;

        if (this.downloaderReceiver == null) {
            // FileDownloader reports a download's start, progress and three possible ends: done,
            // cancelled or failed.
            IntentFilter intentFilter = new IntentFilter("com.calvaro.badshah.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvaro.badshah.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calvaro.badshah.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.calvaro.badshah.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvaro.badshah.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvaro.badshah.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.calvaro.badshah.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.calvaro.badshah.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // A fresh receiver means no save result is expected yet, so no earlier name may
                // match.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvaro.badshah.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.calvaro.badshah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.calvaro.badshah.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvaro.badshah.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Likewise no load is tracked yet, so loadCache will accept any name.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            // AudioCacheUpdater reports on downloads it recorded in a cache file other than the
            // current one.
            IntentFilter intentFilter = new IntentFilter("com.calvaro.badshah.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.calvaro.badshah.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.calvaro.badshah.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }

        }
    }
    /**
     * Makes the map for fileName the current one. When none is registered, a fresh empty map is
     * created, registered and its load from file started, so items appear only once LOADED
     * arrives. Otherwise the registered map is adopted with this service's listeners, and when
     * clear is true and it differs from the map in use it first takes in the outgoing map's
     * entries through mergeFrom. currentFileName is set last, in both cases.
     */
    final void switchCache(String fileName, boolean clear)
    {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = itemListener;
            registerCache(fileName, this.cacheMap);
            loadCache(fileName);
        } else {
            cache.mapListener = mapListener;
            cache.statusListener = itemListener;
            if (clear && (this.cacheMap != null) && (cache != this.cacheMap)) {
                cache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cache;
        }
        this.currentFileName = fileName;
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so that no late broadcast reaches the receivers after
        // cacheMap is set to null below; their branches read cacheMap without checking it.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run while cacheMap and currentFileName are still set, because it saves that map
        // under that name.
        saveIfChanged();
        // The map can stay in the static registry after this service is gone, so its listeners are
        // detached and it no longer calls back into this instance.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.mapListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START only makes sure the service exists, and SET_ITEM and
        // unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.calvaro.badshah.AudioCache.action.START")) {

        } else if (action.equals("com.calvaro.badshah.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
            // A request without a name saves the current cache file; if there is no current name
            // either, startSaving ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it the save runs only when
            // hasChanges is true.
            if (!intent.getBooleanExtra("com.calvaro.badshah.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.calvaro.badshah.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadCache then skips the request when that name is
            // already loading.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            loadCache(fileName);
        } else if (!action.equals("com.calvaro.badshah.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.calvaro.badshah.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.calvaro.badshah.extra.FROM_URI");
                // Missing extras default to no overwrite and no autoplay, and the autoplay
                // PendingIntent may be null.
                boolean overwrite = intent.getBooleanExtra("com.calvaro.badshah.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.calvaro.badshah.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.badshah.extra.AUTOPLAY_INTENT");
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.calvaro.badshah.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.calvaro.badshah.extra.FROM_URI"));
            }
        }
        // The system is not asked to recreate the service after killing it, so no null intent is
        // delivered later.
        return START_NOT_STICKY;
    }

    /**
     * Tells listeners that a download finished, with its source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calvaro.badshah.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.calvaro.badshah.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Error with an empty FILE extra and no message, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.ERROR");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Error tied to an item key, with a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.ERROR");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.ERROR_MESSAGE", message);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.FILE", key);
        this.broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file exists, carrying
     * the existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.FROM_URI", fromUri);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Sent after a cache file is loaded or merged into the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.LOADED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Sent when a load or save tracked by this service is cancelled; the extra names the cache
     * file, not an item.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.CANCELLED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Tells listeners that an item's file was removed, sent both from deleteCachedFile and from
     * mapListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.DELETED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.FROM_URI", fromUri);
        broadCastIntent.putExtra("com.calvaro.badshah.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * The builder is made once with the application context, a download icon and an ongoing,
     * alert-once setup, and later calls only change its text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI already present changes nothing, so the
     * DOWNLOADING event for a download started here does not count it twice.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    final void saveCache(String fileName) {
        // Always saves the current map, whatever name is given; startSaving drops the call when
        // that name is already being saved.
        startSaving(fileName, this.cacheMap);
    }

    /**
     * The item setters and getters do nothing, or return an empty item, "" or false, when there is
     * no current map, as after onDestroy.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, flag);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    public final CacheItem getItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final String getCachePath() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    public final boolean isCached(String key) {
        return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    public final String getItemFilePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }

    public final boolean isDownloaded(String key) {
        // Answers with cacheMap.hasItem, the same test the downloader receiver uses to claim a
        // URI, not the downloaded flag set by setItemFlag.
        return this.cacheMap != null ? this.cacheMap.hasItem(key) : false;
    }

    /**
     * Returns false, with nothing changed, when there is no map, no URI, caching is disabled or
     * the item is not cached. Otherwise it returns true, before the outcome is known: an existing
     * file is deleted in the background and reported as DELETED or ERROR, a missing file only
     * resets the entry to not downloaded and READY, and an empty path leaves everything as it is.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0 || !CacheEnabledChecker.isEnabled() || !this.cacheMap.isCached(fromUri)) {
            return false;
        }
        final String toPath = this.cacheMap.getPath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            File file = new File(toPath);
            if (file.exists()) {
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // Reads cacheMap when the deleter reports, so it updates whichever map
                            // is current at that moment. After onDestroy there is none.
                            if (AudioCacheService.this.cacheMap != null) {
                                AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
                                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            }
                            AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                    }
                }).execute(toPath);
            } else {
                this.cacheMap.setDownloaded(fromUri, false);
                this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * True only when the last change is strictly later than the last confirmed save; both start at
     * zero, so a new instance reports no changes.
     */
    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    final boolean isPendingDownload(String fromUri) {
        // Null-safe, since the set is null whenever nothing is pending.
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download has been started, and false when there is no map, the URI is null or empty, or
     * caching is disabled. A cached entry whose file is gone falls through and is downloaded
     * again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Intent fileDownloaderIntent;

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.cacheMap.isCached(fromUri)) {
                String filePath = this.cacheMap.getPath(fromUri);
                // Only the file's presence is checked; its contents are not.
                if (new File(filePath).exists()) {
                    // Marking the item READY also broadcasts STATUS_CHANGE through itemListener.
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (CacheEnabledChecker.isEnabled()) {
                // Setting QUEUED first lets listeners see the request before any downloader event
                // arrives.
                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created if it is missing, before a path inside it is
                // handed out.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The path is made and stored in the map before the intent is built, and TO_PATH
                // is read back from the map, so the downloader writes to the path the map records.
                String filePath = this.cacheMap.makePath(fromUri);
                this.cacheMap.setPath(fromUri, filePath);
                fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra("com.calvaro.badshah.extra.FROM_URI", fromUri);
                fileDownloaderIntent.putExtra("com.calvaro.badshah.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                // Audio types are requested and HTML responses are listed as not acceptable; both
                // are passed on to the downloader.
                fileDownloaderIntent.putExtra("com.calvaro.badshah.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.calvaro.badshah.extra.AUTOPLAY", autoplay);
                // The download carries the name of the cache file current right now; if the
                // current cache changes before it finishes, the DOWNLOADED event takes the updater
                // branch instead.
                fileDownloaderIntent.putExtra("com.calvaro.badshah.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                fileDownloaderIntent.putExtra("com.calvaro.badshah.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownloaderIntent.putExtra("com.calvaro.badshah.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // With overwrite the downloader fetches the file again even when it is there.
                fileDownloaderIntent.putExtra("com.calvaro.badshah.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.calvaro.badshah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification is posted and the counter raised only for a download that
                // really starts, so each is lowered again by its terminal event.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The URI is marked pending right after the downloader is started; its broadcasts
                // come back through the broadcast manager.
                startService(fileDownloaderIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores a null or empty name and a name already loading. Clearing a matching pendingFileName
     * keeps the saver receiver from starting the same load again once a save ends.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calvaro.badshah.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Handles FileDownloader events. A URI counts as this cache's when the download was tagged
     * with currentFileName or the current map has an entry for it; events for other URIs are
     * dropped, except that a finished download tagged with another cache file is passed on to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean relatedToCache = false;
            String audioCacheFileName  = intent.getStringExtra("com.calvaro.badshah.extra.AUDIO_CACHE_FILENAME");
            // relatedToCache is false for an untagged download as well as for one tagged with
            // another cache file.
            if (audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFileName)){
                relatedToCache = true;
            }
            if ("com.calvaro.badshah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.badshah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // cacheMap is read without a null check; this relies on onDestroy
                    // unregistering this receiver before nulling the map.
                    if (relatedToCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.calvaro.badshah.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The URI is marked pending here too, so it is tracked even when
                        // startDownload did not add it.
                        AudioCacheService.this.addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.calvaro.badshah.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.calvaro.badshah.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // The DOWNLOADING branch above is a separate if, and this branch starts the if-else
            // chain for the remaining actions; an action can match only one of them.
            if ("com.calvaro.badshah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.badshah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relatedToCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.calvaro.badshah.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A PendingIntent cancelled by its creator throws CanceledException on
                        // send, and that case is ignored so the rest of the handling still runs.
                        if (intent.getBooleanExtra("com.calvaro.badshah.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.badshah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set below, since
                        // afterwards isPendingDownload would always be false.
                        boolean mainFile = (relatedToCache || AudioCacheService.this.isPendingDownload(fromUri));
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }


                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only a download counted by startDownload, or pending here, lowers the
                        // counter. When it reaches zero the map is saved if it changed and the
                        // foreground notification is removed.
                        if (mainFile == true){
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }

                    }
                    // Runs even when the block above has already updated the current map for this
                    // URI. For a URI that is not in the current map, it stays pending until the
                    // updater reports on it, and only then is the counter lowered.
                    if (!relatedToCache) { //file from another cache
                        String toPath = intent.getStringExtra("com.calvaro.badshah.extra.TO_PATH");
                        // All three values must be present, so an untagged download is never
                        // passed to the updater.
                        if (audioCacheFileName!=null && audioCacheFileName.isEmpty()==false &&
                                fromUri!=null && fromUri.isEmpty()==false &&
                                toPath!=null && toPath.isEmpty()==false){
                            Intent updaterIntent = new Intent("com.calvaro.badshah.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null){
                                // The updater gets every extra of the downloader's broadcast,
                                // including any autoplay flag and intent, plus the cache file
                                // name, the item key and the path under the names it reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                                updaterIntent.putExtra("com.calvaro.badshah.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                updaterIntent.putExtra("com.calvaro.badshah.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.calvaro.badshah.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.calvaro.badshah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.badshah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relatedToCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to zero.
                        long progress = intent.getLongExtra("com.calvaro.badshah.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.calvaro.badshah.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.calvaro.badshah.extra.TO_PATH");
                        if (fileName == null) {
                            fileName = "";
                        } else {
                            // keep only the part after the last '/' or '\'
                            int i = fileName.lastIndexOf('/');
                            if (i < 0) {
                                i = fileName.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                fileName = fileName.substring(i + 1);
                            }
                        }
                        // The casts to int cut off byte counts above Integer.MAX_VALUE.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Reposting under the foreground notification's id updates that
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.calvaro.badshah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.badshah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relatedToCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        // Marking the item CANCELLED broadcasts STATUS_CHANGE through
                        // itemListener; this branch sends no broadcast of its own.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Same release as for a finished download: only a counted or pending
                        // download lowers the counter, and the last one saves and drops the
                        // foreground notification.
                        if ((relatedToCache) || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }

                    }
                }
            } else if ("com.calvaro.badshah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvaro.badshah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relatedToCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        // Marking the item ERROR also broadcasts STATUS_CHANGE, before the error
                        // broadcast below.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.calvaro.badshah.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // An error ends the download just as a finish does, releasing the pending
                        // entry and the counter.
                        if (relatedToCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles AudioCacheLoader events. With MERGE_AND_DELETE the loaded file is folded into the
     * current cache and then removed; without it the loaded file becomes the current map, and only
     * when its name is still currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvaro.badshah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.calvaro.badshah.extra.MERGE_AND_DELETE", false)) {
                        boolean failed = false;
                        if (fileName != null) {
                            // A merge needs a loaded file other than the current one that is
                            // registered under its own name; otherwise it counts as failed, and a
                            // failed merge sends no broadcast and changes nothing.
                            if (fileName.length() > 0 && (fileName.equals(AudioCacheService.this.currentFileName) == false)) {
                                AudioCacheMap cache = getCache(fileName);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.mapListener = AudioCacheService.this.mapListener;
                                        cache.statusListener = AudioCacheService.this.itemListener;
                                        // The loaded map takes in the current map's entries and
                                        // then replaces it, and is registered under
                                        // currentFileName, so the merged result lives under the
                                        // current name from then on.
                                        if (cache != AudioCacheService.this.cacheMap) {
                                            if (AudioCacheService.this.cacheMap != null) {
                                                cache.mergeFrom(AudioCacheService.this.cacheMap);
                                            }
                                        }
                                        AudioCacheService.this.cacheMap = cache;
                                        registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                    }

                                    // the merged cache file is no longer needed
                                    File f = AudioCacheService.this.getFileStreamPath(fileName);
                                    final String filePath = f.getAbsolutePath();
                                    if (f.exists()) {
                                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        }).execute(filePath);
                                    }
                                    // The merged file is flagged as not found and removed from the
                                    // registry, so getCache no longer returns its map under the
                                    // old name.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (AudioCacheService.caches != null) {
                                            AudioCacheService.caches.remove(fileName);
                                        }
                                    }
                                } else {
                                    failed = true;
                                }
                            } else {
                                failed = true;
                            }
                        }
                        if (failed == false) {
                            // The merge is a change that is not yet on disk, so stamping
                            // lastChangeTime makes the next saveIfChanged write the merged cache.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {

                        // A LOADED for a name that is no longer current is ignored.
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // Adopts the loaded map and, with clear set, merges into it the
                            // entries gathered in the map that was used while the load ran.
                            switchCache(fileName, true);
                            if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                                AudioCacheService.this.pendingFileName = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.calvaro.badshah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
                // Only the load that is being tracked is reported as cancelled and cleared;
                // results for other names are ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.calvaro.badshah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
                // A merge source that does not exist is only flagged in preferences; no error is
                // broadcast, since the current cache is unaffected.
                if (intent.getBooleanExtra("com.calvaro.badshah.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);

                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.calvaro.badshah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
                // Errors during a merge are ignored; for a tracked plain load a bare error is
                // broadcast and tracking is cleared.
                if (!intent.getBooleanExtra("com.calvaro.badshah.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver events for the save being tracked; results for other names are
     * ignored. Each outcome ends the save and then starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvaro.badshah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a confirmed save advances lastSaveTime, so after a cancel or an error
                    // hasChanges stays true and the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction("com.calvaro.badshah.AudioCache.broadcast.SAVED");
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra("com.calvaro.badshah.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadCastIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.calvaro.badshah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.calvaro.badshah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calvaro.badshah.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Sends a bare error; the file name is not included.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                    AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                    AudioCacheService.this.pendingFileName = "";
                    }

                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater events for downloads that were recorded in a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvaro.badshah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calvaro.badshah.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.calvaro.badshah.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.calvaro.badshah.extra.AUTOPLAY", false);
                    // Autoplay is started from here for downloads whose extras the downloader
                    // receiver passed on, with the flag and intent copied from the downloader's
                    // broadcast.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvaro.badshah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the key is still pending it was not released when DOWNLOADED arrived, so
                    // its counter is released here; otherwise the event only repeats the
                    // DOWNLOADED broadcast.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }

                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.calvaro.badshah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calvaro.badshah.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update still ends a pending download, so the pending entry and
                    // the counter are released, but nothing is broadcast.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }

                    }
                }
            } else if ("com.calvaro.badshah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calvaro.badshah.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An update error is handled like a cancel: the pending download is released
                    // without any broadcast.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }


                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }

                    }
                }
            }
        }
    }
}
