/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast carrying a
 * filename, playlist id or status name. The most recently loaded or expanded playlist is kept in
 * the static currentPlaylist, which later expand and save requests work on, so one of them only
 * has something to act on after a load, an expansion or setCurrentPlaylist. Progress is written
 * both to the status field and to private shared preferences under the key STATUS, which lets the
 * static getStatus helpers answer from any context. A cancel intent is acted on in onStartCommand
 * before it reaches the queue, by flagging the running loader or expander so the worker thread
 * notices it.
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

public class Audio523988_PlaylistManager extends IntentService
{
	/**
	 * The returned prefix is the common start of every ACTION_ and BROADCAST_ constant below; the
	 * EXTRA_ names use a different prefix that lacks Audio523988.
	 */
	public static String getActionPrefix()
	{
		return "com.valredex.musicaoffline.Audio523988.PlaylistManager.";
	}

	private static final String ACTION_LOAD   = "com.valredex.musicaoffline.Audio523988.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valredex.musicaoffline.Audio523988.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =   "com.valredex.musicaoffline.Audio523988.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valredex.musicaoffline.Audio523988.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID are used in both directions, while EXTRA_STATUS appears only in
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.valredex.musicaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valredex.musicaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.valredex.musicaoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.valredex.musicaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valredex.musicaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valredex.musicaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valredex.musicaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valredex.musicaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.valredex.musicaoffline.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.valredex.musicaoffline.Audio523988.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.valredex.musicaoffline.Audio523988.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valredex.musicaoffline.Audio523988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valredex.musicaoffline.Audio523988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.valredex.musicaoffline.Audio523988.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These fields are shared between the main thread, which runs onStartCommand and onDestroy,
	 * and the worker thread that runs onHandleIntent, hence volatile; cancelled is set only by a
	 * cancel intent and nothing here clears it.
	 */
	private volatile  boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio523988_PlaylistManager()
	{
		super("Audio523988_PlaylistManager");
	}

	/**
	 * Reads the value written by setStatus from the same preferences file and returns UNKNOWN when
	 * no STATUS key exists yet; valueOf throws if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.valredex.musicaoffline.Audio523988.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and, in isSaving, as saving too, so during an expansion
	 * both checks return true.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the one-day
	 * default used when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio523988_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Results go through this local manager, so only receivers in the same app process get
		// them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		Intent localIntent = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			// Load reads the named file and, when it is fresh enough, makes it current and
			// broadcasts PLAYLIST_LOADED with the filename and playlist id.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day, used only when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails at once with ERROR_LOADING; when the name was null,
				// the error broadcast carries no filename extra.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the read, so a cancel that arrives mid-read
					// gives CANCELLED_LOADING even when a playlist came back, and that playlist is
					// not made current here.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						// The status extra says why nothing was loaded, for example STALE when the
						// file is older than the max age or NOT_FOUND when the file does not
						// exist.
						localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand builds a new playlist from the current one plus four string-array
				// resources, makes it current, and can then save it under EXTRA_FILENAME.
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);
				Playlist nowCurrentPlaylist = currentPlaylist;

				// Without a current playlist the request fails with ERROR_EXPANDING, and the error
				// broadcast has neither a filename nor a playlist id.
				if (nowCurrentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = nowCurrentPlaylist.id;

				// A missing resource id falls back to 0, which is not a valid resource id, so
				// getStringArray would throw for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving; a null filename still passes here and is
				// then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfter = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Only a cancel that arrived before this point is seen here; a later one reaches
				// the running expansion through expander.cancel() in onStartCommand.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander is stored in the field before expand runs, so
						// onStartCommand and onDestroy can cancel it while it is working.
						expander = new Playlist.PlaylistExpander(nowCurrentPlaylist.id, nowCurrentPlaylist.items);
						if (expander != null)
						{
							final String files[] = resources.getStringArray(filesResId);
							final String titles[] = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String trackTypes[] = resources.getStringArray(trackTypesResId);
							// Title and description are copied from the current playlist; its id
							// goes to the constructor, so the expanded playlist is built from the
							// same id.
							expander.title = nowCurrentPlaylist.title;
							expander.description = nowCurrentPlaylist.description;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expansion is reported even if build returned a playlist, and that
				// playlist is then neither passed to AudioService nor made current.
				if ((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist then
						// switches to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist  != null)
						{
							localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfter)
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
			else if (ACTION_SAVE.equals(action))
			{
				// Save writes whatever currentPlaylist holds at this moment; savePlaylist reports
				// a missing playlist or filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist nowCurrentPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(nowCurrentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the header first to get savedTimeMillis and reads the full playlist only when its age
	 * is within maxAgeMilliseconds. It returns null for stale, missing or failed reads and leaves
	 * the reason in status; with a one-day limit, a file saved 25 hours earlier is marked STALE
	 * without its items being read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageOfLastModification = now - loader.savedTimeMillis;
					// A max age of zero or less turns the age check off; a negative age, from a
					// saved time later than now, counts as stale.
					if ((maxAgeMilliseconds <= 0) || ((ageOfLastModification >= 0) && (ageOfLastModification <= maxAgeMilliseconds)))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a new PlaylistStore built from the playlist and replaces loader, so a cancel
	 * in onStartCommand can mark this write CANCELLED. Success gives SAVED and a PLAYLIST_SAVED
	 * broadcast with the filename; an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return ;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistStore(playlist);
		if (loader != null)
		{
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(localIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the playlist that the next expand or save request works on.
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Updates the field and the STATUS preference; commit writes synchronously, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences.Editor editor;
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.valredex.musicaoffline.Audio523988.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && ((editor = sharedPreferences.edit()) != null))
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, so setStatus must be called first; the
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onDestroy()
	{
		// A read or write in progress is marked CANCELLED unless status is SAVING, which leaves an
		// ongoing save to finish; a pending or running expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()) || (loader.isWriting())))
		{
			loader.fileState = Playlist.PlaylistStore.FileState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isExpanding())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent would only see it after
		// the running request ends; the intent still goes to super and is queued, where its branch
		// does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
			{
				// stop loading
				loader.fileState = Playlist.PlaylistStore.FileState.CANCELLED;
			}
			if (expander != null)
			{
				// stop expanding
				expander.cancel();
			}
			// cause service to stop
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
