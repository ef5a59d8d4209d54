package com.valredex.musicaoffline;

import android.content.Context;

/**
 * The app's own name, which stands for the station when nothing else can be named.
 */
public final class StationNames {

    private StationNames() {
    }

    /**
     * The string resource id of the app's label.
     */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int appId) {
        return appId > 0 ? context.getString(appId) : context.getPackageName();
    }
}
