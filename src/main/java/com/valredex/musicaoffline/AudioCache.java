package com.valredex.musicaoffline;

/**
 * The audio cache: downloaded copies of tracks, by the track's address (its key).
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setDownloaded(String key, boolean isDownloaded);

    /**
     * Makes the named cache file the one the cache is kept in.
     */
    void setCurrentFile(String filename);

    /**
     * Merges the named cache file into the current one, unless it is known to be missing.
     */
    void loadIfNotNotFound(String filename);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteFile(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);
}
