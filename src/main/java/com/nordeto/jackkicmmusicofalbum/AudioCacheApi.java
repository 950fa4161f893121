/*
 * Declares the calls a bound client can make on the audio cache. By key, a client reads and
 * updates an entry's info, cached flag, status and progress. It can also resolve a file path and
 * start, cancel or delete a download by uri.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi {
    CacheItem getItemInfo(String key);

    boolean containsItem(String key);

    void setItemCached(String key, boolean cached);

    boolean isItemCached(String key);

    String getItemPath(String filename);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void cancelDownload(String uri);

    void setItemProgress(String key, int progress);

    boolean deleteItem(String uri);
}
