/*
 * Integration tests that run AudioCacheService through an AudioCacheRun against a JDK HttpServer
 * on loopback, then check logged broadcasts, the bound API, files on disk and saved maps. The
 * server answers any path with the current audio bytes as audio/mpeg, .html paths with a page as
 * text/html, and paths starting with /missing with 404.
 */
package com.calvaro.badshah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job through AudioCacheService as the start joins it, against a loopback HTTP server. The
 * cache names differ between tests, because the service keeps its maps in a static registry.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Used as a helper, not a runner: setUp and tearDown call its start and stop.
     */
    private final AudioCacheRun run = new AudioCacheRun();
    private HttpServer server;
    private String url;
    /**
     * Read on the server's thread and replaced by tests, hence volatile.
     */
    private volatile byte[] audio = {1, 2, 3};

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html/>".getBytes(StandardCharsets.UTF_8) : audio;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        run.start();
    }

    @After
    public void tearDown() {
        run.stop();
        server.stop(0);
    }

    /**
     * Prefix match over every line so far, failing with the whole log.
     */
    private void assertLogged(String start) {
        assertTrue(start + " in " + run.log, run.log.stream().anyMatch(line -> line.startsWith(start)));
    }

    /**
     * Reads the file on disk, apart from the maps the service has registered.
     */
    private AudioCacheMap savedMap(String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.load(run.app.getFileStreamPath(fileName));
        return map;
    }

    @Test
    public void downloadsIntoTheCacheForABoundClient() throws IOException {
        String uri = url + "song.mp3";
        run.steps("DOWNLOAD:" + uri);
        String path = run.api.getItemFilePath(uri);
        assertLogged("DOWNLOADING FROM_URI=" + uri);
        // Three body bytes give progress 3/3 in the download notification.
        assertLogged("notification Downloading: " + new File(path).getName() + " 3/3");
        assertLogged("DOWNLOADED FROM_URI=" + uri + " TO_PATH=" + path);
        assertEquals(CacheItem.Status.DOWNLOADED, run.api.getItem(uri).status);
        assertTrue(run.api.isCached(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aCachedFileIsReusedUnlessOverwritten() throws IOException {
        String uri = url + "again.mp3";
        // The second DOWNLOAD of the same URI finds it cached and is answered ALREADY_IN_CACHE.
        run.steps("SWITCH:reused DOWNLOAD:" + uri + " DOWNLOAD:" + uri);
        assertLogged("ALREADY_IN_CACHE FROM_URI=" + uri);
        // A new body shows that OVERWRITE fetches again instead of reusing the file.
        audio = new byte[]{4, 5};
        run.log.clear();
        run.steps("DOWNLOAD+OVERWRITE:" + uri);
        assertLogged("DOWNLOADED FROM_URI=" + uri);
        assertArrayEquals(audio, Files.readAllBytes(new File(run.api.getItemFilePath(uri)).toPath()));
        // The shortcut above left no download open: the last one to end saves and clears.
        assertLogged("SAVED FILENAME=reused");
        assertNull(run.notification());
    }

    @Test
    public void failedDownloadsReportTheirError() throws IOException {
        int closedPort;
        // Binds a free port and closes it, so connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String[][] failures = {{"http://127.0.0.1:" + closedPort + "/none.mp3", "java.net.ConnectException"},
                {url + "missing.mp3", "java.io.IOException: HTTP 404"},
                {url + "page.html", "java.io.IOException: Unacceptable content type text/html"}};
        for (String[] failure : failures) {
            run.steps("DOWNLOAD:" + failure[0]);
            // Extras print sorted, so ERROR_MESSAGE comes first and FILE, holding the URI, last.
            assertTrue(run.log.toString(), run.log.stream().anyMatch(line -> line.startsWith("ERROR ERROR_MESSAGE=" + failure[1])
                    && line.endsWith(" FILE=" + failure[0])));
            assertEquals(CacheItem.Status.ERROR, run.api.getItem(failure[0]).status);
            // The item's path holds no file after a failure.
            assertFalse(new File(run.api.getItemPath(failure[0])).exists());
        }
    }

    @Test
    public void deletesACachedFile() {
        String uri = url + "gone.mp3";
        run.steps("DOWNLOAD:" + uri);
        String path = run.api.getItemPath(uri);
        run.steps("DELETE:" + uri);
        assertLogged("DELETED FROM_URI=" + uri + " TO_PATH=" + path);
        assertFalse(new File(path).exists());
        assertFalse(run.api.isCached(uri));

        // A delete still running when the service is destroyed is reported all the same.
        String late = url + "late.mp3";
        run.steps("DOWNLOAD:" + late);
        String latePath = run.api.getItemPath(late);
        // Called directly, with no settle, so the delete is still pending when stop destroys the
        // service.
        run.api.deleteCachedFile(late);
        run.stop();
        assertLogged("DELETED FROM_URI=" + late + " TO_PATH=" + latePath);
        assertFalse(new File(latePath).exists());
        // Restarted so that tearDown's stop has a live service to stop.
        run.start();
    }

    @Test
    public void savesTheCurrentCacheFile() throws IOException {
        String uri = url + "kept.mp3";
        run.steps("SWITCH:saved DOWNLOAD:" + uri);
        assertLogged("SAVED FILENAME=saved");
        run.log.clear();
        run.steps("SAVE_CACHE");
        assertLogged("SAVED FILENAME=saved");
        // The saved file, read back, holds the download.
        assertTrue(savedMap("saved").isCached(uri));
    }

    @Test
    public void loadsASavedCacheFile() {
        String uri = url + "loaded.mp3";
        run.steps("SWITCH:loaded DOWNLOAD:" + uri);
        // As after a restart: no map is registered, so switching reads the file.
        AudioCacheService.registerCache("loaded", null);
        run.steps("SWITCH:loaded");
        assertLogged("LOADED FILENAME=loaded");
        assertTrue(run.api.isCached(uri));
        run.log.clear();
        // A cache file that was never written ends in an ERROR broadcast whose first extra is
        // FILE.
        run.steps("LOAD_CACHE:absent");
        assertLogged("ERROR FILE=");
    }

    @Test
    public void mergesAnotherCacheFileIntoTheCurrentOne() {
        String first = url + "first.mp3";
        String second = url + "second.mp3";
        run.steps("SWITCH:mergedFrom DOWNLOAD:" + first + " SWITCH:mergedInto DOWNLOAD:" + second);
        // Starts AudioCacheLoader with MERGE_AND_DELETE for mergedFrom, the cache file of the
        // first download.
        run.steps("MERGE:mergedFrom");
        assertLogged("LOADED FILENAME=mergedFrom");
        assertTrue(run.api.isCached(first));
        assertTrue(run.api.isCached(second));
        // The merged-from cache file is deleted once its items are taken in.
        assertFalse(run.app.getFileStreamPath("mergedFrom").exists());
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedThere() throws IOException {
        String uri = url + "earlier.mp3";
        // The comma sends DOWNLOAD and SWITCH:later before anything settles, so the download ends
        // after the switch.
        run.steps("SWITCH:earlier DOWNLOAD:" + uri + ",SWITCH:later");
        assertLogged("DOWNLOADED FROM_URI=" + uri);
        assertFalse(run.api.isCached(uri));
        // Recorded in the earlier file, not in the current later map.
        assertTrue(savedMap("earlier").isCached(uri));
    }

    @Test
    public void autoplayFiresOnceDownloaded() {
        run.steps("DOWNLOAD+AUTOPLAY:" + url + "play.mp3");
        // The AUTOPLAY_INTENT PendingIntent fires once the download is done.
        assertLogged("AUTOPLAY fired");
    }

    @Test
    public void cacheWorkersReportUnreadableFilesAndMissingMaps() throws IOException {
        // A lone brace is not valid JSON, so loading fails.
        Files.write(run.app.getFileStreamPath("corrupt").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        run.steps("LOAD_CACHE:corrupt");
        assertLogged("ERROR FILE=");

        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.calvaro.badshah.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getStringExtra("com.calvaro.badshah.extra.FILENAME"));
            }
        };
        LocalBroadcastManager.getInstance(run.app).registerReceiver(receiver, filter);
        // No map is registered under this name, so the saver answers ERROR, echoing FILENAME.
        run.app.startService(new Intent(run.app, AudioCacheSaver.class).putExtra("com.calvaro.badshah.extra.FILENAME", "unregistered"));
        run.settle();
        LocalBroadcastManager.getInstance(run.app).unregisterReceiver(receiver);
        assertEquals(List.of("unregistered"), replies);
    }
}
