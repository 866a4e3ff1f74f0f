/*
 * Holds one static lookup that turns the playback-type text stored in the app's default
 * preferences back into a PlaybackType.
 */
package com.bradator.jordansandhupunjabisongs;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String KEY_PLAYBACK_TYPE = "playback_type";

    private PodcastPreferences() {
    }

    /**
     * Reads the playback type from the default preferences; STREAM when none is stored. The
     * stored text must be a PlaybackType name.
     */
    public static PlaybackType getPlaybackType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text matches no constant, for
        // example after a constant is renamed.
        return PlaybackType.valueOf(name);
    }
}
