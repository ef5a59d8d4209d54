package com.valredex.musicaoffline;

import android.os.Environment;

/**
 * What the device allows the audio cache to do now.
 */
public final class DeviceState {

    private DeviceState() {
    }

    /**
     * The external storage, where cached tracks are kept, is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return NetworkState.isConnected();
    }
}
