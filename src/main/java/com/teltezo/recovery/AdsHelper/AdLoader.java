/*
 * Gives callers a loader whose constructor and banner method accept their arguments and do nothing
 * with them, so calling it changes neither the activity nor its layout.
 */
package com.teltezo.recovery.AdsHelper;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the native banner helper. No ad network is reachable here, so it never loads an ad
 * and leaves the activity's banner area empty.
 */
public class AdLoader {

    public AdLoader(Context context) {
    }

    /**
     * Loads nothing: the banner area stays empty.
     */
    public void loadNativeBanner(Activity activity, boolean showBanner) {
    }
}
