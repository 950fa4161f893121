/*
 * Robolectric tests of AudioCacheService jobs: downloading, finding a track already cached,
 * cancelling, deleting, saving and loading, switching caches, merging another cache file, a
 * download ending after its cache was left, and the bound API. Each test creates the service
 * through CacheTestSupport. It then sends action intents to onStartCommand or calls the service's
 * methods directly. The helper services the service starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) are run with run() in the test thread. Results are observed
 * through local broadcasts, the service's item state and files on disk. Downloads fetch from the
 * support class's local HTTP server under base.
 */
package com.nordeto.jackkicmmusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of AudioCacheService, driven as the host drives it, with the services it starts run
 * in turn. Cache filenames differ between tests: the service keeps its maps in a static map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends CacheTestSupport {
    /**
     * Prefix shared by every action, broadcast and extra name these tests build.
     */
    private static final String P = "com.nordeto.jackkicmmusicofalbum.";

    private static Intent request(final String action, final String uri) {
        // A job request names its action after the AudioCache.action prefix and carries the track
        // uri in the FROM_URI extra.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /** A file in the cache folder that the service's map holds as the cached track uri. */
    private static File cachedFile(final AudioCacheService service, final String uri) throws IOException {
        // The file is placed in the map's own directory and filled with TRACK, so it exists with
        // content.
        final File file = new File(service.cacheMap.getDirectory(), "cached.mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(TRACK);
        }
        // Both the map path and the cached flag are set, since a request is answered from the
        // cache only when the item is cached and its file exists.
        service.cacheMap.setPath(uri, file.getPath());
        service.setItemCached(uri, true);
        return file;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndSavesTheCache() throws Exception {
        final AudioCacheService service = startCacheService();
        // Names the current cache, which the save started after the download must name.
        service.selectCache("download.cache");
        // The receivers are registered before the request so that every broadcast from QUEUED
        // onward is captured.
        final List<Intent> statuses = record(P + "AudioCache.broadcast.STATUS_CHANGE");
        final List<Intent> downloaded = record(P + "AudioCache.broadcast.DOWNLOADED");
        final String uri = base + "track.mp3";
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        // read at each progress: the end of the last download removes the notification
        listen(progress -> shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)),
                P + "FileDownloader.broadcast.PROGRESS");

        // onStartCommand queues the download and starts FileDownloader. run executes that download
        // synchronously in the test thread and then delivers its broadcasts.
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        run(FileDownloader.class, FileDownloader::onHandleIntent);

        final List<String> seen = new ArrayList<>();
        for (Intent status : statuses) {
            seen.add(status.getStringExtra(P + "extra.STATUS"));
        }
        // Statuses arrive as QUEUED at the request, DOWNLOADING when the downloader begins, and
        // DOWNLOADED at its end.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen);
        final String path = service.getItemPath(uri);
        assertTrue(service.isItemCached(uri));
        // The cached file holds exactly the bytes the server sent for /track.mp3.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, downloaded.get(0).getStringExtra(P + "extra.TO_PATH"));
        // The notification text read at the first progress broadcast is the file name of the
        // download's target path.
        assertEquals(new File(path).getName(), shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Once the download is recorded, the service starts a saver for the current cache.
        assertEquals("download.cache", started(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void aCachedTrackWhoseFileExistsIsAlreadyInCache() throws Exception {
        final AudioCacheService service = startCacheService();
        final String uri = base + "track.mp3";
        final File file = cachedFile(service, uri);
        final List<Intent> ready = record(P + "AudioCache.broadcast.ALREADY_IN_CACHE");

        // The uri is cached and its file exists, so the request is answered at once with
        // ALREADY_IN_CACHE and the existing path.
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        idle();

        assertEquals(file.getPath(), ready.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // no download runs, so no "Downloading" notification is left behind
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        final AudioCacheService service = startCacheService();
        // The downloader is built and kept by hand. Its onStartCommand hands the work to the
        // IntentService worker thread rather than the test thread, so the test polls with await.
        final FileDownloader downloader = keep(Robolectric.buildService(FileDownloader.class).create()).get();
        final String uri = base + "slow.mp3";

        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        downloader.onStartCommand(started(FileDownloader.class), 0, 1);
        // /slow.mp3 sends half its body and then blocks on release, so the item stays DOWNLOADING
        // while the cancel is sent.
        await(() -> service.getItemInfo(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        service.cancelDownload(uri);
        // cancelDownload starts a second FileDownloader intent, delivered here with start id 2
        // while the first download is still blocked.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // release is counted down only after the cancel has reached the downloader, so the
        // download cannot complete before it.
        release.countDown();

        await(() -> service.getItemInfo(uri).status == CacheItem.CacheStatus.CANCELLED);
        // A cancelled download leaves no file at the item path and the item is not cached.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final AudioCacheService service = startCacheService();
        final String uri = base + "track.mp3";
        final File file = cachedFile(service, uri);
        final List<Intent> deleted = record(P + "AudioCache.broadcast.DELETED");

        // The delete finishes asynchronously, so the test polls until the DELETED broadcast
        // arrives.
        service.onStartCommand(request("DELETE", uri), 0, 1);

        await(() -> !deleted.isEmpty());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void saveCacheWritesTheMapThatLoadCacheReadsBack() throws Exception {
        final AudioCacheService service = startCacheService();
        final String uri = base + "track.mp3";
        service.selectCache("saved.cache");
        service.cacheMap.setPath(uri, "/music/saved.mp3");
        service.setItemCached(uri, true);
        final List<Intent> saved = record(P + "AudioCache.broadcast.SAVED");

        // without FILENAME the current cache is saved
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver run writes the map to the cache's file and answers with SAVED carrying that
        // filename.
        run(AudioCacheSaver.class, AudioCacheSaver::onHandleIntent);
        assertEquals("saved.cache", saved.get(0).getStringExtra(P + "extra.FILENAME"));

        // a later run of the app: nothing in memory, the map comes from the file
        AudioCacheService.putCacheMap("saved.cache", null);
        final AudioCacheService restarted = startCacheService();
        // LOAD_CACHE with a FILENAME starts an AudioCacheLoader that reads the file back.
        restarted.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "saved.cache"), 0, 1);
        run(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);
        // The cache is selected after the loader has run, so it takes the map the loader read.
        restarted.selectCache("saved.cache");
        assertTrue(restarted.isItemCached(uri));
        assertEquals("/music/saved.mp3", restarted.getItemPath(uri));
    }

    @Test
    public void selectCacheSavesTheCacheItLeavesAndSwitchesBackToIt() {
        final AudioCacheService service = startCacheService();
        final String uri = base + "track.mp3";
        service.selectCache("first.cache");
        service.setItemCached(uri, true);

        // Leaving first.cache starts a saver for it, and the newly selected cache starts without
        // the item.
        service.selectCache("second.cache");
        assertEquals("first.cache", started(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.containsItem(uri));

        // Switching back reuses the in-memory map of first.cache, so the item is still cached
        // without any load.
        service.selectCache("first.cache");
        assertTrue(service.isItemCached(uri));
    }

    @Test
    public void requestLoadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        final AudioCacheService service = startCacheService();
        final String uri = base + "track.mp3";
        service.selectCache("live.cache");
        // Drops the services started by selectCache, so the final null check sees only what
        // requestLoad starts.
        shadowOf(app).clearStartedServices();
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(uri, "/music/old.mp3");
        old.setCached(uri, true);
        final File oldFile = app.getFileStreamPath("old.cache");
        // getFileStreamPath puts the file in the app's files directory, where a bare cache name
        // such as old.cache is looked up.
        old.write(oldFile);

        // requestLoad starts a loader that merges the file's map into the current cache,
        // live.cache.
        service.requestLoad("old.cache");
        run(AudioCacheLoader.class, AudioCacheLoader::onHandleIntent);

        assertTrue(service.isItemCached(uri));
        // The merged entry is in live.cache's map as reached through the static accessor.
        assertEquals("/music/old.mp3", AudioCacheService.getCacheMap("live.cache").getPath(uri));
        // The merged file is deleted asynchronously, so the test polls for its removal.
        await(() -> !oldFile.exists());
        // a merged file is not asked for again
        service.requestLoad("old.cache");
        // A second requestLoad for the merged name starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterItsCacheWasLeftIsRecordedInThatCache() throws Exception {
        final AudioCacheService service = startCacheService();
        final String uri = base + "track.mp3";
        final List<Intent> downloaded = record(P + "AudioCache.broadcast.DOWNLOADED");
        service.selectCache("left.cache");
        // The download is requested while left.cache is current, and the cache is switched before
        // the download runs.
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        service.selectCache("other.cache");

        run(FileDownloader.class, FileDownloader::onHandleIntent);
        // The end of the download starts an updater. Running it records the result in left.cache
        // and saves that cache's file.
        run(AudioCacheUpdater.class, AudioCacheUpdater::onHandleIntent);

        final String path = downloaded.get(0).getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        assertEquals(path, AudioCacheService.getCacheMap("left.cache").getPath(uri));
        // Reading the saved file shows that the result reached disk, not only the in-memory map.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("left.cache")).isCached(uri));
        // The cache that is current when the download ends, other.cache, gets no entry.
        assertFalse(service.containsItem(uri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBoundApiAnswersForTheCurrentCache() {
        final AudioCacheService service = startCacheService();
        final IBinder binder = service.onBind(new Intent(app, AudioCacheService.class));
        // The unchecked cast is needed because ServiceBinder is generic and onBind returns a plain
        // IBinder.
        final AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) binder).getService();
        final String uri = base + "track.mp3";

        assertFalse(api.containsItem(uri));
        // The setters create the item on first use, since containsItem was false just before.
        api.setItemStatus(uri, CacheItem.CacheStatus.ERROR);
        api.setItemProgress(uri, 40);
        api.setItemCached(uri, true);
        assertTrue(api.containsItem(uri));
        assertTrue(api.isItemCached(uri));
        assertEquals(CacheItem.CacheStatus.ERROR, api.getItemInfo(uri).status);
        assertEquals(40, api.getItemInfo(uri).progress);
        // No path has been set for this item, so its path is the empty string.
        assertEquals("", api.getItemPath(uri));

        api.setItemCached(uri, false);
        // deleteItem answers false for an item that is not cached.
        assertFalse(api.deleteItem(uri));
        // startDownload returns true and queues the item; the FileDownloader intent it starts
        // targets the item's path.
        assertTrue(api.startDownload(uri, false, false, null));
        assertEquals(CacheItem.CacheStatus.QUEUED, api.getItemInfo(uri).status);
        assertEquals(api.getItemPath(uri), started(FileDownloader.class).getStringExtra(P + "extra.TO_PATH"));
        api.cancelDownload(uri);
        // Cancelling through the API sends ACTION_CANCEL to FileDownloader.
        assertEquals(FileDownloader.ACTION_CANCEL, started(FileDownloader.class).getAction());
    }
}
