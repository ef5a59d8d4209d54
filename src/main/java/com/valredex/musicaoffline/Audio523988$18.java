package com.valredex.musicaoffline;

/**
 * Shows dialog 2 for one item with only title and description known.
 */
final class Audio523988$18
implements Runnable {
    final AudioItem item;
    final Audio523996 audio;

    Audio523988$18(Audio523996 mp3Gallerysong_AudioActivity, AudioItem audioItem) {
        this.audio = mp3Gallerysong_AudioActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopBlink();
        this.audio.refreshAdapter();
        this.audio.trackInfoTitle = this.item.title;
        // Every other track field is cleared so values from a previous track are not shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateRefreshMenu();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
