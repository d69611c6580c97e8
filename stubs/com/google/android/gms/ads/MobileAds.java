// Stand-in for the ads SDK's MobileAds (no ad network is reachable here): initialising does
// nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Does nothing here, unlike the SDK, which starts initialising.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
