package com.nordeto.jackkicmmusicofalbum;

/**
 * Receives the tags read from a track, or null when it carries none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
