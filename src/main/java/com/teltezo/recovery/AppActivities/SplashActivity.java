/*
 * Splash screen that chooses between MainActivity and StartupScreenActivity, using the main screen
 * only when storage permission and notification access are both granted. For non-purchasers it
 * initialises ads and, when online, tries to show an interstitial. Navigation comes either from a
 * 4000 ms timer or from the ad listener's failure or close callbacks. Both paths go through
 * openNextScreen, whose navigated flag lets only the first start an activity. The paused flag
 * keeps ads from showing while the screen is not in the foreground.
 */
package com.teltezo.recovery.AppActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.chats.NotificationAccessFragment;
import com.teltezo.recovery.chats.StoragePermissionFragment;
import com.whatsdelete.view.deleted.message.recovery.R;

public class SplashActivity extends Activity {

    NotificationAccessFragment notificationAccess;
    StoragePermissionFragment storagePermission;
    boolean openMainScreen;
    InterstitialAd interstitialAd;
    /**
     * Set only when an interstitial is actually shown; from then on the timer leaves navigation to
     * the ad callbacks.
     */
    boolean adLoaded = false;

    /**
     * Mirrors onPause and onResume; while it is true the timer loads no ad and onAdLoaded shows
     * none.
     */
    boolean paused = false;
    // Ensures a single launch
    private boolean navigated = false;


    /**
     * Creates each StoragePaths directory that does not yet exist; mkdirs also creates missing
     * parents, and its result is not checked. Here it runs just before MainActivity starts.
     */
    public static void createAppFolders() {

        if (!StoragePaths.rootDir.exists())
            StoragePaths.rootDir.mkdirs();

        if (!StoragePaths.imagesDir.exists())
            StoragePaths.imagesDir.mkdirs();

        if (!StoragePaths.videosDir.exists())
            StoragePaths.videosDir.mkdirs();

        if (!StoragePaths.documentsDir.exists())
            StoragePaths.documentsDir.mkdirs();

        if (!StoragePaths.audioDir.exists())
            StoragePaths.audioDir.mkdirs();

        if (!StoragePaths.voiceNotesDir.exists())
            StoragePaths.voiceNotesDir.mkdirs();

        if (!StoragePaths.statusDir.exists())
            StoragePaths.statusDir.mkdirs();

        if (!StoragePaths.cacheDir.exists())
            StoragePaths.cacheDir.mkdirs();

        if (!StoragePaths.hiddenImagesDir.exists())
            StoragePaths.hiddenImagesDir.mkdirs();

        if (!StoragePaths.hiddenVideosDir.exists())
            StoragePaths.hiddenVideosDir.mkdirs();

        if (!StoragePaths.hiddenDocumentsDir.exists())
            StoragePaths.hiddenDocumentsDir.mkdirs();

        if (!StoragePaths.hiddenAudioDir.exists())
            StoragePaths.hiddenAudioDir.mkdirs();

        if (!StoragePaths.hiddenVoiceNotesDir.exists())
            StoragePaths.hiddenVoiceNotesDir.mkdirs();

        if (!StoragePaths.hiddenStatusDir.exists())
            StoragePaths.hiddenStatusDir.mkdirs();

    }


    /**
     * Returns the shared instance when it exists and isLoaded() is true. Otherwise it replaces that
     * instance with a new one and starts a load.
     */
    public static InterstitialAd getInterstitialAd(Context context) {

        InterstitialAd interstitialAd = SplashActivity.sharedInterstitialAd;

        if (interstitialAd != null && interstitialAd.isLoaded()) {

            return interstitialAd;
        }

        // The load is asynchronous, so the returned instance normally reports isLoaded() false
        // until onAdLoaded arrives.
        interstitialAd = new InterstitialAd(context);
        SplashActivity.sharedInterstitialAd = interstitialAd;
        interstitialAd.setAdUnitId(context.getString(R.string.interstial_adds_keys));


        interstitialAd.loadAd(new AdRequest.Builder()
                .build());

        return interstitialAd;
    }

