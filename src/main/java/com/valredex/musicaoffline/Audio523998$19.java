package com.valredex.musicaoffline;

import android.widget.Toast;

final class Audio523998$19
	implements Runnable
{

	final Audio523996 activity;

	Audio523998$19(Audio523996 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message appears.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
