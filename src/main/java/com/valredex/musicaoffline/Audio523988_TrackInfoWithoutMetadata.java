/*
 * Clears the progress dialog and blinking, sets the title and description from the item and
 * empties artist, album, year and shoutcast, then raises showingTrackInfo and opens
 * SHOW_TRACK_INFO.
 */
package com.valredex.musicaoffline;

/**
 * Shows the track info dialog for one item with only title and description known.
 */
final class Audio523988_TrackInfoWithoutMetadata
implements Runnable {
    final AudioItem item;
    final Audio523996 audio;

    Audio523988_TrackInfoWithoutMetadata(Audio523996 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio523996.GET_TRACK_INFO);
        this.audio.stopBlink();
        // Unlike the metadata listener, this refreshes the adapter before the fields are set and
        // before showingTrackInfo is raised.
        this.audio.refreshAdapter();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateRefreshMenu();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio523996.SHOW_TRACK_INFO);
    }
}