    /**
     * Static, so a loaded ad outlives the activity instance that requested it and can be reused.
     */
    private static InterstitialAd sharedInterstitialAd;

    private String getPurchaseStatus() {
        SharedPreferences prefs = getSharedPreferences("check_Purchased", Context.MODE_PRIVATE);
        return prefs.getString("Value", "");
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        notificationAccess = new NotificationAccessFragment();
        storagePermission = new StoragePermissionFragment();

        if (!getPurchaseStatus().equals("Purchased")) {
            MobileAds.initialize(
                    this,
                    getString(R.string.appid));

            // Only non-purchasers get an interstitial; for purchasers interstitialAd stays null
            // and the timer alone navigates.
            interstitialAd = getInterstitialAd(this);
        }

        // Both checks must pass to go straight to the main screen; otherwise the startup pages are
        // shown.
        boolean mainScreen = storagePermission.hasStoragePermission(this) && notificationAccess.isNotificationAccessEnabled(this);

        startSplashTimer(mainScreen);

    }


    private void startSplashTimer(final boolean mainScreen) {

        if (!getPurchaseStatus().equals("Purchased")) {
            // An ad is requested only for non-purchasers and only when isNetworkAvailable returns true.
            // In every other case, only the timer navigates.
            if (isNetworkAvailable(this)) {

                if (!paused)
                    loadInterstitial(mainScreen);

            }
        }

        // After 4000 ms this navigates unless an ad has been shown. Once adLoaded is set,
        // navigation waits for the ad listener's callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adLoaded) {
                    openNextScreen(mainScreen);
                }
            }
        }, 4000);
    }

    private void openNextScreen(final boolean mainScreen) {

        // The launch is posted 100 ms later, and the navigated check makes any later call do
        // nothing, for example the timer firing after an ad failure has already navigated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (navigated)
                    return;

                navigated = true;
                if (mainScreen) {

                    createAppFolders();
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), StartupScreenActivity.class));
                }
                // Leaves the stack, so back from the next screen does not return to a splash that
                // will never navigate again.
                finish();
            }
        }, 100);


    }

    public boolean isNetworkAvailable(Context context) {
        // Returns false when there is no active network; a connected network that is neither Wi-Fi
        // nor mobile also yields false.
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = conman.getActiveNetworkInfo();

        if (ni == null || !ni.isConnectedOrConnecting()) {
            return false;
        } else {
            NetworkInfo wifiNetwork = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // True while connected through mobile data or Wi-Fi
            return (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting())
                    || (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting());
        }
    }

    /**
     * An inner class, so it reads and writes the activity's fields; the constructor stores the
     * target screen in openMainScreen.
     */
    class InterstitialAdCallback extends AdListener {
        InterstitialAdCallback(boolean mainScreen) {
            openMainScreen = mainScreen;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // A failed load navigates at once instead of waiting out the timer.
            openNextScreen(openMainScreen);
        }

        @Override
        public void onAdClosed() {
            openNextScreen(openMainScreen);
        }

        @Override
        public void onAdLoaded() {
            // Setting adLoaded stops the timer from navigating, so it is set only when the ad is
            // shown. While paused, the ad is not shown here and the timer navigates.
            if (!paused) {
                adLoaded = true;
                interstitialAd.show();
            }
        }
    }


    /**
     * If the shared ad is already loaded it is shown now; otherwise another load is requested.
     * Either way the listener is attached afterwards and replaces any earlier one.
     */
    public void loadInterstitial(boolean mainScreen) {
        if (interstitialAd.isLoaded() && !paused) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder()
                    .build());
        }
        interstitialAd.setAdListener(new InterstitialAdCallback(mainScreen));
    }

    @Override
    protected void onPause() {
        // Checked by onAdLoaded and loadInterstitial before an ad is shown.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }
}
