/*
 * Records a finished download in a cache file's map, set on the live map when one is registered
 * and otherwise on one read from disk, then writes the map back. The broadcast carries all of the
 * request's extras, so the receiver gets the filename, key and path again.
 */
package com.valredex.musicaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a finished download in the record of a cache file other than the current
 * one, and saves that file. Broadcasts SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.valredex.musicaoffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.valredex.musicaoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // A map already registered under this filename is updated in place, so the change is
            // seen by its current users as well.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, so the saved file then holds only this key.
                    map = new AudioCacheMap(null);
                }
            }
            // The status is set last, so any status listener is told after the path and flag are
            // in place.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
