package com.valredex.musicaoffline;

/**
 * What the audio cache knows of one track: where its file is, whether it is downloaded, how far
 * it was played and what is happening to it.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filePath = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.NONE;

    /**
     * An item that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
