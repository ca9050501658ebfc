package com.calsarex.Ada.Dand.Masih;

import android.content.Context;

/**
 * The name the screens share when nothing is playing: the app's label.
 */
public final class AppHelper {
    private AppHelper() {
    }

    /**
     * The string resource id of the app's label, which the screens keep and later pass to
     * getSourceName.
     */
    public static int getSourceNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getSourceName(Context context, int labelResId) {
        if (labelResId != 0 && labelResId != -1) {
            return context.getString(labelResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
