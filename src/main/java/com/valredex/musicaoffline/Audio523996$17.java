package com.valredex.musicaoffline;

final class Audio523996$17 implements MetadataListener {
    final Audio523996 owner;
    final AudioItem item;

    Audio523996$17(Audio523996 activity, final AudioItem item) {
        this.owner = activity;
        this.item=item;
    }

   /**
    * The loading dialog is removed before the info dialog is shown.
    */
   @Override
   public final void onMetadata(TrackInfo info)
   {
      this.owner.removeDialog(3);
      this.owner.dismissGettingInfo();
      // Every field is assigned before formatTrackInfo, including empty ones, so no value from the
      // previously shown track remains.
      this.owner.trackInfoTitle = item.title;

      if (info != null)
      {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      }
      else
      {
         // A null info clears artist, album and year rather than leaving them unset.
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Always empty on this path.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = item.description;
      this.owner.formatTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.cancelTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
