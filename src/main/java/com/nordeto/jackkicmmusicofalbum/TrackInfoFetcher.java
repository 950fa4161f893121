package com.nordeto.jackkicmmusicofalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags in the background with android.media.MediaMetadataRetriever; a tag the
 * track does not carry is "". It gives the callback null when the track carries none of the five
 * tags, and runs the failure Runnable when the track cannot be read. Once cancelled, it calls
 * neither.
 */
final class TrackInfoFetcher extends AsyncTask<String, Void, TrackInfo> {

    TrackInfoFetcher(final TrackInfoCallback callback, final Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        final String url = urls[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            final TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            if ((info.title + info.artist + info.album + info.year + info.genre).isEmpty()) {
                return null;
            }
            return info;
        } catch (final RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (final IOException e) {
                // Nothing is left to free.
            }
        }
    }

    /** The tag's value, or "" when the track does not carry it. */
    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        if (failed) {
            onFailure.run();
        } else {
            callback.onTrackInfo(info);
        }
    }

    private final TrackInfoCallback callback;
    private final Runnable onFailure;
    private volatile boolean failed;
}
