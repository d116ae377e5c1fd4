/*
 * Drives AudioCacheService in a Robolectric test the way Android would: steps become start intents
 * or direct switchCache calls, service intents reach the one bound instance at once, and intents
 * for worker services are held and each started in a fresh instance while settle runs the main
 * looper. A receiver turns every broadcast it hears into a log line, kept in log for tests and
 * printed. run ends by printing the state of each URI seen in a FROM_URI extra.
 */
package com.calvaro.badshah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The start: hosts AudioCacheService under Robolectric, plays Android's part for the steps given
 * in -Dsteps (see README.md) and prints what the service broadcasts. Tests reuse it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {

    private static final String EXTRA = "com.calvaro.badshah.extra.";
    private static final String AUTOPLAY = "com.calvaro.badshah.run.AUTOPLAY";
    /**
     * Action suffixes heard under com.calvaro.badshah.AudioCache.broadcast.
     */
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
            "ALREADY_IN_CACHE", "ERROR", "LOADED", "CANCELLED", "DELETED", "SAVED"};

    final List<String> log = new ArrayList<>();
    /**
     * Each FROM_URI seen in a broadcast, once, in the order first heard.
     */
    private final Set<String> keys = new LinkedHashSet<>();
    /**
     * Started worker instances, removed once they stop themselves.
     */
    private final List<ServiceController<? extends Service>> workers = new ArrayList<>();
    /**
     * Worker intents held back until the next settle.
     */
    private final List<Intent> waiting = new ArrayList<>();
    Application app;
    private ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    AudioCacheApi api;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Fired through a PendingIntent as a global broadcast, so this action is registered on
            // the app, not on the local manager.
            if (action.equals(AUTOPLAY)) {
                print("AUTOPLAY fired");
            } else if (action.endsWith("FileDownloader.broadcast.PROGRESS")) {
                // Heard after the service has posted the progress.
                printNotification();
            } else {
                StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
                for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                    line.append(' ').append(key.substring(EXTRA.length())).append('=').append(intent.getExtras().get(key));
                    if (key.equals(EXTRA + "FROM_URI")) {
                        keys.add(intent.getStringExtra(key));
                    }
                }
                print(line.toString());
            }
        }
    };

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage makes CacheEnabledChecker.isEnabled return true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Unchecked cast: the binder is taken to be a ServiceBinder holding the API.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        IntentFilter filter = new IntentFilter("com.calvaro.badshah.FileDownloader.broadcast.PROGRESS");
        for (String broadcast : BROADCASTS) {
            filter.addAction("com.calvaro.badshah.AudioCache.broadcast." + broadcast);
        }
        // Replies carry CATEGORY_DEFAULT, and a filter matches only if it lists every category of
        // the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.registerReceiver(receiver, new IntentFilter(AUTOPLAY));
    }

    @Test
    public void run() {
        steps(System.getProperty("steps", ""));
        for (String key : keys) {
            // A path of "" or a missing file reports length 0.
            String path = api.getItemPath(key);
            print("item " + key + " status=" + api.getItem(key).status + " cached=" + api.isCached(key)
                    + " path=" + path + " size=" + new File(path).length());
        }
    }

    @After
    public void stop() {
        // Settling after destroy lets workers started during teardown run and report before the
        // receivers go.
        controller.destroy();
        settle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        app.unregisterReceiver(receiver);
    }

    /**
     * Steps are separated by spaces; those joined by a comma go out together before all settles.
     */
    void steps(String steps) {
        // "SWITCH:a DOWNLOAD:x,SWITCH:b" is two groups: SWITCH, settle, then DOWNLOAD and SWITCH
        // sent together, settle. A blank string gives one empty group, which is skipped.
        for (String group : steps.trim().split("\\s+")) {
            if (!group.isEmpty()) {
                for (String step : group.split(",")) {
                    send(step);
                }
                settle();
            }
        }
    }

    private void send(String step) {
        print("> " + step);
        int colon = step.indexOf(':');
        String value = colon < 0 ? "" : step.substring(colon + 1);
        List<String> words = Arrays.asList((colon < 0 ? step : step.substring(0, colon)).split("\\+"));
        String action = words.get(0);
        if (action.equals("SWITCH")) {
            // SWITCH bypasses intents and calls the service; CLEAR among the words passes true.
            service.switchCache(value, words.contains("CLEAR"));
            return;
        }
        Intent intent = action.equals("MERGE")
                ? new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "MERGE_AND_DELETE", true)
                : new Intent(app, AudioCacheService.class).setAction("com.calvaro.badshah.AudioCache.action." + action);
        // DOWNLOAD and DELETE carry the value as FROM_URI, every other step as FILENAME.
        intent.putExtra(EXTRA + (action.equals("DOWNLOAD") || action.equals("DELETE") ? "FROM_URI" : "FILENAME"), value);
        for (String flag : words.subList(1, words.size())) {
            // Each extra word becomes a boolean extra of that name, e.g. OVERWRITE=true.
            intent.putExtra(EXTRA + flag, true);
        }
        if (words.contains("AUTOPLAY")) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT",
                    PendingIntent.getBroadcast(app, 0, new Intent(AUTOPLAY), PendingIntent.FLAG_IMMUTABLE));
        }
        app.startService(intent);
        // Delivers service intents now but holds workers, so steps sent together are all seen
        // before any worker runs.
        startServices(false);
    }

    /**
     * Android's part: each started service gets its intent, a worker in a new instance. Workers
     * wait until the steps that went out together settle, so none reports before the last of them.
     */
    private boolean startServices(boolean workersToo) {
        boolean started = false;
        // Drains Robolectric's record of startService calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                service.onStartCommand(intent, 0, 0);
                started = true;
            } else {
                waiting.add(intent);
            }
        }
        // started turns true after each worker is created and given its intent with start id 1.
        for (; workersToo && !waiting.isEmpty(); started = true) {
            Intent intent = waiting.remove(0);
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                workers.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    /**
     * Runs the main looper and the started services until all is quiet, for a minute at most.
     */
    void settle() {
        // Ends after 5 rounds in a row with nothing delivered and no live worker, or after 3000
        // rounds of 20 ms sleep, about a minute.
        for (int quiet = 0, round = 0; quiet < 5 && round < 3000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = startServices(true);
            // The update busy = true runs after every worker checked, so any worker in the list at
            // the round's start keeps the round busy.
            for (Iterator<ServiceController<? extends Service>> it = workers.iterator(); it.hasNext(); busy = true) {
                ServiceController<? extends Service> worker = it.next();
                // An IntentService calls stopSelf after handling its intent; the stopped instance
                // is then destroyed and dropped.
                if (shadowOf(worker.get()).isStoppedBySelf()) {
                    worker.destroy();
                    it.remove();
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        printNotification();
    }

    Notification notification() {
        // Null when no notification with this id is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private void printNotification() {
        Notification n = notification();
        if (n != null) {
            print("notification " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT)
                    + " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }
}
