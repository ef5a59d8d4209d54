/*
 * Handles one request at a time on a worker thread: it reads the named cache file, registers the
 * resulting map with AudioCacheService under that filename, and reports back through a local
 * broadcast. The filename and flag are echoed so the receiver can match the reply to its request.
 */
package com.valredex.musicaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map under the filename. Broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, with the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.valredex.musicaoffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.valredex.musicaoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.valredex.musicaoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // On any failure putCacheMap is skipped, so no map is registered under this filename.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the outcome, such as "...broadcast.LOADED"; an absent flag
        // is sent as false.
        Intent broadcast = new Intent(BROADCAST + result).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
