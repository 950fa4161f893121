/*
 * Drives FileDownloader through its failure and cancel cases, using the app, base URI and helpers
 * of CacheTestSupport, and checks both the broadcasts it sends and the files it leaves behind. The
 * error tests run one request directly on the worker method. The cancel test instead feeds four
 * start commands in a fixed order, so the cancel arrives while its target is still queued behind
 * another download.
 */
package com.nordeto.jackkicmmusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The downloader's error paths: an HTTP error, an unacceptable content type and a cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends CacheTestSupport {

    /**
     * Lists "text/html" as unacceptable, so a response of that type is refused rather than stored
     * under the target path.
     */
    private Intent request(final String name, final File to) {
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + name)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Collections.singletonList("text/html")));
    }

    private String errorOf(final String name) {
        final List<Intent> errors = record(FileDownloader.BROADCAST_ERROR);
        final File to = new File(app.getFilesDir(), name);
        final Intent request = request(name, to);
        final IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request);
        // Calling onHandleIntent directly runs the whole job on the test thread, so it has
        // finished before the service is destroyed.
        downloader.create().get().onHandleIntent(request);
        downloader.destroy();
        // The error broadcast is read only after idle() returns.
        idle();
        assertFalse(to.exists());
        // The ".part" check shows a failed download leaves no partial file next to the target.
        assertFalse(new File(to.getPath() + ".part").exists());
        // Takes the first error broadcast; if none was sent, get(0) throws and the test fails.
        return errors.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
    }

    @Test
    public void anHttpErrorIsReportedWithItsStatusAndStoresNothing() {
        assertEquals("HTTP 404", errorOf("missing.mp3"));
    }

    @Test
    public void anUnacceptableTypeIsAnErrorAndStoresNothing() {
        // The message carries the full served value with its charset, while the refused list names
        // only "text/html".
        assertEquals("text/html; charset=utf-8", errorOf("page.mp3"));
    }

    @Test
    public void aCancelStopsTheQueuedDownloadOfItsUriAndNoLaterOne() throws Exception {
        final FileDownloader downloader = keep(Robolectric.buildService(FileDownloader.class).create()).get();
        final List<Intent> ends = record(FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED);
        final File slow = new File(app.getFilesDir(), "slow.mp3");
        final File track = new File(app.getFilesDir(), "track.mp3");

        // the slow download holds the queue while track is queued behind it and cancelled
        downloader.onStartCommand(request("slow.mp3", slow), 0, 1);
        downloader.onStartCommand(request("track.mp3", track), 0, 2);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "track.mp3"), 0, 3);
        // A fresh request for the same URI after the cancel must still run, so the cancel is not
        // remembered against later requests.
        downloader.onStartCommand(request("track.mp3", track), 0, 4);
        release.countDown();

        // Expects three ends in order: slow downloaded, the queued track cancelled, then the later
        // track downloaded.
        await(() -> ends.size() == 3);
        final List<String> seen = new ArrayList<>();
        for (Intent end : ends) {
            // Strips the action up to its last dot, so a DOWNLOADED action becomes "DOWNLOADED"
            // followed by the URI.
            seen.add(end.getAction().replaceAll(".*\\.", "") + " " + end.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
        assertEquals(Arrays.asList("DOWNLOADED " + base + "slow.mp3", "CANCELLED " + base + "track.mp3",
                "DOWNLOADED " + base + "track.mp3"), seen);
        // Only two paths reached the server, so the cancelled request was dropped before it
        // fetched anything.
        assertEquals(Arrays.asList("/slow.mp3", "/track.mp3"), requested);
        assertTrue(slow.exists() && track.exists());
    }
}
