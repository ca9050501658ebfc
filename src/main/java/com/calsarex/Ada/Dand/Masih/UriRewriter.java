package com.calsarex.Ada.Dand.Masih;

import android.net.Uri;

/**
 * Gives the URI that an intent carries for a link the web page screen hands to another app.
 */
public final class UriRewriter {
    private UriRewriter() {
    }

    /**
     * The URI the intent for a tel:, sms:, mailto:, geo:, market: or vnd.youtube: link carries.
     * The apps that take these links read them as the page wrote them, so this is the link
     * itself. The callers pass a number with each link; it is not interpreted here.
     */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /**
     * The URI a browser gets for a link the screen does not load itself. Its scheme is put in
     * lower case, as intent filters match schemes case-sensitively (e.g. "HTTP://..." is opened
     * as "http://...").
     */
    public static Uri toExternal(Uri uri) {
        return uri.normalizeScheme();
    }
}
