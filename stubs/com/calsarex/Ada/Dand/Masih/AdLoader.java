// Stand-in for the ad service of the audio screens: ads are not part of this build, so loading
// one shows nothing and the ad layout stays empty.
package com.calsarex.Ada.Dand.Masih;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void reload() {
    }
}
