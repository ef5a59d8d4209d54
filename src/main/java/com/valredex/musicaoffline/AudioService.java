/*
 * Drives one MediaPlayer at a time through a playlist: onStartCommand turns each action into play,
 * pause, resume or stop, play releases the old player, builds a new one and prepares it
 * asynchronously, and the player's callbacks then start it or pick the next track. Each state
 * change goes through setState, which copies the state into the playlist and broadcasts it. A
 * playlist comes in through setPlaylist or through offer, which reaches only the instance recorded
 * in running between onCreate and onDestroy.
 */
package com.valredex.musicaoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist through the host's MediaPlayer. It is started with the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS actions, bound with START, and tells its clients what it does with local
 * broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR).
 * When a track ends it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.valredex.musicaoffline.audio.action.";
    private static final String BROADCAST = "com.valredex.musicaoffline.broadcast.";
    private static final String EXTRA = "com.valredex.musicaoffline.extra.";

    /**
     * Set in onCreate and cleared in onDestroy, so the static playlist notifications reach only a
     * live service; volatile lets a thread other than the main one see the latest value.
     */
    private static volatile AudioService running;

    /**
     * The track that a playlist handed to the service with autoplay on starts at.
     */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only from onPrepared to the next releasePlayer; the position, duration and seek methods
     * touch the player only while it holds.
     */
    private boolean prepared;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;

    /**
     * A playlist manager has loaded a playlist: a service that has none takes it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        offer(loaded);
    }

    /**
     * A playlist manager has expanded a playlist: a service that has none takes it.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        offer(expanded);
    }

    private static void offer(final Playlist offered) {
        final AudioService service = running;
        if (service != null && offered != null) {
            // Posted to the main thread so that setPlaylist, and any play it starts, runs on the
            // same thread as the commands and player callbacks; the null check runs there too, so
            // a playlist set in the meantime is not replaced.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist == null) service.setPlaylist(offered);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // A PLAY while paused resumes unless it names another track: no index (-1), no
            // playlist or the current index resumes, while paused on track 3 with TRACK_INDEX 5
            // starts track 5 from its beginning.
            if (state == State.Paused && (index < 0 || playlist == null || index == playlist.getCurrentIndex())) {
                resume();
            } else {
                // A missing index of -1 becomes 0, so a plain PLAY when not paused starts the
                // first track.
                play(Math.max(index, 0));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // MANUAL wraps round the end, so NEXT keeps playing; on an empty playlist advance
            // gives -1 and play ignores it.
            if (playlist != null) play(playlist.advance(Playlist.Trigger.MANUAL));
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) play(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autoplay on, the playlist starts at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            // Cleared before play so a later playlist does not start again at startIndex.
            autoPlay = false;
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.kind.isStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * The position in the current track in milliseconds, or -1 before it is prepared.
     */
    public int getPosition() {
        // After releasePlayer the player is null, so the prepared check also keeps this from
        // dereferencing it.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track in milliseconds, or -1 before it is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An invalid index returns here, leaving the current player, index and state untouched.
        if (item == null) return;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Releasing clears prepared as well, so getPosition and getDuration give -1 until the new
        // player reports onPrepared.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                // the uri at the top of the assets.
                AssetFileDescriptor asset = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened or set stops the service and broadcasts ERROR, so
            // prepareAsync is never reached.
            fail(e.getMessage());
            return;
        }
        // Preparing, the new title and the new index are broadcast before prepareAsync, so clients
        // see them before onPrepared can move the state to Playing.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track is paused; a PAUSE while preparing or stopped changes nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With ONE_TRACK the same index comes back and the track restarts; at the end of the list
        // without ALL_TRACKS advance gives -1 and playback stops.
        int next = playlist != null ? playlist.advance(Playlist.Trigger.COMPLETION) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so the getters never reach a null player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist carries the player state too, so code holding only the playlist can read
        // it.
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                          .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }
}
