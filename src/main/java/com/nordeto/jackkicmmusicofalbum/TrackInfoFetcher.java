package com.nordeto.jackkicmmusicofalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags in the background with android.media.MediaMetadataRetriever. It gives the
 * callback null when the track carries none of the five tags, and runs the failure Runnable when
 * the track cannot be read. Once cancelled, it calls neither.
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
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (info.title == null && info.artist == null && info.album == null
                    && info.year == null && info.genre == null) {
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
