package com.valredex.musicaoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be obtained.
 */
final class Audio523990$19
implements Runnable {
    final Audio523996 audio;

    Audio523990$19(Audio523996 mp3GallerysongAudioActivity) {
        this.audio = mp3GallerysongAudioActivity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
