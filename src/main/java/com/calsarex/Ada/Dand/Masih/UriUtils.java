package com.calsarex.Ada.Dand.Masih;

import android.net.Uri;

/**
 * TODO(web page): real implementation.
 */
public final class UriUtils {
    private UriUtils() {
    }

    public static boolean isAppUri(Uri uri) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getDisplayUrl(Uri uri) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Uri getDialUri(Uri uri) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isInternalUri(Uri uri) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String formatForDisplay(String url) {
        throw new UnsupportedOperationException("TODO");
    }
}
