/*
 * JUnit tests of AudioCacheMap.merge that build two maps key by key and check the merged map's
 * paths, cached flags, deleted files and listener reports. Each key name states the case it
 * covers. The maps are kept only in memory, and real files appear only where deletion must be
 * observed.
 */
package com.nordeto.jackkicmmusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AudioCacheMap's merge rule: merge(other) adds the keys only other holds; for a key both hold,
 * other's entry wins unless only this one is cached, and a losing entry cached at another path
 * loses its file.
 */
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets the path and the cached flag for one key.
     */
    private static void put(final AudioCacheMap map, final String key, final String path, final boolean cached) {
        map.setPath(key, path);
        map.setCached(key, cached);
    }

    @Test
    public void theOtherEntryWinsUnlessOnlyThisOneIsCached() {
        // Both maps are made with a null listener, so no deletion reports are collected in this
        // test.
        final AudioCacheMap mine = new AudioCacheMap(null);
        final AudioCacheMap theirs = new AudioCacheMap(null);
        put(mine, "onlyMineCached", "/mine/1", true);
        put(theirs, "onlyMineCached", "/theirs/1", false);
        put(mine, "onlyTheirsCached", "/mine/2", false);
        put(theirs, "onlyTheirsCached", "/theirs/2", true);
        put(mine, "noneCached", "/mine/3", false);
        put(theirs, "noneCached", "/theirs/3", false);
        put(theirs, "onlyTheirs", "/theirs/4", false);
        put(mine, "onlyMine", "/mine/5", false);

        mine.merge(theirs);

        // Only this map's entry is cached, so it keeps its own path and flag over the other's.
        assertEquals("/mine/1", mine.getPath("onlyMineCached"));
        assertTrue(mine.isCached("onlyMineCached"));
        // When only the other entry is cached, it wins and brings its cached flag along.
        assertEquals("/theirs/2", mine.getPath("onlyTheirsCached"));
        assertTrue(mine.isCached("onlyTheirsCached"));
        // When neither entry is cached, the other entry's path wins.
        assertEquals("/theirs/3", mine.getPath("noneCached"));
        assertEquals("/theirs/4", mine.getPath("onlyTheirs"));
        // A key only this map holds survives the merge unchanged.
        assertEquals("/mine/5", mine.getPath("onlyMine"));
    }

    @Test
    public void aLosingCachedEntryAtAnotherPathLosesItsFile() throws Exception {
        final List<String> reports = new ArrayList<>();
        // The listener records each deletion as "key path deleted", so the final list shows
        // exactly which files the merge removed.
        final AudioCacheMap mine = new AudioCacheMap((key, path, deleted) -> reports.add(key + " " + path + " " + deleted));
        final AudioCacheMap theirs = new AudioCacheMap(null);
        // Real files in a temporary folder let the test see whether merge deleted them.
        final File lost = folder.newFile("lost.mp3");
        final File shared = folder.newFile("shared.mp3");
        put(mine, "moved", lost.getPath(), true);
        put(theirs, "moved", "/theirs/moved.mp3", true);
        // Both entries point at the same file, so even though the other entry wins, the file stays
        // and no report is made.
        put(mine, "same", shared.getPath(), true);
        put(theirs, "same", shared.getPath(), true);

        mine.merge(theirs);

        assertEquals("/theirs/moved.mp3", mine.getPath("moved"));
        assertFalse(lost.exists());
        assertTrue(shared.exists());
        // Only "moved" is reported, with deleted true, because its losing file existed and was
        // removed.
        assertEquals(Collections.singletonList("moved " + lost.getPath() + " true"), reports);
    }
}
