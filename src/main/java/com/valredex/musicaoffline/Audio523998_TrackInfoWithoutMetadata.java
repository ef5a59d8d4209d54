/*
 * Shows track info for an item without metadata. It removes the GET_TRACK_INFO dialog, fills the
 * activity's fields from the item's title and description, saves playback state, then shows
 * SHOW_TRACK_INFO.
 */
package com.valredex.musicaoffline;

final class Audio523998_TrackInfoWithoutMetadata
	implements Runnable
{
	final Audio523996 activity;

	final AudioItem item;
	
	
	
	Audio523998_TrackInfoWithoutMetadata(Audio523996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio523996.GET_TRACK_INFO);
		activity.resetPlayerParamsOnHandler();
		activity.enterImmersiveModeIfNecessary();
		activity.trackInfoTitle = item.title;
		// Blanked so values from an earlier track are not shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.savePlaybackState();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio523996.SHOW_TRACK_INFO);
	}

}
