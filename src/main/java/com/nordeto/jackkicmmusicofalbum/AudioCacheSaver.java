package com.nordeto.jackkicmmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * An {@link IntentService} that writes the cache map stored under a filename in AudioCacheService
 * to that file of the app's private files, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.nordeto.jackkicmmusicofalbum.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.nordeto.jackkicmmusicofalbum.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.nordeto.jackkicmmusicofalbum.AudioCacheSaver.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // started with startForegroundService, so it goes to the foreground first
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
