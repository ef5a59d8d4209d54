/*
 * Runnable that closes the activity's GET_TRACK_INFO progress dialog, then shows a long toast
 * saying the track info could not be obtained.
 */
package com.valredex.musicaoffline;

import android.widget.Toast;

final class Audio523996_TrackInfoUnavailable implements Runnable {

    final Audio523996 owner;

    Audio523996_TrackInfoUnavailable(Audio523996 activity) {
        this.owner = activity;
    }

   @Override
   public final void run()
   {
      this.owner.removeDialog(Audio523996.GET_TRACK_INFO);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
