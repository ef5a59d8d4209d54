package com.valredex.musicaoffline;

/**
 * Same display as the metadata callback, but with no metadata. Every field except the title and
 * description is empty.
 */
final class Audio523998$18
	implements Runnable
{
	final 	Audio523996 		activity;

	final AudioItem val$item;
	
	
	
	Audio523998$18(Audio523996 audio,AudioItem audioitem) {
		activity = audio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetPlayerParamsOnHandler();
		activity.enterImmersiveModeIfNecessary();
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.savePlaybackState();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
