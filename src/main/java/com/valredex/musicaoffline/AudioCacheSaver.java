package com.valredex.musicaoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a filename to that cache file. Broadcasts SAVED, or
 * ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.valredex.musicaoffline.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.valredex.musicaoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    /**
     * A cache worker is started as a foreground service, so it shows that it works.
     */
    static void startForeground(Service worker) {
        worker.startForeground(IdGenerator.nextId(), new NotificationCompat.Builder(worker, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result).putExtra(EXTRA_FILENAME, filename);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
