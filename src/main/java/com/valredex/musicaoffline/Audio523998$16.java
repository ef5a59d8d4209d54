package com.valredex.musicaoffline;

/**
 * Forwards track results for one item to the activity.
 */
final class Audio523998$16
	implements TrackResolver.TrackInfoListener
{
	final 	Audio523996 				activity;

	final AudioItem val$item;
	
	
	Audio523998$16(Audio523996 audio, AudioItem audioitem) {
		activity = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(LoadedTrack loadedtrack) {
		activity.showTrackInfo(val$item, loadedtrack);	
	}

	@Override
	public final void onTrackError(String html, int resultCode) {
		
		// Only result codes -3 and -1 store the html. All other codes are ignored.
		if ((resultCode != -3) && (resultCode != -1))
			return;
		activity.lastBadHtml = html;
		
	}
	
}
