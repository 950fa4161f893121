package com.nordeto.jackkicmmusicofalbum;

/**
 * What the audio cache knows of one track: where its file is, whether it is there, and how its
 * download stands.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
