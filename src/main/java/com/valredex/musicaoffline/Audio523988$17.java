package com.valredex.musicaoffline;

/**
 * Fills the activity's track fields from metadata for one item, then shows dialog 2.
 */
final class Audio523988$17
implements MetadataListener {
    final AudioItem item;
    final Audio523988 audio;

    Audio523988$17(Audio523988 mp3Gallerysong_AudioActivity, AudioItem audioItem) {
        this.audio = mp3Gallerysong_AudioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.resetBlink();
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.updateRefreshMenu();
        this.audio.showingTrackInfo = true;
        this.audio.refreshAdapter();
        this.audio.showDialog(2);
    }
}
