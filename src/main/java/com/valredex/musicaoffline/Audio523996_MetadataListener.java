/*
 * Fills the owning Audio523996's track-info fields from a metadata callback for one item, then
 * replaces the progress dialog with the track-info dialog.
 */
package com.valredex.musicaoffline;

final class Audio523996_MetadataListener implements MetadataListener {
    final Audio523996 owner;
    final AudioItem item;

    Audio523996_MetadataListener(Audio523996 activity, final AudioItem item) {
        this.owner = activity;
        this.item=item;
    }

   @Override
   public final void onMetadata(TrackInfo info)
   {
      this.owner.removeDialog(Audio523996.GET_TRACK_INFO);
      this.owner.dismissGettingInfo();
      this.owner.trackInfoTitle = item.title;

      // A null info still shows the dialog, with artist, album and year blanked rather than kept
      // from an earlier track.
      if (info != null)
      {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      }
      else
      {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = item.description;
      // Runs after every field is assigned and before the dialog is shown, so it formats this
      // item's values.
      this.owner.formatTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.cancelTrackInfoDialog();
      this.owner.showDialog(Audio523996.SHOW_TRACK_INFO);
   }
}
