package com.nordeto.jackkicmmusicofalbum;

/**
 * One track of a playlist. The list shows its title.
 */
public class AudioItem {
    public String title;
    public String fileName;
    public String url;
    public String description;
    public String type;

    @Override
    public String toString() {
        return title;
    }
}
