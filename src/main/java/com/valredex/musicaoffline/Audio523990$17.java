package com.valredex.musicaoffline;

/**
 * Fills the activity's track fields from metadata for one item, then shows dialog 2.
 */
final class Audio523990$17
implements MetadataListener {
    final AudioItem item;
    final Audio523996 audio;

    Audio523990$17(Audio523996 mp3GallerysongAudioActivity, AudioItem audioItem) {
        this.audio = mp3GallerysongAudioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.stopBlink();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateRefreshMenu();
        this.audio.showingTrackInfo = true;
        this.audio.refreshAdapter();
        this.audio.showDialog(2);
    }
}
