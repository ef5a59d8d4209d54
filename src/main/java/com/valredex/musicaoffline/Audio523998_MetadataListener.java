/*
 * Takes a track's tags for the audio screen: it closes the progress dialog, resets the player on
 * the handler, fills the screen's track info fields from the item and the tags, then saves the
 * playback state and shows the track info dialog.
 */
package com.valredex.musicaoffline;

final class Audio523998_MetadataListener
	implements MetadataListener
{

	final Audio523996 activity;

	final AudioItem item;
	
	
	
	Audio523998_MetadataListener(Audio523996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		activity.removeDialog(Audio523996.GET_TRACK_INFO);
		activity.resetPlayerParamsOnHandler();
		activity.trackInfoTitle = item.title;
		// When the tags could not be read, artist, album and year are set to empty strings rather
		// than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The stream field is always cleared, whatever the item's kind.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The location is saved and the flag set before the track info dialog is shown.
		activity.savePlaybackState();
		activity.showingTrackInfo = true;
		activity.enterImmersiveModeIfNecessary();
		activity.showDialog(Audio523996.SHOW_TRACK_INFO);
	}

	
}
