package com.calsarex.Ada.Dand.Masih;

import android.net.Uri;

/**
 * Tells what kind of link the web page screen follows (an app link, one of the app's asset
 * pages) and gives the forms of a link that are shown to the user or dialled.
 */
public final class UriUtils {
    /** Scheme of the links that open one of this app's screens. */
    static final String APP_SCHEME = "andromo";

    /** Where the WebView serves the app's asset pages from. */
    static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /**
     * True for an app link, one that opens a screen of this app (scheme andromo).
     */
    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /**
     * The link as a user reads it, with its escapes decoded, e.g. "tel:555 0100" for
     * "tel:555%200100".
     */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * The tel: URI a DIAL intent carries for a tel: link. The number is all the link holds after
     * "tel:", a '#' included, which a URI parser takes for the start of a fragment (e.g. the
     * service code "tel:*100#").
     */
    public static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (uri.getFragment() != null) {
            number += "#" + uri.getFragment();
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * True for one of the app's own pages, served from its assets, which the WebView loads itself.
     */
    public static boolean isInternalUri(Uri uri) {
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * The display form of an asset page's URL: its path inside the assets, without the
     * file:///android_asset/ prefix, which means nothing to a user.
     */
    public static String formatForDisplay(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }
}
