package com.nordeto.jackkicmmusicofalbum;

final class Audio472455ShowDefaults
implements Runnable {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455ShowDefaults(final Audio472455 audio472455, final AudioItem audioItem) {
        this.outer = audio472455;
        this.item = audioItem;
    }

    /**
     * This does the same field setup as the callback path, with artist, album, year and comment
     * all cleared. Here dismissProgress runs before the fields are set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopLookup();
        this.outer.dismissProgress();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.url;
        this.outer.saveTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
