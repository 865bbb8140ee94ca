/*
 * Reads the player's settings from the default shared preferences, which so far hold only the
 * stream mode.
 */
package com.dratatec.mcdavomusicas;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's settings, in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static StreamMode getStreamMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no StreamMode
        // constant.
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_mode", StreamMode.STREAM.name()));
    }
}
