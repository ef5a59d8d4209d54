package com.valredex.musicaoffline;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user the track info could not be obtained.
 */
final class Audio523990_TrackInfoUnavailable
implements Runnable {
    final Audio523996 audio;

    Audio523990_TrackInfoUnavailable(Audio523996 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio523996.GET_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
