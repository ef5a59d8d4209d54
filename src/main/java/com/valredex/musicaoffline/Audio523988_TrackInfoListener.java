/*
 * Passes the outcome of a track lookup for one item back to the activity: success goes straight to
 * showTrackInfo with the same item, while an error only ever changes lastBadHtml and shows
 * nothing.
 */
package com.valredex.musicaoffline;

final class Audio523988_TrackInfoListener
implements TrackResolver.TrackInfoListener {
    final AudioItem item;
    final Audio523996 audio;

    Audio523988_TrackInfoListener(Audio523996 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(LoadedTrack loadedTrack) {
        this.audio.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onTrackError(String html, int responseCode) {
        // Only error codes -3 and -1 keep the html as lastBadHtml; other codes are dropped.
        if (responseCode == -3 || responseCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
