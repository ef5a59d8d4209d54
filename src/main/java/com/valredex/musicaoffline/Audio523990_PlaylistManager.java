/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each operation records its
 * progress as a PlaylistStatus, kept both in a field and in private shared preferences, so the
 * static status helpers can answer from any context without a reference to the service. The loaded
 * or expanded playlist lives in a static field that later EXPAND and SAVE intents read, so those
 * need an earlier LOAD or setCurrentPlaylist. A CANCEL intent is intercepted in onStartCommand on
 * the main thread, where it flags the running store or expander and stops the service, and the
 * worker then reports the cancellation.
 */
package com.valredex.musicaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio523990_PlaylistManager extends IntentService
{
   /**
    * Private preferences file holding only the STATUS key, so the status outlives the service
    * instance and readStatus can query it from any context.
    */
   private static final String         PREFS_NAME                      = "com.valredex.musicaoffline.Audio523990.PlaylistManager";
   private static final String         STATUS                          = "STATUS";
   private static final String         FILENAME_EXTRA                  = "com.valredex.musicaoffline.PlaylistManager.extra.FILENAME";
   private static final String         MAX_AGE_MILLISECS_EXTRA         = "com.valredex.musicaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String         PLAYLIST_ID_EXTRA               = "com.valredex.musicaoffline.PlaylistManager.extra.PLAYLIST_ID";
   private static final String         FILES_RES_ID_EXTRA              = "com.valredex.musicaoffline.PlaylistManager.extra.FILES_RES_ID";
   private static final String         TITLES_RES_ID_EXTRA             = "com.valredex.musicaoffline.PlaylistManager.extra.TITLES_RES_ID";
   private static final String         DESCRIPTIONS_RES_ID_EXTRA       = "com.valredex.musicaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String         TRACK_TYPES_RES_ID_EXTRA        = "com.valredex.musicaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String         STATUS_EXTRA                    = "com.valredex.musicaoffline.PlaylistManager.extra.STATUS";
   private static final String         SAVE_AFTER_EXPANDING_EXTRA      = "com.valredex.musicaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Action and broadcast names all start with getActionPrefix(); the extra keys above use a
    * different prefix without the Audio523990 segment.
    */
   private static final String         LOAD_ACTION                     = "com.valredex.musicaoffline.Audio523990.PlaylistManager.action.LOAD";
   private static final String         EXPAND_ACTION                   = "com.valredex.musicaoffline.Audio523990.PlaylistManager.action.EXPAND";
   private static final String         SAVE_ACTION                     = "com.valredex.musicaoffline.Audio523990.PlaylistManager.action.SAVE";
   private static final String         CANCEL_ACTION                   = "com.valredex.musicaoffline.Audio523990.PlaylistManager.action.CANCEL";
   private static final String         PLAYLIST_LOADED_BROADCAST       = "com.valredex.musicaoffline.Audio523990.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String         PLAYLIST_NOT_LOADED_BROADCAST   = "com.valredex.musicaoffline.Audio523990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String         PLAYLIST_SAVED_BROADCAST        = "com.valredex.musicaoffline.Audio523990.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String         PLAYLIST_EXPANDED_BROADCAST     = "com.valredex.musicaoffline.Audio523990.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String         ERROR_BROADCAST                 = "com.valredex.musicaoffline.Audio523990.PlaylistManager.broadcast.ERROR";
   /**
    * One day. It applies only when a LOAD intent carries no max-age extra.
    */
   private static final long           DEFAULT_MAX_AGE_MILLISECS       = DateUtils.DAY_IN_MILLIS;
   /**
    * Mirrors the last value given to setStatus; error and not-loaded broadcasts report its name.
    */
   private volatile PlaylistStatus     status                          = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent in onStartCommand; it stays true for the rest of this instance's
    * life, and a new instance starts false.
    */
   private volatile boolean            cancelled;
   /**
    * Replaced by each load or save, so onStartCommand and onDestroy on the main thread can flag
    * whichever store the worker thread is using.
    */
   private volatile Playlist.PlaylistStore loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it outlives the service instance; LOAD and EXPAND replace it only on success, and
    * EXPAND and SAVE read it.
    */
   private static Playlist             currentPlaylist;
   private LocalBroadcastManager       broadcastManager;

   public Audio523990_PlaylistManager()
   {
      super("Audio523990_PlaylistManager");
   }

   /**
    * The max age of 0 turns off the staleness test in loadPlaylist, so any readable saved playlist
    * loads.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio523990_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return loadIntent;
    }

   /**
    * Reads the header first and reads the full playlist only when the header is neither cancelled
    * nor failed and is fresh enough; otherwise it returns null. Example: maxAge 86,400,000 with a
    * file saved 172,800,000 ms earlier gives age > maxAge, so the status becomes STALE and nothing
    * more is read.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist result = null;
      this.loader = new Playlist.PlaylistStore();

      if (this.loader != null)
      {
         try
         {
             long now = System.currentTimeMillis();
            this.loader.readHeader(this, filename);

            // A cancelled or failed header read sets no status here, so the status stays LOADING
            // as onHandleIntent left it.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               long age = now - loader.savedTimeMillis;

               // A negative age means the saved time is later than now, and it counts as stale
               // too; a maxAge of 0 or less skips this test.
               if (maxAge > 0 && (age < 0 || age > maxAge))
               {
                  this.setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  result = this.loader.readPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
   
                  // AudioService is told about the playlist before onHandleIntent checks for
                  // cancellation and broadcasts.
                  AudioService.onPlaylistLoaded(result);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   /**
    * Returns UNKNOWN when the key was never written; otherwise the stored string must be a
    * PlaylistStatus constant name, as setStatus writes it, because valueOf rejects anything else.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains(STATUS))
          result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

      return result;
   }

   /**
    * Receivers can match every action and broadcast here by this prefix; the extra keys don't
    * start with it.
    */
   public static String getActionPrefix()
   {
      return "com.valredex.musicaoffline.Audio523990.PlaylistManager.";
   }

   /**
    * Lets callers supply the playlist that a later EXPAND or SAVE intent will use, without a LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Only a successful write returns early with a SAVED broadcast; a null playlist, a null or
    * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         this.setStatus(PlaylistStatus.SAVING);
         // A new store wraps the playlist for each save and replaces the loader field, so
         // cancellation targets this write.
         this.loader = new Playlist.PlaylistStore(playlist);

         if (this.loader != null)
         {
            try
            {
                this.loader.write(this, filename);
               this.setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
               broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(FILENAME_EXTRA, filename);

               this.broadcastManager.sendBroadcast(broadcast);

               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Commits synchronously, so a readStatus call made right after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (prefs != null)
      {
          SharedPreferences.Editor ed = prefs.edit();

         if (ed != null)
         {
            ed.putString(STATUS, status.name());
            ed.commit();
         }
      }
   }

   /**
    * Filename and playlist id are added only when non-null, so receivers can tell which one
    * applies.
    */
   private void broadcastError(String filename, String playlistId)
   {
       Intent broadcast = new Intent();
      broadcast.setAction(ERROR_BROADCAST);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(STATUS_EXTRA, this.status.name());
      if (filename != null)
         broadcast.putExtra(FILENAME_EXTRA, filename);
      if (playlistId != null)
         broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);

      this.broadcastManager.sendBroadcast(broadcast);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * These helpers read the persisted status, not the field, so they need no running service
    * instance.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Left alone while the status is SAVING, so a save under way is not cut short; otherwise an
      // active read or write is marked cancelled.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting()))
         this.loader.fileState = Playlist.PlaylistStore.FileState.CANCELLED;

      if (expander != null && (expander.isPending() || expander.isExpanding()))
         expander.cancel();

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();

         if (LOAD_ACTION.equals(action))
         {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // The one-day default applies only when the extra is missing; createLoadIntent always
            // sends 0.
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename))
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
            else
            {
                Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);

               // Cancellation from any of three sources overrides the result: the flag from
               // onStartCommand, the store, or an expander left over from an earlier EXPAND.
               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
               {
                  if (loadedPlaylist != null)
                  {
                     if (loadedPlaylist != null)
                     {
                         Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on a successful load, so a failed load keeps the previous
                        // playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);

                        this.broadcastManager.sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                      Intent broadcast = new Intent();
                     broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
                     // ERROR_LOADING from loadPlaylist, or LOADING when the header read failed
                     // without an exception.
                     broadcast.putExtra(STATUS_EXTRA, this.status.name());
                     broadcast.putExtra(FILENAME_EXTRA, filename);

                     this.broadcastManager.sendBroadcast(broadcast);
                  }
               }
               else
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            }
         }
         else if (EXPAND_ACTION.equals(action))
         {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // The id is captured now, so the error broadcasts below can name the playlist.
            Playlist playlist = currentPlaylist;
            String playlistId = playlist != null ? playlist.id : null;

            if (playlist == null)
            {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
            else
            {
                // Each id must name a string-array resource; a missing extra reads as 0.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypeResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes this test. Example: no FILENAME extra with
                // SAVE_AFTER_EXPANDING true gives save = true, and savePlaylist then reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

               // A CANCEL that arrived before this point skips building the expander.
               if (cancelled)
               {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = this.getResources();

                  if (resources != null)
                  {
                     // Stored in the field before expand runs, so onStartCommand or onDestroy can
                     // cancel it mid-run.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.items);

                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypeResId);

                        // The modes are copied onto the expander before expand, which builds the
                        // resulting playlist.
                        expander.playMode = playlist.playMode;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked before the result, so whatever a cancelled expander returned is
               // discarded.
               if (expander != null && expander.isCancelled())
               {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  this.setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  if (expandedPlaylist != null)
                  {
                      Intent broadcast = new Intent();
                     broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, after the
                  // EXPANDED broadcast has already gone out.
                  if (save)
                     this.savePlaylist(expandedPlaylist, filename);
               }
               else
               {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            }
         }
         else if (SAVE_ACTION.equals(action))
         {
            // Writes whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
         }
         else if (CANCEL_ACTION.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Handled here on the main thread because, if queued, CANCEL would wait behind the very work
      // it is meant to stop.
      if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
      {
         this.cancelled = true;

         if (this.loader != null)
            this.loader.fileState = Playlist.PlaylistStore.FileState.CANCELLED;

         if (expander != null)
            expander.cancel();

         this.stopSelf();
      }

      // The CANCEL intent still reaches super, which queues it like any other; onHandleIntent does
      // nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
