package com.valredex.musicaoffline;

/**
 * The kind of player the audio screen drives.
 */
public enum PlayerType {
    STREAM
}
