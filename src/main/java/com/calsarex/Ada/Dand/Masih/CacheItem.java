package com.calsarex.Ada.Dand.Masih;

/**
 * What the audio cache knows of one track, keyed by the track's URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Set when the file is downloaded completely; such an item must keep its file. */
    public boolean keep;
    /** The cached file, relative to the cache directory. */
    public String fileName;
    /** Download progress in bytes. */
    public int progress;
    /** Play position in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
