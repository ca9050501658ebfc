package com.calsarex.Ada.Dand.Masih;

import android.net.Uri;

/**
 * TODO(web page): real implementation.
 */
public final class UriRewriter {
    private UriRewriter() {
    }

    public static Uri rewrite(Uri uri, int flags) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Uri toExternal(Uri uri) {
        throw new UnsupportedOperationException("TODO");
    }
}
