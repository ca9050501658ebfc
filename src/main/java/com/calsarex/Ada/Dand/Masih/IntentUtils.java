package com.calsarex.Ada.Dand.Masih;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * TODO(web page): real implementation.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    public static void openInBrowser(Context context, String url) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Intent createIntent(Uri uri, String scheme) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean handleAppUri(Context context, Uri uri) {
        throw new UnsupportedOperationException("TODO");
    }
}
