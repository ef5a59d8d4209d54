package com.valredex.musicaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads what is known of one track in the background and hands it on, on the main thread, unless
 * the task was cancelled.
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {

    public interface MetadataLoadHandler {
        /**
         * The track's tags as an item, or null when none could be read.
         */
        void handleLoadedMetadata(AudioItem metadata);
    }

    protected abstract R load(P source);

    protected abstract void deliver(R result);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        return load(sources[0]);
    }

    @Override
    protected final void onPostExecute(R result) {
        deliver(result);
    }

    /**
     * Reads the title, artist, album and year of the retriever's source and releases it.
     */
    static AudioItem probe(MediaMetadataRetriever retriever) {
        try {
            AudioItem item = new AudioItem(AudioItem.Kind.FILE, "", tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), "");
            item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return item;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
