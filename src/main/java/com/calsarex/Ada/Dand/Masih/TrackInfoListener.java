package com.calsarex.Ada.Dand.Masih;

/**
 * Gets the tags an info task read, on the main thread; null when the file has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
