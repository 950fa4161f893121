package com.nordeto.jackkicmmusicofalbum;

/**
 * Told of each change of a cached track's status.
 */
public interface StatusListener {
    void onStatusChange(String uri, CacheItem.CacheStatus status);
}
