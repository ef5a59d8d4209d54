package com.valredex.musicaoffline;

/**
 * Fills the activity's track fields from metadata for one item, then shows the track info dialog.
 */
final class Audio523990_MetadataListener
implements MetadataListener {
    final AudioItem item;
    final Audio523996 audio;

    Audio523990_MetadataListener(Audio523996 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown.
        this.audio.removeDialog(Audio523996.GET_TRACK_INFO);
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
        this.audio.showDialog(Audio523996.SHOW_TRACK_INFO);
    }
}
