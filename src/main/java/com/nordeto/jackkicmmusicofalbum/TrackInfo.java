package com.nordeto.jackkicmmusicofalbum;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
