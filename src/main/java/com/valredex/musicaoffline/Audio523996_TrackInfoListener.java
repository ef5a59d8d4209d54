/*
 * Passes a resolved track to the owning Audio523996 for display and keeps the raw HTML from
 * certain failed lookups.
 */
package com.valredex.musicaoffline;

final class Audio523996_TrackInfoListener implements TrackResolver.TrackInfoListener
{
        final Audio523996 owner;
      final AudioItem item;

      Audio523996_TrackInfoListener(Audio523996 activity, final AudioItem item) {
          this.owner = activity;
          this.item=item;
      }

   @Override
   public final void onTrackInfo(LoadedTrack track)
   {
      this.owner.showTrackInfo(item, track);
   }

   @Override
   public final void onTrackError(String html, int responseCode)
   {
      // Only codes -3 and -1 store the HTML; any other error code leaves lastBadHtml unchanged.
      if (responseCode == -3 || responseCode == -1)
         this.owner.lastBadHtml = html;
   }
}
