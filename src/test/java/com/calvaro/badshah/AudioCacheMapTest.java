/*
 * Unit tests of AudioCacheMap under Robolectric, which supplies the Android classes it uses:
 * merging, eviction with file deletion and listener reports, JSON save and load, file path lookup
 * and path making. Files live in a JUnit temporary folder.
 */
package com.calvaro.badshah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergeReplacesItemsWithTheSameKeyAndKeepsTheRest() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.Status.ERROR);
        map.setStatus("b", CacheItem.Status.READY);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setStatus("a", CacheItem.Status.DOWNLOADED);
        newer.setStatus("c", CacheItem.Status.QUEUED);
        // a is replaced, b stays because newer lacks it, and c is added.
        map.mergeFrom(newer);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
        assertEquals(CacheItem.Status.READY, map.getItem("b").status);
        assertEquals(CacheItem.Status.QUEUED, map.getItem("c").status);
    }

    @Test
    public void anItemPastMaxSizeDropsTheEldestAndItsFile() throws IOException {
        List<String> reports = new ArrayList<>();
        // maxSize 1: each new key evicts the one before it, and the listener records key, path and
        // delete result.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) -> reports.add(key + " " + path + " " + deleted));
        File file = folder.newFile();
        map.setPath("old", file.getPath());
        // Adding new evicts old and deletes its file, reported true; new has an empty path, so its
        // own later eviction is not reported.
        map.setPath("new", "");
        assertFalse(map.hasItem("old"));
        assertFalse(file.exists());
        // A folder with a file in it cannot be deleted.
        File full = folder.newFolder();
        new File(full, "inside").createNewFile();
        map.setPath("newest", full.getPath());
        // Adding last evicts newest, so the second report ends false.
        map.setPath("last", "");
        assertEquals(List.of("old " + file.getPath() + " true", "newest " + full.getPath() + " false"), reports);
    }

    @Test
    public void aSavedMapReadsBackWhole() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded("uri", true);
        map.setPath("uri", "/cache/uri.mp3");
        // Going through setSizeAndStatus checks that size and status both round-trip through the
        // JSON file.
        map.setSizeAndStatus("uri", 42, CacheItem.Status.DOWNLOADED);
        File file = folder.newFile();
        map.save(file);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.load(file);
        CacheItem item = read.getItem("uri");
        assertEquals("/cache/uri.mp3", item.path);
        assertEquals(42, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
    }

    @Test
    public void aFilePathIsGivenOnlyForACachedItemWhoseFileExists() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = folder.newFile().getPath();
        map.setPath("uri", path);
        // A path alone is not enough while downloaded is still false.
        assertEquals("", map.getFilePath("uri"));
        map.setDownloaded("uri", true);
        assertEquals(path, map.getFilePath("uri"));
        new File(path).delete();
        assertEquals("", map.getFilePath("uri"));
        // Unknown keys read as a blank item and are not added.
        assertFalse(map.isCached("unknown"));
        assertEquals("", map.getPath("unknown"));
    }

    @Test
    public void pathsAreMadeInTheCacheFolderApartForEachUri() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = map.makePath("http://host/a.mp3");
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        // Different URIs give different UUID names even with the same extension.
        assertNotEquals(path, map.makePath("http://host/b.mp3"));
    }
}
