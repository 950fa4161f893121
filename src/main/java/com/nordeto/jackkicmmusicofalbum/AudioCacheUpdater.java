package com.nordeto.jackkicmmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * An {@link IntentService} that records a finished download in a cache that is not the current
 * one: the track is marked cached at its path in that cache's map, and the map's file is written.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nordeto.jackkicmmusicofalbum.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.nordeto.jackkicmmusicofalbum.extra.KEY";
    static final String EXTRA_PATH = "com.nordeto.jackkicmmusicofalbum.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY_INTENT";
    static final String BROADCAST_SAVED = "com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // started with startForegroundService, so it goes to the foreground first
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        final File file = getFileStreamPath(filename);
        // the map in memory, else the one in its file, else a new one
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            try {
                map = AudioCacheMap.read(file);
            } catch (IOException | JSONException e) {
                map = new AudioCacheMap(null);
            }
        }
        map.setCached(key, true);
        map.setPath(key, path);
        AudioCacheService.putCacheMap(filename, map);
        Intent result;
        try {
            map.write(file);
            result = new Intent(BROADCAST_SAVED);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            result.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException e) {
            result = new Intent(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
