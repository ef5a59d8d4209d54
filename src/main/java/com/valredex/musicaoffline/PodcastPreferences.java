package com.valredex.musicaoffline;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "playerType", STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
