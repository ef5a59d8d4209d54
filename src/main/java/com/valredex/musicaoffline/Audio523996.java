/*
 * Runs a screen that lists a playlist of audio tracks and drives playback of it through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. A second
 * bound AudioCacheService tracks downloaded copies of tracks, and a background CacheSyncTask
 * reconciles that cache with the files on disk and with what the player is doing. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by
 * Audio523996_PlaylistManager, which is driven by intents and answers with local broadcasts.
 * onStart binds both services and registers the broadcast receivers, and onStop unbinds and
 * unregisters them. The context menu adds track info dialogs, sharing, cache actions, and setting
 * a track as ringtone, notification or alarm sound once the needed permissions are granted.
 */
package com.valredex.musicaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen is at once the click listener for the player buttons and the item-click and
 * context-menu listener for the PlaylistAdapter rows. Those rows identify a track by its adapter
 * index, and every handler here treats that number as an index into the activity's playlist.
 */
public class Audio523996
extends AndromoActivity
implements View.OnClickListener,
           PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ContextMenuListener {

    /**
     * This flag is static, so it is shared by every instance of the screen in the process.
     */
    private static boolean playerEnabled = true;
    /**
     * The reachability helper is static, so every instance of the screen uses the same object when
     * isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * These three values serve three purposes. They name the sound to set, they are passed as the
     * request code to ActivityCompat.requestPermissions, and they are the codes that
     * onRequestPermissionsResult switches on.
     */
    private static final int AUDIO_SET_RINGTONE = 1;
    private static final int AUDIO_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_SET_ALARM_SOUND = 3;

    /**
     * This is the request code for the system write-settings screen. onActivityResult acts only on
     * this code, and then it retries the pending sound request.
     */
    private static final int AUDIO_REQUEST_WRITE_SETTINGS = 50;

    /**
     * These are the ids for the managed dialogs that go through showDialog, onCreateDialog and
     * onPrepareDialog. SHOW_TRACK_INFO displays the info, and GET_TRACK_INFO is the progress
     * dialog that starts the load.
     */
    static final int SHOW_TRACK_INFO = 2;
    static final int GET_TRACK_INFO = 3;

    /**
     * These are menu group ids. In a context-menu item, the group chooses the action and the item
     * id carries the track index. onCreateContextMenu adds only groups 1, 2, 3, 4 and 6, while
     * onContextItemSelected also handles the cache, play, pause, stop and reset groups.
     */
    private static final int MENU_RINGTONE_CATEGORY = 1;
    private static final int MENU_NOTIFICATION_CATEGORY = 2;
    private static final int MENU_ALARM_CATEGORY = 3;
    private static final int MENU_SHARE_CATEGORY = 4;
    private static final int MENU_TRACK_INFO_CATEGORY = 6;
    private static final int MENU_CACHE_START_CATEGORY = 11;
    private static final int MENU_CACHE_ADD_CATEGORY = 12;
    private static final int MENU_CACHE_CANCEL_CATEGORY = 13;
    private static final int MENU_PLAY_CATEGORY = 14;
    private static final int MENU_RESUME_CATEGORY = 15;
    private static final int MENU_PAUSE_CATEGORY = 16;
    private static final int MENU_STOP_CATEGORY = 17;
    private static final int MENU_RESET_POSITION_CATEGORY = 18;
    private static final int MENU_CACHE_DELETE_CATEGORY = 19;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * This reference is replaced whenever a loaded or expanded playlist arrives. It is also
     * replaced by the service's own instance when onServiceConnected finds that both describe the
     * same playlist.
     */
    private Playlist playlist; //main playlist instance for this activity

    /**
     * This field is set when the player service connects and cleared only in onDestroy. Most code
     * checks it for null, because a disconnect only resets serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCallback pendingCallback;
    /**
     * A new task is created each time the cache service connects. onStop cancels it, so it does
     * not keep running after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * This flag is set true when the base class retains a non-configuration instance, and it is
     * reset to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * This holds the visibility that the next blink tick will apply to the current-time text. It
     * flips on every tick.
     */
    private boolean textBlinkVisible = false;

    private ServiceConnection playerConnection =
            new ServiceConnection() {
                // Runs once the bind from onStart or playTrack completes. It refreshes the
                // controls, then reconciles the playlist, then handles any pending auto-play. The
                // auto-play has to wait for this point, because playTrack needs audioService.
                @Override
                public final void
                onServiceConnected(ComponentName className, IBinder service) {
                    // The service comes out of its binder's reference, and the steps below check
                    // audioService for null before using it.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    // A service that was already paused on this playlist, from an earlier visit,
                    // gets its blinking time display back here. That is because no STATE_CHANGED
                    // broadcast is coming for the old state.
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        //ensure blinking if older state resumes
                        if (blinker != null) blinker.start();
                    }
                    // ensure that the service and this activity agree on the playlist
                    if (playlist != null && audioService != null) {
                        // If the service already holds a non-empty playlist that is the same
                        // playlist, the activity adopts the service's instance, so the current
                        // index and player state are shared. If the service holds none, or an
                        // empty one, it is handed the activity's playlist. A different non-empty
                        // playlist in the service is left alone.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) adapter.setPlaylist(servicePlaylist);
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra.
                        // It is consumed once here and reset to -1, so that a later reconnection
                        // does not play the track again.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    // The indicators are drawn from the saved preferences rather than from either
                    // playlist. This keeps them in step with what getSavedShuffleMode and
                    // getSavedRepeatMode report elsewhere.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                }

                @Override
                public final void
                onServiceDisconnected(ComponentName className) {
                    // Only the flag is cleared. audioService keeps its last value, so code that
                    // checks only audioService for null can still reach the old service object.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                // On connect, the cache service is pointed at its working file and loads this
                // screen's cache file if one exists; then the playlist is synced with the cache.
                @Override
                public final void
                onServiceConnected(ComponentName className, IBinder service) {
                    // The cache service is taken from its binder in the same way as the player.
                    // The sync task started below reads it through the activity field.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadIfNotNotFound("Audio523996_cache.dat");
                    // The activity is assigned before execute, because doInBackground reads the
                    // playlist and both services through this field.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio523996.this;
                    cacheSyncTask.execute();
                }

                // Clearing the flag lets the next onStart bind the cache service again. It also
                // drops any pending callback tied to this connection.
                @Override
                public final void
                onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    pendingCallback = null;
                }
            };

    private Runnable progressUpdater =
            new Runnable() {

                // Copies the player position into the seek bar and the time text, then reposts
                // itself one second later. It reposts only while the service reports that it is
                // playing, so the updates stop by themselves on pause or stop. A position of -1
                // means none, and it is shown as "0:00".
                @Override
                public final void
                run() {
                    if (audioService != null && seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            };

    /**
     * Each tick applies textBlinkVisible and then inverts it. The current-time text therefore
     * alternates between shown and hidden while paused, until stopBlink forces it back to visible.
     */
    private BlinkTimer blinker =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                                textBlinkVisible = !textBlinkVisible;
                            }
                        }
                    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The handler is created with the activity, on the main thread. Background task callbacks post
     * their dialog and UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * This flag is set as soon as bindService is called, and cleared again only in onStop. It
     * keeps onStart from binding a second time while a bind is still waiting for
     * onServiceConnected.
     */
    private boolean serviceBindRequested = false;

    /**
     * These two fields carry a sound request across permission dialogs and the settings screen. A
     * value of -1 means nothing is pending, and each path that finishes or declines the request
     * resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags start true. They decide both which context-menu items are added and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private int toolbarColor;
    /**
     * These defaults last only until applyThemeColors resolves the theme or a toolbar swatch
     * colour. dimColor then becomes either the accent itself or a theme blend of it.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * This flag is true when the resource track lists need the PlaylistManager path of load,
     * expand and save. It is kept across recreation and governs saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean showShareAction = true;
    /**
     * This flag keeps the refresh item in the options menu. Without it, onCreateOptionsMenu
     * removes the item.
     */
    private boolean needRefreshAction;
    /**
     * This flag records a request for the refresh spinner that arrived before the menu item
     * existed. onCreateOptionsMenu applies it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When this flag is true, track 0 plays as soon as both the service and the playlist are
     * ready. It is cleared once handled.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * One Toast object is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Sets a track as a system sound only once external storage write permission is held. Without
     * it, the call either explains and asks, or asks straight away. The answer arrives in
     * onRequestPermissionsResult, which uses the stored pendingTrackIndex.
     */
    private void checkPermissionAndSetSound(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, a confirm dialog comes first. The
            // permission request is sent only from its positive button, and any other choice drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The pending type doubles as the request code, so
                                                  // onRequestPermissionsResult can tell ringtone,
                                                  // notification and alarm apart.
                                                  ActivityCompat.requestPermissions(Audio523996.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingPermissionType);
                                                  break;
                                              // The negative button shares this listener, so
                                              // declining lands here and clears the pending
                                              // request, just as cancelling the dialog does.
                                              default:
                                                  pendingPermissionType = -1;
                                                  pendingTrackIndex = -1;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;
            }
            // This returns without clearing the pending fields, because the result callback still
            // needs pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // With the permission already held, each request type maps to its RingtoneManager type.
        // Any other value does nothing, but the pending fields are still cleared below.
        switch (type) {
            case AUDIO_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_SET_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_SET_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, provided it is no older
     * than maxAgeMillis. The answer comes as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
     * onCreate passes 0 when track info was showing or requested before recreation, and one day
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio523996_PlaylistManager.class);
        loadIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME",
                            "Audio523996_playlist.json");
        loadIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMillis);
        this.startService(loadIntent);
    }

    // ---------- track info support ----------

    AudioItem pendingTrackInfoItem;
    /**
     * These fields hold the text of the track info dialog. They are restored in onCreate and saved
     * in onSaveInstanceState, so an open dialog survives recreation with the same content and
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo; //user has requested Track Info from the context menu
    /**
     * This holds whichever loader is running: a TrackResolver for streams, or an asset or file
     * probe. Keeping it lets a cancelled progress dialog, or onDestroy, stop the load.
     */
    MetadataLoadTask trackInfoTask;
    private View trackInfoView;
    volatile String lastBadHtml; //URI of last html downloaded that had no track info

    /**
     * Returns false for a null uri and for the uri last recorded as giving no info. The
     * GET_TRACK_INFO path then skips a fresh download for that stream and shows empty stream info
     * straight away.
     */
    private boolean
    isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * May be called from the resolver's callback thread, so the dialog work is posted to the
     * main-thread handler. The loading state is cleared at once, before the post runs.
     */
    void
    showTrackInfo(final AudioItem item, final LoadedTrack loaded)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void
                run() {
                    // Removing the progress dialog discards the managed instance. A later
                    // showDialog(GET_TRACK_INFO) therefore builds a fresh one and starts a new
                    // load.
                    removeDialog(GET_TRACK_INFO);
                    String shoutcast;
                    // The empty LoadedTrack is treated like null: it gives just the title and no
                    // stream block. Otherwise any description follows the title after two line
                    // separators, and the stream block lists the online status, listeners, peak,
                    // maximum and bitrate, one per line.
                    if (loaded != null && loaded != LoadedTrack.empty()) {
                        String delim = System.getProperty("line.separator");
                        if (loaded.getDescription().length() > 0) {
                            trackInfoTitle = item.title + delim + delim + loaded.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(loaded.online != 0 ?
                                              R.string.metadata_status_online :
                                              R.string.metadata_status_offline) +
                                    delim +
                                    getString(R.string.metadata_current_listeners,
                                              loaded.currentListeners,
                                              loaded.uniqueListeners) +
                                    delim +
                                    getString(R.string.metadata_peak_listeners,
                                              loaded.peakListeners) +
                                    delim +
                                    getString(R.string.metadata_max_listeners,
                                              loaded.maxListeners) +
                                    delim +
                                    getString(R.string.metadata_bitrate,
                                              loaded.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year. Setting them empty makes
                    // onPrepareDialog hide those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                }
            });
    }

    /**
     * Ends the "getting track info" state: nothing is loading any more.
     */
    void dismissGettingInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The track info fields are set: their text is shown from its top.
     */
    void formatTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Stops a running loader and forgets it. The progress dialog itself is left for its own cancel
     * handling to remove.
     */
    void cancelTrackInfoDialog() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    void updateRefreshMenu() {
        invalidateOptionsMenu();
    }

    void refreshAdapter() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Posts refreshControls to the main-thread handler, so the method can be called from any
     * thread.
     */
    void resetPlayerParamsOnHandler() {
        handler.post(this::refreshControls);
    }

    /**
     * In landscape the screen gives all its room to its content.
     */
    void enterImmersiveModeIfNecessary() {
        // displayRotation is read in onCreate and stays -1 when no display was found. In that case
        // neither landscape value matches and the flags are not changed.
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
                                                             View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    // ---------- -------------------- ----------

    /**
     * Sets the play mode of the playlists and remembers it.
     *
     * @param mode The playlist mode - PlayMode.SEQUENTIAL or PlayMode.SHUFFLE.
     * @param msg The message to display as a toast, or null to not display one.
     */
    private void
    setPlaylistMode(Playlist.PlayMode mode, final String msg) {
        // The activity's playlist is reshuffled on every switch to SHUFFLE. Switching to
        // SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode. It is reshuffled only when isEquivalentTo
        // does not report it equivalent to the activity's just-shuffled playlist, or when the
        // activity has no playlist.
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isEquivalentTo(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under PLAYLIST_MODE, where getSavedShuffleMode
                // reads it back. commit writes synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    private void
    setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found. refreshControls and the
        // receivers compare it with the no_track string to decide whether to replace the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void
    setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void
    setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index from the activity's playlist. The playlist index is set first. The
     * adapter then supplies the item, and playback goes ahead only when both that item and the
     * service exist. If the service is not bound yet, a bind is started as well, and
     * onServiceConnected refreshes the controls when it completes.
     */
    private void
    playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The intent uses the service's own play action and class. The track index goes as an
            // extra, and the service plays from the playlist handed to it just above.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
            playIntent.putExtra("com.valredex.musicaoffline.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes refreshControls take the title from the service
            // again instead of keeping the previous track's text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Expands the playlist from resources in the background. A freshly built playlist, with the
     * saved modes and this screen's class as owner, is handed to the manager through its static
     * setter. The EXPAND intent names the four resource arrays and asks for a save afterwards. The
     * answer is PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner runs until then.
     */
    private void
    expandPlaylist(){
        Intent expandIntent = new Intent("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.EXPAND",
                                         null,
                                         this.getApplicationContext(),
                                         Audio523996_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio523996/playlist_964238_503402_523996";
        expander.origin = Playlist.Origin.AUTOMATIC;
        expander.playMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerName = this.getClass().getName();
        Audio523996_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio523996_track_files);
        expandIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio523996_track_titles);
        expandIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio523996_track_descriptions);
        expandIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio523996_track_types);
        expandIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME",
                              "Audio523996_playlist.json");
        expandIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);
        startService(expandIntent);
        updateRefreshProgress();
    }

    /**
     * Shows the activity's playlist in the list, creating the adapter on first use. It then
     * scrolls to the row saved by savePlaybackState and resolves any pending auto-play. The track
     * is started only while the service is preparing, or paused on a different playlist. When the
     * playlist or the service is still missing, auto-play waits for onServiceConnected.
     */
    private void
    refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,  //context
                                                        this,  //clickListener
                                                        this,  //contextMenuListener
                                                        playlist,
                                                        R.layout.audio_list_row_audio523996));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        //Restore last viewed list position...
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it is
                // never replayed later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * The shuffle and repeat modes are kept in this named preferences file, separate from the
     * activity's own file that holds list position and player state.
     */
    private SharedPreferences
    getPrefs() {
        return getSharedPreferences("com.valredex.musicaoffline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode
    getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for an unrecognised stored name rather than
            // returning null. The fallback below therefore runs only when no preferences object is
            // available.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.PlayMode
    getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlayMode mode = null;
        if (prefs != null) {
            // The default is SEQUENTIAL. As with the repeat mode, the playlist and service
            // fallbacks run only when prefs is null.
            mode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getPlayMode();
            } else mode = Playlist.PlayMode.SEQUENTIAL;
        }
        return mode;
    }

    void
    savePlaybackState() {
        if (layoutManager == null) return;
        // The first fully visible row is what refreshPlaylistView later scrolls back to. When no
        // row is fully visible (-1), the top is stored instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The player state is stored by enum name, alongside the current index, in the
                    // same commit as the list position.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean serviceBound = false;

    private void
    updatePlayPauseButtons(boolean show) {
        // The pause button appears only when asked for and when the service holds this screen's
        // playlist. Exactly one of play and pause is visible at a time.
        boolean showPause = show && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so this is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // disables the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the user to grant write-settings access and opens the system screen for this package.
     * The request is remembered in the pending fields, and onActivityResult resumes it with the
     * storage permission check once the grant is present.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.valredex.musicaoffline"));
                                          startActivityForResult(intent, AUDIO_REQUEST_WRITE_SETTINGS);
                                          break;
                                      default:
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    private static String
    getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the label used in the storage and live-stream error toasts. The three RingtoneManager
     * types each map to a string, and any other type throws IllegalArgumentException.
     */
    private String
    getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private boolean
    isCachedFilePresent(String path) {
        // Checks the disk location that the cache service gives for the path. The result is false
        // when the cache service is unbound or the path is null or empty. CacheSyncTask calls this
        // from its background thread.
        return audioCacheService != null && path != null && path.length() > 0 &&
               new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the service's playlist in line with the freshly loaded one, keeping the current track.
    private void
    syncServicePlaylist(Playlist loaded) {
        // Nothing happens without both a service and a loaded playlist. When the service has no
        // playlist, the loaded one is simply handed over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareShuffle();
                // When the service's playlist does not match the activity's, it must at least be
                // the same playlist as the loaded one. Otherwise the service is left playing its
                // own playlist and is not given the loaded copy.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service playlist's index is trusted only while its item is the track the
                    // service is actually on. Otherwise the current item is looked up in the
                    // loaded playlist, first by item and then by uri. For example, if the index
                    // says 5 but the service is on a track found at 3 in the loaded list, 3 is
                    // used.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = loaded.indexOf(item);
                            if (currentTrack == -1) currentTrack = loaded.indexOf(item.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentTrack)) {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }
                // The loaded playlist takes the service's current state, so its rows show playing
                // or paused correctly once it replaces the service's copy.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets title for analytics.
     */
    @Override
    protected String
    getActivityTitleForAnalytics() {
        return getString(R.string.Audio523996_activity_title);
    }

    @Override
    protected String
    getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean
    getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Retrieves names of parent activity classes.
     * @return an array containing names of parent activities.
     */
    @Override
    public String[]
    getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean
    isParentReachable() {
        // The result comes from the shared static helper, asked about the "material" parent.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean
    isToolbarEnabled() {
        return true;
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here. A retry needs both pending values set,
        // and returning without the grant drops the request. Other request codes go straight to
        // the base class.
        if (requestCode == AUDIO_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager has to exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523996_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // ViewStub reassigns the id only for a value other than NO_ID, so the inflated
            // controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // Inflate the layout (gets the root View).
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // This lookup has no null check. The layout must contain the recycler, because later code
        // calls recyclerView.getAdapter() directly.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) appId = StationNames.getAppId(this);

        boolean trackInfoRequested;
        // The restored fields mirror what onSaveInstanceState wrote. A saved pending info item
        // also counts as a track info request, so the playlist is then loaded with no age limit.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // A load already running, for example one started before recreation, is not started again.
        // Its broadcast will deliver the playlist. On a first launch the expandable flag is worked
        // out anyway, and a running expansion gets its spinner back.
        if (!Audio523996_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasTracks(this,
                                                    R.array.Audio523996_track_types,
                                                    R.array.Audio523996_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day; 0 is passed when track info was showing or requested before recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                //build the playlist here
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = "Audio523996/playlist_964238_503402_523996";
                expander = expander.withResources(this,
                                                  R.array.Audio523996_track_files,
                                                  R.array.Audio523996_track_titles,
                                                  R.array.Audio523996_track_descriptions,
                                                  R.array.Audio523996_track_types);
                expander.origin = Playlist.Origin.AUTOMATIC;
                expander.playMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasTracks(this,
                                                        R.array.Audio523996_track_types,
                                                        R.array.Audio523996_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio523996_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));
        WindowManager windowMgr = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    private void
    applyThemeColors(int accent) {
        // -1 means take the accent from the toolbar theme attribute. When that attribute does not
        // resolve, the current accent is kept. Since opaque white is also the int -1, a white
        // titleColor takes this theme path rather than being applied directly.
        if (accent == -1) {
            int themeStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) {
                //custom theme is in effect
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeStyleId));
            }
        } else {
            this.accentColor = accent;
        }
        // The dim colour used for inactive indicators starts as the accent. When the toolbar theme
        // resolves, it becomes a blend of that theme with the accent.
        this.dimColor = this.accentColor;
        int blendStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (blendStyleId != 0) {
            this.dimColor = ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, blendStyleId),
                                                  this.accentColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor,
                                PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor,
                                 PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor,
                                PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor,
                                PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat icons get the dim colour here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is active.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor,
                                   PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor,
                                  PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    // ---------- state dialog ----------

    @Override
    protected Dialog
    onCreateDialog(int id) {
        // Builds the two managed dialogs. The info view is kept in trackInfoView so that
        // onPrepareDialog can fill it each time it is shown. Both OK and cancel clear
        // showingTrackInfo, so the dialog is not shown again after recreation.
        Dialog dialog = null;
        switch (id) {
            case SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio523996.this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio523996.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void
                            onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void
                            onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO:
                ProgressDialog statusDlg = new ProgressDialog(this);
                statusDlg.setMessage(getString(R.string.getting_track_info));
                statusDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog, so the
                // next request builds a fresh one.
                statusDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void
                    onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                dialog = statusDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For SHOW_TRACK_INFO, this fills the info view from the trackInfo fields. For GET_TRACK_INFO,
     * it starts the loader for the pending item each time the progress dialog is shown. The
     * loaders end in showTrackInfo, or in the metadata handler, which removes the progress dialog
     * and shows the info dialog.
     */
    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView text;
        switch (id) {
            case SHOW_TRACK_INFO:
                // The view is filled only while the info dialog is wanted and its view exists.
                // Each section's heading, rule and text are hidden together when the value is null
                // or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle;
                        if (title == null ||
                            title.length() == 0) {
                            // An empty title shows the track_has_no_title string instead of a
                            // blank line.
                            title = getString(R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }
                    View head = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is applied in a post, after the new text has
                            // been laid out. That is when the scroll view can reach the offset.
                            if (scroller != null) scroller.post(new Runnable() {
                                @Override
                                public void
                                run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case GET_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A stream's info comes from the stream source page, through TrackResolver. A
                    // uri already known to give nothing goes straight to showTrackInfo with the
                    // empty LoadedTrack.
                    if (item.kind.isStream()) { //stream
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackResolver resolver = new TrackResolver(new TrackResolver.StreamInfoHandler() {
                                @Override
                                public final void
                                handleLoadedHtml(LoadedTrack track) {
                                    // The uri is remembered as bad when nothing came back.
                                    // isNewHtml then refuses it on the next request.
                                    if (track == null || track == LoadedTrack.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, track);
                                }
                            });
                            trackInfoTask = resolver;
                            resolver.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, LoadedTrack.empty());
                        return;
                    }

                    //File, Asset, Resource
                    pendingTrackInfoItem = item;
                    // The handler is shared by the asset and file probes. It runs off the main
                    // thread, clears the loading state, and posts the dialog switch. When the
                    // probe finds no metadata, the playlist item's own title, artist, album and
                    // year are used.
                    MetadataLoadTask.MetadataLoadHandler metadataHandler =
                            new MetadataLoadTask.MetadataLoadHandler() {
                                @Override
                                public final void
                                handleLoadedMetadata(final AudioItem metadata) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void
                                            run() {
                                                removeDialog(GET_TRACK_INFO);
                                                AudioItem source = (metadata != null) ? metadata : item;
                                                trackInfoTitle = source.title;
                                                trackInfoArtist = source.artist;
                                                trackInfoAlbum = source.album;
                                                trackInfoYear = source.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(SHOW_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                    if (item.isAsset()) {
                        AssetProbeTask task = new AssetProbeTask(metadataHandler);
                        trackInfoTask = task;
                        try {
                            String src = item.uri;
                            String folder = playlist.folder;
                            // Assets are opened inside the playlist folder when it is set. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3", and an
                            // empty folder leaves the uri unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + src : src;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void
                                    run() {
                                        removeDialog(GET_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Items that are neither streams nor assets are probed by their uri as a file.
                    FileProbeTask fileTask = new FileProbeTask(metadataHandler);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to load. The progress dialog is removed in
                // a post, after this show completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void
                        run() {
                            removeDialog(GET_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void
    onStart() {
        super.onStart();
        // The player type is read again on every start, so a changed preference is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.valredex.musicaoffline.audio.action.START",
                                           null,
                                           Audio523996.this,
                                           AudioService.class);
            // The initial bind sends player type 0 together with the START action.
            playIntent.putExtra("com.valredex.musicaoffline.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.valredex.musicaoffline.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all three, so every start and stop pair registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valredex.musicaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valredex.musicaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valredex.musicaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valredex.musicaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valredex.musicaoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valredex.musicaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valredex.musicaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are drawn from whatever is known now, and drawn again when the player
        // connection completes.
        refreshControls();
    }

    private boolean isPlayingCurrentPlaylist() {
        // This is true when the service holds the same playlist as this screen, whether it is
        // playing, paused or stopped. Broadcasts and transport buttons act on the service only in
        // that case.
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Swaps the refresh item for a progress view. If the menu has not been created yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player controls. The seek bar is looked up again on each call, because onStop
     * clears it. When the service does not hold this playlist, everything is reset to "0:00" and
     * no_track. Otherwise the bar and times come from the service once it is prepared, and the
     * one-second updater is started while playing.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());
            // The service title is used only when no title is shown yet or the shown one is
            // no_track. Now-playing text set by broadcasts is therefore not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            String timeText;
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTime(timeText);
            int duration = audioService.getDuration();
            timeText = (duration != -1) ? TimeFormat.format(duration) : "0:00";
            setTotalTime(timeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

        // A new listener replaces the old one on every refresh. Only user drags seek, and only
        // while the service holds this playlist, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the playlist file. The PLAYLIST_SAVED reply is received but not acted on.
     */
    private void
    savePlaylist() {
        Intent saveIntent = new Intent("com.valredex.musicaoffline.Audio523996.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio523996_PlaylistManager.class);
        saveIntent.putExtra("com.valredex.musicaoffline.PlaylistManager.extra.FILENAME",
                            "Audio523996_playlist.json");
        Audio523996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service first. It then asks
                    // for the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.valredex.musicaoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.valredex.musicaoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    this.startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the activity's playlist index moves, and the list is redrawn to
                // show the new position.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, starting from the saved one
                // rather than from either playlist.
                Playlist.PlayMode mode = getSavedShuffleMode();
                if (mode == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // starting from the saved mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, restores the plain shuffle icon with the dim tint.
     * SHUFFLE keeps the current icon and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorTint;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorTint = dimColor;
                    break;
                case SHUFFLE:
                    colorTint = accentColor;
                    break;
            }
            shuffleIndicator.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. The
     * SRC_IN filter applied last gives the dim tint for OFF and the accent for the other two.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorTint;
            switch (mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorTint = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorTint = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    colorTint = accentColor;
                    break;
            }
            repeatIndicator.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE for getSavedRepeatMode. A toast follows only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    void stopBlink() {
        // When the current-time view has not been looked up yet, the timer is left running, and
        // nothing is changed.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, whose which argument tells positive from negative.
     * Cancelling goes to the separate cancel listener, so callers reset their state in both.
     */
    private void showConfirmDialog(String msg,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * This stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void
    onDestroy() {
        // The loader is cancelled and the service reference dropped. Callbacks that arrive later
        // then find no task and no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public class
    SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both broadcasts are accepted; neither needs handling here.
        }
    }

    /**
     * Receives the playlist manager's results and installs each new playlist. Loaded and expanded
     * playlists get the saved modes and the service's current track, then are shown. A missing
     * playlist file triggers expansion, and an expansion error stops the refresh spinner.
     */
    public class
    PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist is replaced. It is true when the service
                // has no playlist, or the same playlist as the old one, and in that case the
                // service is pointed at the new instance below.
                boolean servicePlaying = audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlayMode savedPlayMode = getSavedShuffleMode();

                Playlist loaded =
                        Audio523996_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    //restore saved modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playMode = savedPlayMode;
                    //keep the current track the same between service and the loaded playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded playlist is saved straight back through the manager, with the saved
                    // modes and synced index it now carries.
                    savePlaylist();
                    //restore service sync
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();

                    // ensure blinking if older state resumes
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlayMode savedPlayMode = getSavedShuffleMode();
                Playlist expanded = Audio523996_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    //restore saved modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playMode = savedPlayMode;
                    //keep the current track the same between service and the expanded playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The expand request already asked the manager to save, so no save follows
                    // here. The spinner is stopped whether or not a playlist came back.
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.valredex.musicaoffline.Audio523996.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valredex.musicaoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be a PlaylistStatus name, because valueOf throws for any
                    // other value. Only an expansion error has a visible effect, stopping the
                    // spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class
    AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirrors the player's broadcasts in the controls. Every broadcast is ignored while the
     * service holds a different playlist. Paused starts the blinking time, while preparing,
     * playing and stopped stop it.
     */
    public class
    AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.valredex.musicaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.valredex.musicaoffline.extra.STATE");
                // The state extra must carry an AudioService.State name, because valueOf throws
                // otherwise.
                AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.valredex.musicaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.valredex.musicaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.valredex.musicaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.valredex.musicaoffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Text that arrives while the service is stopped and
                // a title is shown blanks the title instead.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.State.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }
                setTrackTitle(msg);
            } else if ("com.valredex.musicaoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.valredex.musicaoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Undoes what onStart set up. An expandable playlist is saved unless a save is already under
     * way. The sync task is cancelled, both services are unbound with their flags reset, and all
     * three receivers are unregistered and nulled. The cached views are dropped, so the next start
     * looks them up again.
     */
    @Override
    protected void
    onStop() {
        super.onStop();
        if (playlistExpandable && !Audio523996_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no swatch, so the controls keep their background. The title colour always goes
     * through applyThemeColors, with -1 again meaning the theme colour.
     */
    @Override
    protected void
    onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void
    onUserLeaveHint() {
    }

    /**
     * When the screen returns from the stopped state with an expandable playlist, the manager's
     * last status decides the next step. EXPANDED expands again, SAVED reloads with a one-day age
     * limit, and any other status does nothing.
     */
    @Override
    protected void
    onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio523996_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void
    onPause() {
        super.onPause();
        // The list position and player state are written on every pause, ready for
        // refreshPlaylistView on return.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void
    onResume() {
        super.onResume();
    }

    @Override
    public void
    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes match the AUDIO_SET values passed as request codes. The sound is set only when
        // the first result is a grant, and the pending fields are cleared whatever the outcome.
        switch (requestCode) {
            case AUDIO_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void
    onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys match the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareAction starts true, so the share item is always forced into the toolbar with
        // its icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // is started as soon as the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                // The radio items reflect the saved modes each time the menu opens, not the
                // playlist's own fields.
                item = submenu.findItem((getSavedShuffleMode() == Playlist.PlayMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int id = item.getItemId();
        // The shuffle items leave consumed false, so the base class's handling decides the return
        // value. The repeat items count as consumed only when a playlist exists.
        if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               Audio523996.this,
                                               audioService.getClass());
                this.startService(stopIntent);
            }
            consumed = true;
        } else if (id == R.id.share) {
            // Share text comes from the prepared service's title and any shareable uri. Failing
            // that, it comes from the playlist's current item. As a last resort the app's station
            // name is used, so the text is never empty.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
                String stationTitle = audioService.getTrackTitle();
                if (stationTitle != null && stationTitle.length() > 0 &&
                    !stationTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, stationTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildShareText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            consumed = true;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean
    isDetailActivity() {
        return false;
    }

    /**
     * This stays -1 until onCreate looks the app id up. Share fallbacks use it to find the station
     * name.
     */
    int appId = -1;

    /**
     * This holds the title last shown, or last meant to be shown. Several checks compare it with
     * the no_track string.
     */
    private String statusText;

    /**
     * Joins the title with whichever of artist, album and year are present. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable item also gets its uri
     * appended, and a non-empty result is wrapped in listening_to.
     */
    private String
    buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    shareText = title + " (";
                    if (haveArtist) {
                        shareText += artist;
                        if (haveAlbum) {
                            shareText += ", " + album;
                        }
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        shareText += album;
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else if (haveYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }
                if (item.isShareable()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += item.uri;
                }
            } else {
                // Without a title, the uri alone is used, shareable or not.
                if (item.uri != null && item.uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        if (shareText.length() > 0) shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public void
    onItemClick(int adapterIndex) {
        // A negative index means no row, so nothing is played.
        if (adapterIndex < 0) {
            return;
        }
        playTrack(adapterIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void
    onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id carries the track index and the group carries the action, and
                // onContextItemSelected reads both back. Track info is offered only when the item
                // exists.
                menu.add(MENU_TRACK_INFO_CATEGORY,
                         index,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs telephony as well as its flag. setAsSound checks telephony
            // again before acting.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE_CATEGORY,
                         index,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_CATEGORY,
                         index,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_CATEGORY,
                         index,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE_CATEGORY,
                         index,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean
    onContextItemSelected(MenuItem item) {
        // The track index comes back as the item id, and -1 is left to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == MENU_TRACK_INFO_CATEGORY) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Only the pending item is set here. onPrepareDialog starts the matching
                    // loader when the progress dialog appears.
                    pendingTrackInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_RINGTONE_CATEGORY:
                if (ringtoneMenuEnabled) {
                    // Check whether has the write settings permission or not.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(AUDIO_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_RINGTONE, index);
                    }
                }
                return true;
            case MENU_NOTIFICATION_CATEGORY:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(AUDIO_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            case MENU_ALARM_CATEGORY:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(AUDIO_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_ALARM_SOUND, index);
                    }
                }
                return true;
            case MENU_SHARE_CATEGORY:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case MENU_CACHE_START_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        // This builds the PendingIntent that the cache service fires once the
                        // download finishes. It plays the track at this index, names this playlist
                        // and the manager prefix, adds the title when there is one, and carries a
                        // second PendingIntent that reloads the playlist file. Both PendingIntents
                        // get fresh request codes from IdGenerator.
                        int requestId = IdGenerator.nextId();
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.valredex.musicaoffline.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.valredex.musicaoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.valredex.musicaoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.valredex.musicaoffline.extra.PLAYLIST_ID", playlist.ownerName);
                        playIntent.putExtra("com.valredex.musicaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio523996_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.valredex.musicaoffline.extra.TITLE", itemTitle);
                        Intent loadIntent = Audio523996_PlaylistManager.createLoadIntent(this, "Audio523996_playlist.json");
                        playIntent.putExtra("com.valredex.musicaoffline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service downloads directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY set carries the same PendingIntent. Either
                                // way the break leads to the shared return at the end.
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.valredex.musicaoffline.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            Audio523996.this.getApplicationContext(),
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.valredex.musicaoffline.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.valredex.musicaoffline.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.valredex.musicaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case MENU_CACHE_ADD_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Adding to the cache downloads without playing. Stream items and items that
                    // are not downloadable are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.valredex.musicaoffline.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        Audio523996.this.getApplicationContext(),
                                                        AudioCacheService.class);
                        cacheIntent.putExtra("com.valredex.musicaoffline.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.valredex.musicaoffline.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            case MENU_CACHE_CANCEL_CATEGORY:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case MENU_PLAY_CATEGORY:
            case MENU_RESUME_CATEGORY:
                // Play and resume both restart the track through playTrack.
                playTrack(index);
                break;
            case MENU_PAUSE_CATEGORY:
                // Pause and stop act only when the service holds this playlist and the index is
                // playable. They also reset startIndex and auto-play first.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    Audio523996.this,
                                                    audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                return true;
            case MENU_STOP_CATEGORY:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   Audio523996.this,
                                                   audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                return true;
            case MENU_RESET_POSITION_CATEGORY:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // On the service's current playlist, this also seeks the player to 0. The
                    // cache's saved progress is reset either way when the cache service is bound,
                    // and the list is redrawn to show it.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case MENU_CACHE_DELETE_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // A bound cache service deletes directly. Otherwise a DELETE intent asks
                        // the service to remove the file.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.valredex.musicaoffline.AudioCache.action.DELETE",
                                                        null,
                                                        Audio523996.this.getApplicationContext(),
                                                        AudioCacheService.class);
                        cacheIntent.putExtra("com.valredex.musicaoffline.extra.FROM_URI", audioItem.uri);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Hands a track to SetRingtoneService to become the given sound type, after a chain of checks,
     * each of which ends with a toast when it fails. The checks are, in order: external storage is
     * mounted, a playlist exists, the index is valid, the track is not a live stream, and for
     * ringtones the device has telephony. The service reports back through RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsSound(final int selectedIndex, final int type)
    {
        String mountStatus = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(mountStatus)){
            Toast.makeText(this,
                           this.getString(R.string.unable_to_set_no_external_storage,
                                          this.getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem trackItem = null;
        if (playlist.isValidIndex(selectedIndex)) {
            trackItem = playlist.getItem(selectedIndex);
        }
        if (trackItem == null) {
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (trackItem.kind.isStream()) {
            Toast.makeText(this,
                           this.getString(R.string.unable_to_set_live_stream,
                                          this.getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.valredex.musicaoffline.SetRingtoneService.AUDIO_ITEM",
                        trackItem);
        // The playlist folder goes along, so the service can locate tracks stored inside it.
        intent.putExtra("com.valredex.musicaoffline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
        intent.putExtra("com.valredex.musicaoffline.SetRingtoneService.RINGTONE_TYPE",
                        type);
        this.startService(intent);
    }

    /**
     * This starts as STREAM and is replaced from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void
    setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache state of each playlist track with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * This is set by cacheConnection before execute. The task reads the playlist and both
         * services through it on its background thread.
         */
        Audio523996 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();
                // With a player, each cached track is reconciled against disk and against the
                // player. The current track is the service's item only when the service holds this
                // playlist, and otherwise the empty AudioItem. The loop checks isCancelled on
                // every pass, so onStop can stop it early.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A track marked downloaded whose file is gone, or whose storage
                                // is unavailable, is unmarked. A DOWNLOADED status without the
                                // flag gets the flag when the file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued track is downloaded only while downloads are allowed. A
                                // PLAYING or STREAMING status on a track that is not current is
                                // downgraded to STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.kind.isStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                           (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other player state the
                            // status is left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.Status.STREAMING;
                                    } else {
                                        playState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flag and the DOWNLOADED status are
                    // checked against disk. Consistent entries are skipped without counting as a
                    // change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is a boxed Boolean. onPostExecute casts it back to decide whether to
            // redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw happens on the main thread, and only when the task was not cancelled,
            // something changed and the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
