// Stand-in for the ad service's configuration: only the placement the web page screen names.
package com.calsarex.Ada.Dand.Masih;

public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
