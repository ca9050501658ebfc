// Stand-in for the ad service of the web page screen: ads are not part of this build, so loading
// one shows nothing and the ad layout stays empty.
package com.calsarex.Ada.Dand.Masih;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }
}
