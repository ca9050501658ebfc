package com.calsarex.Ada.Dand.Masih;

/**
 * Whether downloads and the cache may use the network. The app has no setting that limits
 * them, so they are always allowed.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /**
     * Downloading and deleting cached files.
     */
    public static boolean isAllowed() {
        return true;
    }

    /**
     * Keeping downloaded files in the cache.
     */
    public static boolean isAutoCacheAllowed() {
        return true;
    }

    /**
     * Queueing downloads again.
     */
    public static boolean isQueueAllowed() {
        return true;
    }
}
