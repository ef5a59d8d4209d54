/*
 * Shows the owning Audio523996's track-info dialog for an item that has no metadata, using the
 * item's title and description and blanking every other field.
 */
package com.valredex.musicaoffline;

final class Audio523996_TrackInfoWithoutMetadata implements Runnable {
    final Audio523996 owner;
    final AudioItem item;

    Audio523996_TrackInfoWithoutMetadata(Audio523996 activity, final AudioItem item) {
        this.owner = activity;
        this.item=item;
    }

   @Override
   public final void run()
   {
      this.owner.removeDialog(Audio523996.GET_TRACK_INFO);
      this.owner.dismissGettingInfo();
      // Unlike the metadata listener, it cancels the track-info dialog before filling the fields
      // rather than after.
      this.owner.cancelTrackInfoDialog();
      this.owner.trackInfoTitle = item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = item.description;
      this.owner.formatTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio523996.SHOW_TRACK_INFO);
   }
}
