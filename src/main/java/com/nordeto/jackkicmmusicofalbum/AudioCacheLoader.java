/*
 * Handles each load request on the IntentService worker thread and reports the outcome with a
 * local broadcast. Every reply carries the request's filename and its MERGE_AND_DELETE flag, which
 * defaults to false.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads a cache file of the app's private files, stores the map
 * read under its filename in AudioCacheService and broadcasts LOADED, or FILE_NOT_FOUND or
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.nordeto.jackkicmmusicofalbum.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.jackkicmmusicofalbum.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // The map is stored only after reading succeeds. FileNotFoundException is caught
            // before the broader IOException, so a missing file gets its own broadcast.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        // Receivers whose filter adds CATEGORY_DEFAULT match this reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
