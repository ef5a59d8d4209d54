package com.valredex.musicaoffline;

/**
 * Shows dialog 2 for one item with only title and description known.
 */
final class Audio523988$18
implements Runnable {
    final AudioItem item;
    final Audio523988 audio;

    Audio523988$18(Audio523988 mp3Gallerysong_AudioActivity, AudioItem audioItem) {
        this.audio = mp3Gallerysong_AudioActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetBlink();
        this.audio.refreshAdapter();
        this.audio.trackTitle = this.item.title;
        // Every other track field is cleared so values from a previous track are not shown.
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.updateRefreshMenu();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
