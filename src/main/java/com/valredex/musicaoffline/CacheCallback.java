package com.valredex.musicaoffline;

/**
 * A caller waiting on the audio cache service.
 */
public interface CacheCallback {
}
