package com.nordeto.jackkicmmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads one file at a time over HTTP, reporting each step
 * through local broadcasts. A CANCEL request stops the download of its uri, running or queued.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.nordeto.jackkicmmusicofalbum.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.nordeto.jackkicmmusicofalbum.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.nordeto.jackkicmmusicofalbum.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.nordeto.jackkicmmusicofalbum.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nordeto.jackkicmmusicofalbum.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.nordeto.jackkicmmusicofalbum.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.nordeto.jackkicmmusicofalbum.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.nordeto.jackkicmmusicofalbum.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.nordeto.jackkicmmusicofalbum.extra.ERROR_MESSAGE";

    /**
     * Uris whose CANCEL has arrived but has not yet been reached in the queue. Every request
     * queued before a CANCEL sees it; the CANCEL itself, when reached, removes it.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as soon as a request arrives, before it is queued, so a CANCEL
     * reaches the download already running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        if (cancelled.contains(uri)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        download(intent, uri);
    }

    /**
     * Fetches uri into TO_PATH + ".part" and renames it to TO_PATH once complete.
     */
    private void download(final Intent request, final String uri) {
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code / 100 != 2) {
                broadcastError(request, "HTTP " + code);
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // the media type without its parameters, e.g. "text/html" of "text/html; charset=utf-8"
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, type);
                return;
            }
            final long total = connection.getContentLength();
            broadcast(BROADCAST_DOWNLOADING, request);
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled.contains(uri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // at most one progress report a second
                    final long now = System.currentTimeMillis();
                    if (now - lastProgress >= 1000) {
                        lastProgress = now;
                        final Intent progress = newBroadcast(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            if (!part.renameTo(new File(toPath))) {
                part.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            final Intent downloaded = newBroadcast(BROADCAST_DOWNLOADED, request);
            downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of action carrying the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent newBroadcast(final String action, final Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(final String action, final Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent intent = newBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
