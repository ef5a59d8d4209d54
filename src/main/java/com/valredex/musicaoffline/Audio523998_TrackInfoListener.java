/*
 * Passes results of resolving one AudioItem to the Audio523996 activity. Track info is shown, and
 * for result codes -3 and -1 only, the HTML is kept in lastBadHtml.
 */
package com.valredex.musicaoffline;

final class Audio523998_TrackInfoListener
	implements TrackResolver.TrackInfoListener
{
	final Audio523996 activity;

	final AudioItem item;
	
	
	Audio523998_TrackInfoListener(Audio523996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(LoadedTrack loadedTrack) {
		activity.showTrackInfo(item, loadedTrack);
	}

	@Override
	public final void onTrackError(String html, int resultCode) {
		
		if ((resultCode != -3) && (resultCode != -1))
			return;
		activity.lastBadHtml = html;
		
	}
	
}
