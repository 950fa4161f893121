/*
 * Runnable that closes dialog 3, clears the lookup and opens dialog 2 for one AudioItem with only
 * its file name and URL filled in. Artist, title, album and genre are set empty before
 * updateEditFields runs.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio471013ShowDefaults implements Runnable {
    Audio471013ShowDefaults(Audio471013 activity, AudioItem item) {
       owner = activity;
       this.item = item;
    }

    @Override
    public final void run() {
            owner.removeDialog(3);
            owner.clearLookup();
            owner.refreshViews();
            owner.editFileName = item.fileName;
            owner.editArtist = "";
            owner.editTitle = "";
            owner.editAlbum = "";
            owner.editGenre = "";
            owner.editUrl = item.url;
            owner.updateEditFields();
            owner.editing = true;
            owner.showDialog(2);
    }

    private final Audio471013 owner;
    private final AudioItem item;
}
