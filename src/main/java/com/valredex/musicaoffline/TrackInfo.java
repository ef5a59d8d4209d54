package com.valredex.musicaoffline;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
