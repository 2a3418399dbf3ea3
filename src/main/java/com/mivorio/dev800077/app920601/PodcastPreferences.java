/*
 * Reads the player type setting.
 */
package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {
    /**
     * Stored as a StreamType name, defaulting to STREAM; a stored name StreamType lacks makes
     * valueOf throw.
     */
    static StreamType getPlayerType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", StreamType.STREAM.name()));
    }
}
