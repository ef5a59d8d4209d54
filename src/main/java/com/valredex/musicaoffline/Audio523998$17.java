package com.valredex.musicaoffline;

final class Audio523998$17
	implements MetadataListener
{

	final Audio523996 activity;

	final AudioItem 	val$item;
	
	
	
	Audio523998$17(Audio523996 audio, AudioItem audioitem) {
		activity = audio;
		val$item = audioitem;
	}

	/**
	 * Empty strings, rather than null, are used when no metadata arrives. The shoutcast field is
	 * always cleared.
	 */
	@Override
	public final void onMetadata(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.resetPlayerParamsOnHandler();
		activity.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		// The location is saved and the flag set before dialog 2 is shown.
		activity.savePlaybackState();
		activity.showingTrackInfo = true;
		activity.enterImmersiveModeIfNecessary();
		activity.showDialog(2);
	}

	
}
