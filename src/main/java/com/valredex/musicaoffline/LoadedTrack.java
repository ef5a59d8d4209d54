package com.valredex.musicaoffline;

/**
 * The state of a stream server as its status page reports it.
 */
public class LoadedTrack {

    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String currentSong;

    public LoadedTrack(int online, int currentListeners, int uniqueListeners, int peakListeners,
                       int maxListeners, int bitrate, String currentSong) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * Stands for a stream with no status.
     */
    public static LoadedTrack empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing now.
     */
    public String getDescription() {
        return currentSong;
    }
}
