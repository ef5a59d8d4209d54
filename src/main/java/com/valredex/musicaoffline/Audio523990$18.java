package com.valredex.musicaoffline;

/**
 * Shows dialog 2 for one item with only title and description known.
 */
final class Audio523990$18
implements Runnable {
    final AudioItem item;
    final Audio523990 audio;

    Audio523990$18(Audio523990 mp3GallerysongAudioActivity, AudioItem audioItem) {
        this.audio = mp3GallerysongAudioActivity;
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
