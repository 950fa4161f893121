/*
 * Runnable that ends a track-info lookup and shows dialog 2 filled with the item's own title and
 * URL, with artist, album, year and comment blank.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio472461ShowDefaults implements Runnable
{
    final Audio472461 audio;
    final AudioItem item;
    
    Audio472461ShowDefaults(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopLookup();
        this.audio.dismissProgress();
        this.audio.infoTitle = this.item.title;
        ///предварительно обнуляем все поля результирующей информации
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.url;
        // The fields are filled before saveTrackInfo, and infoReady is set before showDialog(2).
        this.audio.saveTrackInfo();
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
