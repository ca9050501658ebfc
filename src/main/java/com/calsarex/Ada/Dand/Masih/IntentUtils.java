package com.calsarex.Ada.Dand.Masih;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that hand the web page screen's links to other apps or to
 * another screen of this app.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Opens the URL in the app that views it, a browser for web pages.
     *
     * @throws ActivityNotFoundException when no app views it
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent that opens the messaging app for an sms: or smsto: link; the scheme is one of
     * these two, and SENDTO takes both.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the screen of this app that an app link names, e.g. andromo://Audio499227 for the
     * activity Audio499227. Returns false when the link names no activity of this app.
     */
    public static boolean handleAppUri(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
