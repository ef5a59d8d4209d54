package com.valredex.musicaoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads and leaves the
 * ad container empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void showBanner(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
