/*
 * Runnable for when track info cannot be had: it removes the activity's GET_TRACK_INFO dialog and
 * shows a long toast with the unable-to-get-track-info message.
 */
package com.valredex.musicaoffline;

import android.widget.Toast;

final class Audio523998_TrackInfoUnavailable
	implements Runnable
{

	final Audio523996 activity;

	Audio523998_TrackInfoUnavailable(Audio523996 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio523996.GET_TRACK_INFO);
		// The progress dialog is closed before the message appears.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
