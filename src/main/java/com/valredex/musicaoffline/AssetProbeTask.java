/*
 * Opens a metadata retriever on the bundled track's slice of its file descriptor, then returns
 * what the inherited probe reads from it, and deliver passes that result to the handler. A track
 * that cannot be opened yields null instead of an exception.
 */
package com.valredex.musicaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetProbeTask extends MetadataLoadTask<AssetFileDescriptor, AudioItem> {

    private final MetadataLoadHandler handler;

    public AssetProbeTask(MetadataLoadHandler handler) {
        this.handler = handler;
    }

    @Override
    protected AudioItem load(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor source = asset) {
            // The start offset and length are needed because the descriptor can point into a
            // larger file, and only that part is the track.
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return probe(retriever);
    }

    @Override
    protected void deliver(AudioItem metadata) {
        handler.handleLoadedMetadata(metadata);
    }
}
