package com.nordeto.jackkicmmusicofalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of client: bound clients get this object through ServiceBinder and call the
 * AudioCacheApi methods directly, and other components send action intents to onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives any one service instance; it is created lazily as a ConcurrentHashMap
     * by putCacheMap and stays null until the first put, so every reader checks it for null.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Compared with the AUDIO_CACHE_FILENAME extra of downloader broadcasts to decide whether a
     * result belongs to this cache; an empty value means no cache has been selected yet.
     */
    private String currentFilename = ""; // filename of current cache
    /**
     * Cleared by startLoading when it starts that file; after each save result, the saver receiver
     * starts loading this file if it is still set.
     */
    private String queuedFilename = ""; // filename of queued cache when load or save in progress

    /**
     * Raised only by startDownload when it actually starts a download; lowered by downloader and
     * updater results for pending or own items, and clamped at zero, where the service saves and
     * leaves the foreground.
     */
    private int activeDownloads; // number of active downloads in progress

    /**
     * Uris of downloads in progress; the set is replaced by null whenever it empties, so isPending
     * treats null as empty, and being an ArraySet, adding a uri twice keeps a single entry.
     */
    private Set<String> pendingDownloads;

    /**
     * Obtained in onCreate; every broadcast this service sends or receives goes through it, so all
     * of them stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused so that startForeground and every progress update post the same
     * notification id with the same channel.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set by the status listener and by load merges; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime; // timestamp of most recent cache change
    /**
     * Set only when a SAVED result arrives for savingFilename, so a cancelled or failed save
     * leaves hasChanged true and the next save attempt runs again.
     */
    private long lastSaveTime; // timestamp of most recent cache save

    /**
     * An empty string means no save is in progress; startSaving ignores a request for the file
     * already being saved, and save results for any other filename are ignored.
     */
    private String savingFilename; // filename of cache mapping to be saved or currently being saved, if any
    /**
     * An empty string means idle; startLoading ignores a second request for the same file, and
     * load results for other filenames are ignored (except merge results, which never set this
     * field).
     */
    private String loadingFilename; // filename of cache mapping to be loaded or currently being loaded, if any

    /**
     * Each receiver is created and registered in onCreate only while its field is null, so a
     * repeated onCreate never registers it twice; onDestroy unregisters it and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver; // broadcast receiver for messages from FileDownloader service (subscribed when service created)
    private AudioCacheSaverReceiver saverReceiver; // broadcast receiver for messages from AudioCacheSaver service (subscribed when service created)
    private AudioCacheLoaderReceiver loaderReceiver; // broadcast receiver for messages from AudioCacheLoader service (subscribed when service created)
    private AudioCacheUpdaterReceiver updaterReceiver; // broadcast receiver for messages from AudioCacheUpdater service (subscribed when service created)

    private StatusListener listener; // optional external listener - status changes of linked CacheMap are forwarded to this listener
    /**
     * Attached to each map this service creates or makes current; when the map reports a deletion,
     * success sends a DELETED broadcast with key and path, and failure sends an ERROR broadcast
     * carrying a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // linked cacheMap containing "live" cache mapping that will be saved or loaded to/from static map by static save/load helper methods
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // receiver class for messages received from FileDownloader service
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles the five downloader actions. A result is taken as this cache's when its cache
         * filename equals currentFilename ("ours"), or else when its uri is already in the live
         * map. Example: with current cache "a" and a finished download tagged "b" whose uri is not
         * in the map, only the forwarding step to AudioCacheUpdater runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes this false, so such broadcasts are accepted only for
            // uris already in the map.
            boolean ours = (filename != null && filename.equals(currentFilename));

            // download started
            if ("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI");
                // Empty or missing uris are ignored.
                if (uri != null && uri.length() > 0 && (ours || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Marks the uri as pending so the completion branches count it;
                    // activeDownloads is not raised here, and the later decrement is clamped at
                    // zero.
                    addPending(uri);
                    // Repeats the event to clients as an AudioCache broadcast with the same uri
                    // and path extras.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // download complete
            if ("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (ours || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH");
                        // The cached flag is set before the status so that the item already reads
                        // as cached when its status changes to DOWNLOADED.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent travels with the download request and comes
                        // back in this broadcast; a CanceledException is swallowed so that the
                        // bookkeeping below still runs.
                        boolean autoplay = intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be read before the removal below, because afterwards isPending
                        // would return false for this uri.
                        boolean wasPending = (ours || isPending(uri));
                        // The emptied set becomes null again, which keeps the "null means empty"
                        // rule that isPending and addPending rely on.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Clients are told about every accepted download, pending or not; only
                        // pending or own downloads lower the counter.
                        broadcastDownloaded(uri, path);
                        // Example: two downloads started by startDownload put the counter at 2;
                        // the first DOWNLOADED result lowers it to 1 and the service stays in the
                        // foreground; the second lowers it to 0, which triggers saveCacheIfChanged
                        // and stopForeground(true), removing the notification.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the uri was also found in the live map. It applies when the
                    // download was requested while another cache was current, for example after
                    // selectCache switched caches mid-download.
                    if (!ours) {
                        // download belongs to another cache - let AudioCacheUpdater record it there
                        String path = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH");
                        // Forwards only when the cache filename, uri and path are all non-empty;
                        // otherwise the result for the other cache is dropped.
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // All original extras, autoplay ones included, are copied first, and
                            // then the filename, KEY and PATH extras are set explicitly for
                            // AudioCacheUpdater; the updater is started as a foreground service.
                            Intent newIntent = new Intent("com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.AUDIO_CACHE_FILENAME", filename);
                            newIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.KEY", uri);
                            newIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }
            // progress download
            else if ("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress updates only change the notification; the map and the counters are not
                // touched.
                String uri = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (ours || cacheMap.contains(uri))) {
                    long progress = intent.getLongExtra("com.nordeto.jackkicmmusicofalbum.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.nordeto.jackkicmmusicofalbum.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH");
                    String file = "";
                    // Derives a display name from the last path segment. Examples:
                    // "/data/x/song.mp3" gives "song.mp3"; "C:\\a\\b.mp3", which has no '/', gives
                    // "b.mp3"; "song.mp3" is used whole; a missing path gives an empty text.
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0) i = path.lastIndexOf('\\');
                        if (i >= 0) {
                            file = path.substring(i + 1);
                        } else {
                            file = path;
                        }
                    }
                    // Uses the shared builder and the same id passed to startForeground, so the
                    // foreground notification is updated in place rather than a second one being
                    // posted.
                    Notification notification = buildNotificationBuilder().setContentText(file)
                            .setProgress((int) length, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // download cancelled
            else if ("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancellation only sets the status and releases the counter; no AudioCache
                // broadcast is sent for it here.
                String uri = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (ours || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    // The same release pattern as a completed download: drop the uri from the
                    // pending set, lower the counter, and at zero save if changed and leave the
                    // foreground.
                    boolean wasPending = (ours || isPending(uri));
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // download error
            else if ("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                // On error the status becomes ERROR, clients get an ERROR broadcast, and the
                // counter is released the same way as for a cancellation.
                String uri = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (ours || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on in the FILE extra; without a message,
                    // the generic broadcastError with an empty FILE extra is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = (ours || isPending(uri));
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // receiver class for messages received from AudioCacheSaver service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Acts only on results for savingFilename. Each of the three outcomes clears
         * savingFilename, so the file can be saved again, and then starts any queued load. Only
         * SAVED updates lastSaveTime, so after a cancelled or failed save hasChanged stays true.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // save complete
            if ("com.nordeto.jackkicmmusicofalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result is received, not when the saver wrote the file.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaveDone(filename);
                    savingFilename = "";
                    // load cache if there is a load request queued
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Loads wait for a save to finish; startLoading also clears queuedFilename
                        // when it matches, so it is cleared either way.
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // save cancelled
            else if ("com.nordeto.jackkicmmusicofalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
                // A cancelled save is reported to clients with the filename, using the same
                // CANCELLED broadcast as a cancelled load.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // load cache if there is a load request queued
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // save error
            else if ("com.nordeto.jackkicmmusicofalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
                // A failed save is reported with the generic error broadcast, which carries no
                // filename.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // load cache if there is a load request queued
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // receiver class for messages received from AudioCacheLoader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles loader results. A LOADED result with MERGE_AND_DELETE set adopts the loaded map
         * in place of the live one and disposes of its file; a plain LOADED result is acted on
         * only when it is for currentFilename. The other outcomes report to clients only for the
         * load recorded in loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // load complete
            if ("com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
                // An empty or missing filename is ignored for LOADED results.
                if (filename != null && filename.length() > 0) {
                    // set when the loaded map is to be merged into the current one and its file deleted
                    boolean deleteCacheMapAndFile = intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.extra.MERGE_AND_DELETE", false);
                    if (deleteCacheMapAndFile) {
                        // A merge request for the current cache's own file is ignored; requestLoad
                        // also never sends one.
                        if (!filename.equals(currentFilename)) {
                            // merge current cacheMap into notFound map and make it the current one
                            AudioCacheMap notFound = getCacheMap(filename);
                            if (notFound != null) {
                                // The listeners are pointed at this service so that deletions and
                                // status changes in the adopted map are broadcast here.
                                notFound.deleteListener = deleteListener;
                                notFound.statusListener = statusListener;
                                // The live entries are merged into the loaded map; merging a map
                                // into itself is skipped.
                                if (notFound != cacheMap && cacheMap != null) {
                                    notFound.merge(cacheMap);
                                }
                                cacheMap = notFound;
                                // Registered under currentFilename, so the current cache's entry
                                // now holds the merged map, and its next save writes the merged
                                // contents.
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted through FileDeleteTask and
                                // the outcome is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {
                                            // result not needed
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Recording the file as not found makes requestLoad skip it from
                                // now on; the loaded filename's registry entry is removed as well,
                                // so only the current cache keeps the map.
                                markNotFound(AudioCacheService.this, filename);
                                removeCacheMap(filename);
                                // Marks the merged map as unsaved, so the next saveCacheIfChanged
                                // writes it; loadingFilename is left alone because requestLoad
                                // never sets it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switch to the loaded map, merging in the live cacheMap
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load is reported only when it is the load in progress.
                String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
                // In merge mode a missing file is only recorded, so later requestLoad calls skip
                // it; otherwise an error is reported for the active load. markNotFound ignores a
                // null or empty filename.
                boolean deleteCacheMapAndFile = intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.extra.MERGE_AND_DELETE", false);
                if (deleteCacheMapAndFile) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
                // Errors of merge-mode loads are not reported; other errors are reported only for
                // the active load.
                boolean deleteCacheMapAndFile = intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.extra.MERGE_AND_DELETE", false);
                if (!deleteCacheMapAndFile && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    // receiver class for messages received from AudioCacheUpdater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheUpdater results for downloads recorded in a cache that is not current.
         * Example: a download started while cache "a" was current finishes after selectCache("b");
         * the result is forwarded, and when SAVED arrives its key is still pending, so the counter
         * drops here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // setDownloaded complete
            if ("com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.KEY");
                // A result without a key is ignored.
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY", false);
                // The autoplay extras present in the forwarded request are expected back in this
                // result; a CanceledException is swallowed.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Clients get the DOWNLOADED broadcast in both branches; only a pending key also
                // releases the counter and may trigger the save and the removal of the foreground
                // notification.
                boolean isPending = isPending(key);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            // setDownloaded cancelled
            else if ("com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the counter for a pending key; clients get no
                // broadcast.
                String key = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // setDownloaded error
            else if ("com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: no broadcast, and the counter
                // is released for a pending key.
                String key = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Called when service bound
     *
     * @param intent Intent used to bind the service
     * @return binder giving access to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when service created
     */
    @Override
    public void onCreate() {
        // The broadcast manager is fetched before the receivers that use it are registered. On
        // Android O and later, the "audio_cache" channel must exist before the builder's
        // notifications are shown, so it is created here with low importance, no badge, lights or
        // vibration, and hidden on the lock screen.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // create notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache"
                    , getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces the map if it is null or the AudioCacheMap.EMPTY value, and then attaches the
        // status listener so that changes update lastChangeTime and are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Each receiver's filter lists exactly the actions its onReceive handles, and all of
            // them require CATEGORY_DEFAULT, which every sender here adds.
            IntentFilter filter = new IntentFilter("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.jackkicmmusicofalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The filename guards are reset whenever their receiver is registered, so a new
                // instance starts with no save or load in progress.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.jackkicmmusicofalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Called when service destroyed
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first so that no result arrives during teardown.
        // saveCacheIfChanged must run before cacheMap is nulled, because startSaving returns early
        // for a null map. The listeners are then detached, since the map can stay in the static
        // registry after this service is gone.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Called if the app's task is removed
     *
     * @param intent Intent that launched the removed task
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Called when service unbound
     *
     * @param intent Intent created by call to bindService
     * @return always true to request rebinding when next bound
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles a request sent to the service
     *
     * @param intent  Intent used to launch service - action and optional "extras"
     * @param flags   additional information about the start request
     * @param startId unique id of this start request
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by exact string. START and SET_ITEM only get the service running,
        // and unknown actions are ignored. START_NOT_STICKY keeps the system from restarting the
        // service with a null intent after it is killed.
        String action = intent.getAction();

        if (action.equals("com.nordeto.jackkicmmusicofalbum.AudioCache.action.START")) {
            // nothing to do
        }
        // save cache contents to disk
        else if (action.equals("com.nordeto.jackkicmmusicofalbum.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty filename falls back to currentFilename; if both are empty,
            // startSaving returns without doing anything.
            String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when the map changed after the last
            // save; otherwise it runs unconditionally, unless a save of the same file is already
            // in progress.
            boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        // load cache contents from disk
        else if (action.equals("com.nordeto.jackkicmmusicofalbum.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; startLoading then ignores an empty name or a load that
            // is already running.
            String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        }
        else if (action.equals("com.nordeto.jackkicmmusicofalbum.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        // download file to cache
        else if (action.equals("com.nordeto.jackkicmmusicofalbum.AudioCache.action.DOWNLOAD")) {
            // The result of startDownload is not reported back to the sender of this intent.
            String uri = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        // delete file from cache
        else if (action.equals("com.nordeto.jackkicmmusicofalbum.AudioCache.action.DELETE")) {
            // Goes through deleteItem, which requires a cached item and an available network.
            deleteItem(intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Called when the system is running low on memory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Get newly created notification builder or existing builder if already created
     *
     * @return notification builder
     */
    private NotificationCompat.Builder buildNotificationBuilder() {
        // Callers change the returned shared builder, so content text and progress set by one call
        // stay on it until a later call replaces them; startDownload resets the text to empty.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext()
                    , "audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add downloading file to list of pending downloads
     *
     * @param key uri of file being downloaded or status changed to downloading
     */
    private void addPending(String key) {
        // Created on first use; null stands for "no pending downloads" everywhere in this class.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Broadcast error message
     */
    void broadcastError() {
        // Unlike broadcastErrorMessage, carries no ERROR_MESSAGE extra, only an empty FILE extra.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast error message with specified text
     *
     * @param file file the error relates to
     * @param msg message text
     */
    void broadcastErrorMessage(String file, String msg) {
        // Sent by the delete callbacks; FILE holds the item key, not a file path.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast cache load completed
     *
     * @param filename cache filename set when cache was loaded/created
     */
    void broadcastLoaded(String filename) {
        // Sent after a normal load or a merge load, always with the filename of the cache file
        // that was loaded.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast cache load or save cancelled
     *
     * @param filename cache filename set when cache was loaded/created
     */
    void broadcastCancelled(String filename) {
        // Shared by cancelled loads and cancelled saves; the filename is the only thing that
        // identifies the operation.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast save complete
     *
     * @param filename filename of cache
     */
    private void broadcastSaveDone(String filename) {
        // Sent only after lastSaveTime has been updated.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast downloaded file info
     *
     * @param uri        external uri of downloaded file
     * @param localPath  local path of downloaded file
     */
    void broadcastDownloaded(String uri, String localPath) {
        // Sent for downloads completed in the current cache and for those recorded by
        // AudioCacheUpdater.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI", uri);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast deleted file info
     *
     * @param uri  uri of deleted file
     * @param path path of deleted file
     */
    void broadcastDeleted(String uri, String path) {
        // Sent by the map's delete listener and by deleteItem's own delete callback.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI", uri);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast status change
     *
     * @param uri        file uri changed
     * @param status     file status changed
     */
    private void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
        // The status travels as its enum name string, so a receiver turns it back into a value
        // with CacheStatus.valueOf.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.STATUS", status.name());
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start loading cache file, unless already loading
     *
     * @param filename cache filename set when cache was loaded/created
     */
    void startLoading(String filename) {
        // loadingFilename is set before the loader starts, so a second request for the same file
        // is ignored until a result clears it; the loader is started with startService, not as a
        // foreground service.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Start saving cache map to disk unless saving it now
     *
     * @param filename cache filename set when cache was loaded/created
     * @param cacheMap cache mapping to save
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        // The map is registered under the filename before the saver starts, so the registry holds
        // it under the name the saver receives; the saver is started as a foreground service, and
        // a second request for a file already being saved is ignored.
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Make the cache map of the given file current, loading it from disk if not in memory yet
     *
     * @param filename cache filename set when cache map was loaded/created
     * @param preferLive merge live map into the found map
     */
    private void switchCache(String filename, boolean preferLive) {
        // If the file's map is not registered, an empty map is registered in its place and a load
        // from disk begins; the previous live map then stays only where it was registered earlier.
        // If a map is found, it gets this service's listeners and, with preferLive, the live map
        // is merged into it. In both cases currentFilename becomes filename.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) { // cache not loaded yet - start new empty cache map, load cache from disk asynchronously
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoading(filename);
        } else { // cache found
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (preferLive && cacheMap != null && map != cacheMap) { // merge with cacheMap
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Check whether cacheMap has changed
     *
     * @return true if cacheMap has been changed in memory since last save
     */
    private boolean hasChanged() {
        // Uses millisecond timestamps, so a change stamped in the same millisecond as the save
        // counts as saved (change at 1000 and save at 1000 gives false).
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Save current cache to disk if it changed since last save
     */
    private void saveCacheIfChanged() {
        // Always targets the current cache; an empty currentFilename makes startSaving return
        // without saving.
        if (hasChanged()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Save cache map to disk
     *
     * @param filename cache filename set when cache map was loaded/created
     */
    private void saveCache(String filename) {
        // Saves the live map under the given name, which need not be currentFilename.
        startSaving(filename, cacheMap);
    }

    /**
     * Ignores an empty or null filename; a null map removes that file's entry instead of storing
     * null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty filename, an empty registry or an unknown filename.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Used after a merge load, so the loaded file's map is kept only under the current cache's
     * name.
     */
    private static void removeCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
    }

    // remember in preferences that a cache file was not found, so it is not requested again
    private static final String PREF_PREFIX = "notfound_";
    /**
     * Stores "notfound_" + filename as true in the private "AudioCacheService" preferences, which
     * requestLoad reads; apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() after onDestroy, when cacheMap has been nulled.
     */
    @Override
    public CacheItem getItemInfo(String key){
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key) {
        // Reports false when no map is set.
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    @Override
    public void setItemCached(String key, boolean cached) {
        // Ignored when no map is set.
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    @Override
    public boolean isItemCached(String key) {
        // Reports false when no map is set.
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    @Override
    public String getItemPath(String filename) {
        // Returns an empty string when no map is set; the parameter is the item key.
        return cacheMap != null ? cacheMap.getPath(filename) : "";
    }

    /**
     * Start downloading file
     *
     * @param uri      URI of file to download
     */
    public boolean downloadItem(String uri) {
        // Requests a download without overwrite or autoplay and returns the result of
        // startDownload.
        return startDownload(uri, false, false, null);
    }

    @Override
    public boolean startDownload(String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent broadcastReady = new Intent();
                    broadcastReady.setAction("com.nordeto.jackkicmmusicofalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastReady.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastReady.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI", uri);
                    broadcastReady.putExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastReady);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) { // network available
                Notification notification = buildNotificationBuilder().setContentText("").build();
                // Raised before startForeground and paired with exactly one decrement in the
                // receivers when the download ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // A new local path is created and stored for the uri before the request is built,
                // so the request's TO_PATH is the path the map now holds.
                String filename = cacheMap.createPath(uri);
                cacheMap.setPath(uri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY", autoplay);
                // The current cache name is sent with the request and comes back in the
                // downloader's broadcasts; that is how a result is recognized as this cache's, or
                // forwarded to AudioCacheUpdater after a switch.
                downloadIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.nordeto.jackkicmmusicofalbum.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // Pending is recorded in the same call that starts the download, so an immediate
                // second request returns true at the isPending check.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Only QUEUED or DOWNLOADING items are cancelled. The status, pending set and counter
            // change later, when the downloader's CANCELLED broadcast reaches the receiver.
            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // cancel download in progress
                Intent cancelIntent = new Intent("com.nordeto.jackkicmmusicofalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public boolean deleteItem(final String uri) {
        // Returns false for a missing map, an empty uri, no available network according to
        // NetworkChecker, or an item that is not cached. An existing file is deleted through
        // FileDeleteTask, and the map is updated only in the callback when the delete succeeds; if
        // the file is already gone, the map is updated at once with no broadcast. An empty stored
        // path returns true and changes nothing.
        if (cacheMap == null || uri == null || uri.length() <= 0 || !NetworkChecker.isAvailable() || !cacheMap.isCached(uri)) {
            return false;
        }
        final String path = cacheMap.getPath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean deleted) {
                        if (deleted) {
                            cacheMap.setCached(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
                return true;
            }
            cacheMap.setCached(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    /**
     * Request that a cache mapping be loaded, merged into the current one and its file deleted
     * @param filename cacheFile that contains mapping
     */
    public void requestLoad(String filename) {

        // Does nothing for a file already recorded as not found, or for the current cache's own
        // file. Otherwise the loader is started with MERGE_AND_DELETE, and loadingFilename is not
        // set, so this load never blocks startLoading.
        if (filename.length() > 0) {

            // if mapping has previously been found to be missing, do nothing
            boolean mapMissing = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    mapMissing = prefs.getBoolean(PREF_PREFIX + filename, false);
                }
            }
            if (!mapMissing) {

                if (!filename.equals(currentFilename)) { // load mapping from disk, merge it and delete its cacheFile
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.FILENAME", filename);
                    intent.putExtra("com.nordeto.jackkicmmusicofalbum.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * See if a file download is in progress
     *
     * @param uri URI of file to download
     */
    boolean isPending(String uri) {
        // A null uri or no pending set both give false.
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    /**
     * Set current AudioCache (triggers load if not already loaded)
     *
     * @param filename cacheFile containing AudioCache data
     */
    public void selectCache(String filename) {
        // Cases: the same name does nothing. With no previous name, the live map is carried over
        // under the new name. Otherwise the current map is registered and saved under its own
        // name, and the new cache's map is used without merging. Example: current "a", select "b"
        // not registered: "a"'s map is registered and saved, an empty map is registered for "b",
        // and a load of "b" starts. With cacheMap null, only the switch runs.
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) { // same filename - do nothing
                return;
            }
            // different filename

            if (currentFilename == null || currentFilename.length() <= 0) { // no previous cache - keep contents of cacheMap
                switchCache(filename, true);
                return;
            }
            putCacheMap(currentFilename, cacheMap); // save current cacheMap to map of cacheMaps, even if not saved to disk yet
            saveCache(currentFilename); // save cacheMap to disk
        }
        switchCache(filename, false); // use cacheMap of new cache if in memory, otherwise start with empty cacheMap and load it
    }

    /**
     * Listener responding to cache data changes
     */
    private StatusListener statusListener = new StatusListener() {
        // Each status change stamps lastChangeTime, so the next saveCacheIfChanged writes the map;
        // it then broadcasts STATUS_CHANGE and passes the same call to the external listener if
        // one is set.
        @Override
        public final void onStatusChange(final String uri, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (listener != null) { // same call passed on to external listener
                listener.onStatusChange(uri, status);
            }
        }
    };

}
