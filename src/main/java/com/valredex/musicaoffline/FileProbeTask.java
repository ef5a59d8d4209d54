/*
 * Opens the path in a MediaMetadataRetriever on the background thread, reads its tags with probe,
 * and hands the item, or null when the path could not be opened, to the handler on the main
 * thread.
 */
package com.valredex.musicaoffline;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track file, by its path.
 */
public class FileProbeTask extends MetadataLoadTask<String, AudioItem> {

    private final MetadataLoadHandler handler;

    public FileProbeTask(MetadataLoadHandler handler) {
        this.handler = handler;
    }

    @Override
    protected AudioItem load(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            return null;
        }
        return probe(retriever);
    }

    @Override
    protected void deliver(AudioItem metadata) {
        handler.handleLoadedMetadata(metadata);
    }
}
