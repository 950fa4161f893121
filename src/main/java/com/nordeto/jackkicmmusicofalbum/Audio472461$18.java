package com.nordeto.jackkicmmusicofalbum;

/**
 * Shows dialog 2 for a track with only its title and path; all other info fields are blank.
 */
final class Audio472461$18 implements Runnable
{
    final /* synthetic */ Audio472461 audio;
    final /* synthetic */ AudioItem val$trackItem;
    
    Audio472461$18(final Audio472461 this$0, final AudioItem val$trackItem) {
        this.audio = this$0;
        this.val$trackItem = val$trackItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopLookup();
        this.audio.dismissProgress();
        this.audio.infoTitle = this.val$trackItem.title;
        ///предварительно обнуляем все поля результирующей информации
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.val$trackItem.url;
        this.audio.saveTrackInfo();
        // Set only after all fields are assigned and before showDialog(2).
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
