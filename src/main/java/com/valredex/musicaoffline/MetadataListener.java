package com.valredex.musicaoffline;

/**
 * Told the tags of a track, or null when they could not be read.
 */
public interface MetadataListener {
    void onMetadata(TrackInfo trackInfo);
}
