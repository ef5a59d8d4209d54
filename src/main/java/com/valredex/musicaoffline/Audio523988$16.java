package com.valredex.musicaoffline;

/**
 * Forwards resolved track info for one item to the activity.
 */
final class Audio523988$16
implements TrackResolver.TrackInfoListener {
    final AudioItem item;
    final Audio523996 audio;

    Audio523988$16(Audio523996 mp3Gallerysong_AudioActivity, AudioItem audioItem) {
        this.audio = mp3Gallerysong_AudioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(LoadedTrack loadedTrack) {
        this.audio.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onTrackError(String string, int n) {
        // Only error codes -3 and -1 keep the string as lastBadHtml; other codes are dropped.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = string;
        }
    }
}
