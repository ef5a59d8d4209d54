/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist from a file,
 * EXPAND builds a fuller playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Outcomes are reported as local broadcasts. Loaded or expanded playlists go
 * into a static field shared with the rest of the process and are handed to AudioService. CANCEL
 * is acted on in onStartCommand by flagging the service, the file store and the expander, and the
 * worker checks these flags after each stage.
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

public class Audio523998_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives one service instance. It is set by setCurrentPlaylist and replaced
	 * after each successful load or expansion, and EXPAND and SAVE read from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Obtained in onCreate. Every broadcast goes through it, and the framework calls onCreate
	 * before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;

	/** Whether the playlist has been loaded, or is being loaded or expanded. */
	private volatile PlaylistStatus status;

	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile.
	 * Nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * The expander and store for the job in progress are kept in fields so that onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore fileStore;

	public Audio523998_PlaylistManager()
	{
		super("Audio523998_PlaylistManager");
		// UNKNOWN only in memory; the persisted value is untouched until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(
            Context context, String filename)
	{
		Intent intent = new Intent("com.valredex.musicaoffline.Audio523998.PlaylistManager.action.LOAD", null,
                context, Audio523998_PlaylistManager.class);
		intent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
		// extra gets one day instead.
		intent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the header first, and reads the whole playlist only when the header read was neither
	 * cancelled nor failed and the file is fresh enough. On success it sets FRESH and passes the
	 * playlist to AudioService before returning it. It returns null for a stale, missing or
	 * unreadable file, after setting the matching status. If the header read was cancelled or
	 * failed, it returns null and leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		// A new store per call replaces the previous one in the field, so a later CANCEL targets
		// this read.
		fileStore = new Playlist.PlaylistStore();
		if (fileStore != null)
		{
			try {
				// Taken before the header read, so time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				fileStore.readHeader(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					long age = now - fileStore.savedTimeMillis;
					// A max age of zero or less skips the check. Otherwise, with one day
					// (86,400,000 ms), a file saved 25 hours ago has an age of 90,000,000 and is
					// STALE. A saved time later than now gives a negative age and is also treated
					// as STALE.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = fileStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status persisted by setStatus, or UNKNOWN when none has been stored yet. It is
	 * static so any component holding a context can poll it.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				wrapper.getSharedPreferences("com.valredex.musicaoffline.Audio523998.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS"))
			{
				String name = preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf needs the stored string to match a constant name exactly; setStatus
				// stores name(), so values it writes round-trip.
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * Common prefix of the action and broadcast strings this service uses.
	 */
	public static String getActionPrefix()
	{
		return "com.valredex.musicaoffline.Audio523998.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio523998_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * plus an ERROR broadcast. A successful write sets SAVED and broadcasts PLAYLIST_SAVED with
	 * the filename. An IOException prints its stack trace and ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = true;
		IOException ioe = null;
		if (playlist == null || filename == null || "".equals(filename))
		{
			ok = false;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Keeping the writing store in the field lets onDestroy see it, though onDestroy
			// leaves it alone while the status is SAVING.
			fileStore = new Playlist.PlaylistStore(playlist);
			if (fileStore == null) {
				return;
			}

			try {
				// Write out the playlist to a local file.
				fileStore.write(this, filename);
			} catch (IOException e) {
				ioe = e;
				ok = false;
			}
		}
		if (!ok)
		{
			if (ioe != null)
			{
				ioe.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.valredex.musicaoffline.Audio523998.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME",
					filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Updates the in-memory field and persists the name synchronously with commit, so a readStatus
	 * call from another component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences(
				"com.valredex.musicaoffline.Audio523998.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast copies the current status, so callers set the failure status before
	 * calling this. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.valredex.musicaoffline.Audio523998.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Obtains the local broadcast manager used for status broadcasts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any loading or expanding playlist first.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the store is left alone so a write runs to completion;
		// otherwise a store that is reading or writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) // Saves/writes cannot be cancelled
		{
			if (fileStore != null
					&& (fileStore.isReading() || fileStore.isWriting()))
			{
				fileStore.fileState = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		if (expander != null
                && (expander.isPending() || expander.isExpanding()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
	 * never overlap. Each branch sets its working status first, then the outcome status, then
	 * broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.valredex.musicaoffline.Audio523998.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME");
				// An absent extra gives a one-day limit; createLoadIntent passes 0 to skip the age
				// check.
				long maxAgeMillis = intent.getLongExtra("com.valredex.musicaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loading, so a CANCEL seen during the read results in
				// CANCELLED_LOADING even when a playlist was returned.
				boolean notCancelled = (!cancelled
                        && (fileStore == null || !fileStore.isCancelled())
                        && (expander == null || !expander.isCancelled()));
				if (!notCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							// Notify listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.valredex.musicaoffline.Audio523998.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the static member directly for immediate effect
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Notify listeners
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.valredex.musicaoffline.Audio523998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so listeners can tell why nothing loaded.
						broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.valredex.musicaoffline.Audio523998.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				Resources resources = getResources();
				String playlistId = null;
                String[] filesArray = null;
                String[] titlesArray = null;
                String[] descriptionsArray = null;
                String[] trackTypesArray = null;

				// Expansion starts from the current playlist; without one it fails at once with
				// ERROR_EXPANDING and no id.
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlistId = playlist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each resource ID is 0 when its extra is absent.
				int fileResId = intent.getIntExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleResId = intent.getIntExtra("com.valredex.musicaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descResId = intent.getIntExtra("com.valredex.musicaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeResId = intent.getIntExtra("com.valredex.musicaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off whatever the extra says. A null filename does
				// not, and a requested save then ends in ERROR_SAVING inside savePlaylist.
				boolean withSaving = ("".equals(filename)) ?
						false : intent.getBooleanExtra("com.valredex.musicaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// This only sees a CANCEL handled before this point; one arriving during expansion
				// shows up through expander.isCancelled below.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					if (playlist != null && resources != null)
					{
						expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.items);
						if (expander != null)
						{
							filesArray = resources.getStringArray(fileResId);
							titlesArray = resources.getStringArray(titleResId);
							descriptionsArray = resources.getStringArray(descResId);
							trackTypesArray = resources.getStringArray(trackTypeResId);
							// Copies the source's description, creator and image URI so the built
							// playlist keeps them.
							expander.description = playlist.description;
							expander.creator = playlist.creator;
							expander.imageUri = playlist.imageUri;

							expandedPlaylist = expander
									.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						// Status, AudioService and currentPlaylist are all updated before
						// PLAYLIST_EXPANDED is sent, so a listener reacting to it sees the new
						// playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							// Notify listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.valredex.musicaoffline.Audio523998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the static member directly for immediate effect
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread after the broadcast, and its
						// SAVING then SAVED or ERROR_SAVING statuses overwrite EXPANDED.
						if (withSaving)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.valredex.musicaoffline.Audio523998.PlaylistManager.action.SAVE".equals(action)) {

				// savePlaylist sets SAVING again when its inputs are valid. With a null current
				// playlist or a missing filename, the status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.valredex.musicaoffline.Audio523998.PlaylistManager.action.CANCEL".equals(action))
			{
				// This is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while an earlier job is still running on the worker. It sets the shared flag, marks the
	 * store and cancels the expander, then calls stopSelf. The intent is still passed to super
	 * afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.valredex.musicaoffline.Audio523998.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (fileStore != null)
				{
					fileStore.fileState = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
