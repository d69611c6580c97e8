// Stand-in for the ads SDK's AdListener (no ad network is reachable here): the app's listeners
// override these callbacks, and the stand-in InterstitialAd never calls them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
