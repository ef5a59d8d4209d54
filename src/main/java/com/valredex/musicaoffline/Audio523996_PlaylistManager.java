/*
 * Background service that loads, expands and saves playlists on the IntentService worker thread.
 * onHandleIntent dispatches on the action string. LOAD reads a file through
 * Playlist.PlaylistStore, EXPAND builds a new playlist from the static currentPlaylist plus
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes currentPlaylist. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other code
 * can poll it through isLoading, isSaving and isExpanding. Results go out as local broadcasts, and
 * a CANCEL intent is caught early in onStartCommand so it can flag work already running.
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

public class Audio523996_PlaylistManager extends IntentService {

	
	/**
	 * Last status set by setStatus. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Expander of the expand in progress, kept so onStartCommand and onDestroy on the main thread
	 * can cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	
	/**
	 * Store of the load or save in progress, replaced on every one, so onStartCommand and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy. LOAD and
	 * EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND. Nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;

	
	public Audio523996_PlaylistManager() {
		super("Audio523996_PlaylistManager");
	}

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file loads however
	 * old it is. When the extra is absent, onHandleIntent uses a one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.LOAD", null, context, Audio523996_PlaylistManager.class);
		intent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	
	/**
	 * Returns null on cancel, header failure, staleness, a missing file or an I/O error; all but
	 * the first two also set a status. Age is now minus the saved time from the header. With
	 * maxAgeMillis 86400000 and a file saved 2 days ago, age is 172800000, so the result is STALE.
	 * A negative age, from a saved time in the future, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename,  long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.readHeader(this, filename);

				// Returns before any status change, so the status stays LOADING for the caller.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return playlist;
				}
					
				long age = now - playlistStore.savedTimeMillis;
				
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		return playlist;
	}
	
	
	
	/**
	 * Reads the status that setStatus committed, so it works from any context in the process, not
	 * just the service. Gives UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valredex.musicaoffline.Audio523996.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	
	
	public static String getActionPrefix() {
		return "com.valredex.musicaoffline.Audio523996.PlaylistManager.";
	}
	
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, since an expand may save
	 * afterwards.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		if (	(status == PlaylistStatus.LOADING)
				|| 	(status == PlaylistStatus.EXPANDING)) {
			loading = true;
		}
		return loading;
	}
	
	
	
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			saving = true;
		}
		return saving;
	}
	
	
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes to SAVING. It then becomes SAVED with a PLAYLIST_SAVED broadcast carrying the
	 * filename, or ERROR_SAVING with an error broadcast if the write throws.
	 */
	private void savePlaylist(final Playlist playlist,final  String filename) {
		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
	}
	
	
	
	/**
	 * commit writes synchronously on the worker thread, so a readStatus call from elsewhere sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// write values to the filesystem
		SharedPreferences prefs = getSharedPreferences("com.valredex.musicaoffline.Audio523996.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	
	/**
	 * The status name goes in the intent, so setStatus must run before this for receivers to tell
	 * which failure happened. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needed by every broadcast in this class; onHandleIntent runs only after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	
	@Override
	public void onDestroy() {
		
		// A store busy reading or writing is marked cancelled unless a save is in progress, so a
		// running write is left to finish. A pending or running expansion is cancelled in every
		// case.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isReading() || playlistStore.isWriting()) {
				playlistStore.fileState = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if ((playlistExpander.isPending()) || (playlistExpander.isExpanding())) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}	
	
	
	
	/**
	 * Runs on the single worker thread, one intent at a time in arrival order. So LOAD, EXPAND and
	 * SAVE never overlap, and each sees currentPlaylist as the previous one left it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist sourcePlaylist;
		Playlist playlist;
		Resources resources;
		String filename;
		String playlistId;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean savePlaylist;
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME");
			// One day by default.
			long maxAge = intent.getLongExtra("com.valredex.musicaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename is an error before the file system is touched.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over any result: even a loaded playlist is dropped, and
				// currentPlaylist stays unchanged.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else { 
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes before the broadcast is sent, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status extra tells why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the header read failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works only on a playlist already loaded or expanded. With none, it ends in
			// ERROR_EXPANDING with no id.
			sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
				filesResId = intent.getIntExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.valredex.musicaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.valredex.musicaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.valredex.musicaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME");
				// Saving is off for an empty filename. A null filename keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist = (("".equals(filename)) ? false : intent.getBooleanExtra("com.valredex.musicaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				}
				else if (sourcePlaylist != null) {

					resources = getResources();
					
					if (resources != null) {
						
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.items);
						
						if (playlistExpander != null) {
							
							// Each array comes from a resource ID taken from the intent, and the
							// four arrays are passed together to expand.
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							// Title, image, description and creator are copied from the source
							// playlist before build.
							playlistExpander.title = sourcePlaylist.title;
							playlistExpander.imageUri = sourcePlaylist.imageUri;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.creator = sourcePlaylist.creator;

							
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
				
				// A cancel during expand is checked first, so a partial result is neither
				// published nor saved.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. currentPlaylist switches to it
					// only after this call.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the expanded playlist has been handed to AudioService and
					// broadcast.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME");
			// Writes whatever LOAD or EXPAND left in currentPlaylist. If there is none,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.CANCEL".equals(action)) {
			
		}
	}

	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the store and
	 * expander of a job already running. The intent is still passed to super and later reaches
	 * onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// what this is supposed to do is cancel "in-flight" jobs
				if (playlistStore != null) {
					playlistStore.fileState = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
}
