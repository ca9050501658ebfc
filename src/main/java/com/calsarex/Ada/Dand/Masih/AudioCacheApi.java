package com.calsarex.Ada.Dand.Masih;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {
    /**
     * Told of every change of an item's cache state; may be called off the main thread.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
