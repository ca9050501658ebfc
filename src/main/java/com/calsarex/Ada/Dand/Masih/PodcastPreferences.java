package com.calsarex.Ada.Dand.Masih;

import android.content.Context;

/**
 * Player preferences of the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Tracks are streamed by the audio service; there is no other player.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
