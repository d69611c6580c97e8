/*
 * Runs the start-up path under Robolectric, from the launcher intent through the splash timer,
 * which opens either the setup pages or the main screen depending on storage permission and
 * notification-listener access. It then covers each setup page, the app picker, the main screen's
 * tabs and its menu. The helpers advance the main looper's clock, grant access, build the setup
 * pages, find a page fragment by class and press its Next button. Both MainActivity.viewPager and
 * StartupScreenActivity.viewPager are static fields read directly, so each check sees whichever
 * activity built last set them.
 */
package com.teltezo.recovery.start;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.material.tabs.TabLayout;
import com.teltezo.recovery.AppActivities.AppListActivity;
import com.teltezo.recovery.AppActivities.SettingActivity;
import com.teltezo.recovery.AppActivities.SplashActivity;
import com.teltezo.recovery.AppActivities.StartupScreenActivity;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.NotiService.NotiService_Sticky;
import com.teltezo.recovery.chats.AudioFilesFragment;
import com.teltezo.recovery.chats.BatteryOptimizationFragment;
import com.teltezo.recovery.chats.DocumentFilesFragment;
import com.teltezo.recovery.chats.MediaFilesFragment;
import com.teltezo.recovery.chats.NotificationAccessFragment;
import com.teltezo.recovery.chats.RecoveredFilesFragment;
import com.teltezo.recovery.chats.StoragePermissionFragment;
import com.teltezo.recovery.chats.TabbedPagesFragment;
import com.teltezo.recovery.chats.VideoFragment;
import com.teltezo.recovery.chats.VoiceFragment;
import com.whatsdelete.view.deleted.message.recovery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.time.Duration;

/** From the launcher through the setup pages and the app choice to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartFlowTest {

    /**
     * Permissions, the secure setting, package manager entries and preferences are all set or read
     * through this application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity, lets its 4 s timer run and returns the screen it opened. */
    private Intent launch() {
        // The package manager resolves the launcher entry from the manifest, so the class check
        // proves the splash is the declared launcher activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Nothing may start within the first 4000 ms of looper time, and the next screen must have
        // started by 4200 ms; together the two checks pin when the splash moves on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        // Removes the intent from the queue, so a later peek on the splash sees nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    private void grantAccess() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Writes the listener component as package/class into enabled_notification_listeners, the
        // setting Android keeps enabled notification listeners in.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotiService_Sticky.class.getName());
    }

    /**
     * Returns the controller rather than the activity so tests can pause and resume the pages as
     * when returning from a system screen.
     */
    private ActivityController<StartupScreenActivity> setupPages() {
        Intent next = launch();
        assertEquals(StartupScreenActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StartupScreenActivity.class, next).setup();
    }

    /**
     * Searches the fragments currently attached to the activity; if none is of the type, it throws
     * an AssertionError named after the class.
     */
    private static <T extends Fragment> T page(StartupScreenActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError(type.getSimpleName());
    }

    private static void clickNext(Fragment page) {
        // Every setup page must have a btn_next view; idling runs whatever the click posted before
        // the caller checks.
        page.getView().findViewById(R.id.btn_next).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launchWithAccessOpensMainScreenWithSevenPagesInOrder() {
        grantAccess();
        // Deleting the folder first means the isDirectory check can only pass if launching creates
        // it again.
        StoragePaths.hiddenStatusDir.delete();
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(StoragePaths.imagesDir.isDirectory() && StoragePaths.hiddenStatusDir.isDirectory());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // Titles and page classes are parallel arrays: tab i must show titles[i] and its adapter
        // must build a pages[i].
        String[] titles = {"Images", "Videos", "Chats", "Status", "Voice", "Audio", "Documents"};
        Class<?>[] pages = {MediaFilesFragment.class, VideoFragment.class, TabbedPagesFragment.class,
                RecoveredFilesFragment.class, VoiceFragment.class, AudioFilesFragment.class, DocumentFilesFragment.class};
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) MainActivity.viewPager.getAdapter();
        assertEquals(7, tabs.getTabCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            // getItem builds a fragment for the position, and only its class is compared.
            assertEquals(pages[i], adapter.getItem(i).getClass());
        }
        // The main screen opens on the Chats tab, index 2.
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        MainActivity.viewPager.setCurrentItem(6); // as OpenSingleChatActivity does for a document
        shadowOf(getMainLooper()).idle();
        assertEquals(6, MainActivity.viewPager.getCurrentItem());
    }

    @Test
    public void launchWithoutNotificationAccessOpensSetupPages() {
        // Storage is granted but no listener is enabled, so the splash opens the setup pages on
        // page 0 of 3.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        setupPages();
        assertEquals(0, StartupScreenActivity.viewPager.getCurrentItem());
        assertEquals(3, StartupScreenActivity.viewPager.getAdapter().getCount());
    }

    @Test
    public void adLoadedWhileTheSplashIsAwayLeavesItsTimerToNavigate() throws Exception {
        // Set up then paused, as when the user has left the splash before an ad arrives.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().get();
        // The callback is a non-static inner class, so its constructor takes the outer
        // SplashActivity first and then the boolean flag.
        Constructor<?> callback = Class.forName(SplashActivity.class.getName() + "$InterstitialAdCallback")
                .getDeclaredConstructor(SplashActivity.class, boolean.class);
        callback.setAccessible(true);
        ((AdListener) callback.newInstance(splash, false)).onAdLoaded(); // as the ads SDK calls it
        // Even after the loaded callback the 4 s timer must still finish the splash and open the
        // setup pages, since listener access is missing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4200));
        assertTrue(splash.isFinishing());
        assertEquals(StartupScreenActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batteryPageAsksForExemptionAndMovesOnOnceGranted() {
        ActivityController<StartupScreenActivity> controller = setupPages();
        StartupScreenActivity pages = controller.get();
        // Without an exemption, Next starts the system request to ignore battery optimizations and
        // leaves the pager on page 0.
        clickNext(page(pages, BatteryOptimizationFragment.class));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(pages).getNextStartedActivity().getAction());
        assertEquals(0, StartupScreenActivity.viewPager.getCurrentItem());

        controller.pause().resume(); // refused: it asks again and rechecks on the next return
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(pages).getNextStartedActivity().getAction());
        assertEquals(0, StartupScreenActivity.viewPager.getCurrentItem());
        // Makes the power manager report the exemption, so the next resume advances the pager to
        // page 1.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        assertEquals(1, StartupScreenActivity.viewPager.getCurrentItem());
    }

    /** Delivers the system's answer to the pending permission request the way Android does. */
    private static void answerPermissionRequest(Activity activity, int result) {
        // These extras are the names and results Android's permission dialog returns; both
        // permissions get the same answer.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // Pops the queued permission request intent and feeds the answer back as its activity
        // result, which the activity passes on as a permission result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void storagePageToastsOnFinalRefusalAndCreatesFoldersOnGrant() {
        StartupScreenActivity pages = setupPages().get();
        StoragePermissionFragment storage = page(pages, StoragePermissionFragment.class);
        clickNext(storage);
        clickNext(storage); // asked again while asking: Android answers with empty arrays, a cancellation
        // The cancelled second request must not raise the refusal toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The request must name exactly the two storage permissions, in this order.
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(pages).getLastRequestedPermission().requestedPermissions);
        answerPermissionRequest(pages, PERMISSION_DENIED);
        assertEquals("Go to Settings and Grant the permission to use this feature.", ShadowToast.getTextOfLatestToast());

        clickNext(storage);
        // Granting and then answering must move the pager to page 2 and recreate the deleted
        // status folder.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        StoragePaths.hiddenStatusDir.delete();
        answerPermissionRequest(pages, PERMISSION_GRANTED);
        assertEquals(2, StartupScreenActivity.viewPager.getCurrentItem());
        assertTrue(StoragePaths.hiddenStatusDir.isDirectory());
    }

    @Test
    public void notificationPageShowsDialogWithoutAccessAndOpensAppListOnReturnWithIt() {
        ActivityController<StartupScreenActivity> controller = setupPages();
        StartupScreenActivity pages = controller.get();
        // Next without listener access shows a dialog whose OK opens the system's
        // notification-listener settings.
        clickNext(page(pages, NotificationAccessFragment.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(pages).getNextStartedActivity().getAction());

        grantAccess();
        // On return with access, the pages open the app list with From_Main_Activity set to 1000
        // and finish themselves.
        controller.pause().resume();
        Intent next = shadowOf(pages).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(1000, next.getIntExtra("From_Main_Activity", 0));
        assertTrue(pages.isFinishing());
    }

    private void addLauncherApp(String packageName, String label) {
        // Registers an app that answers MAIN/LAUNCHER queries; nonLocalizedLabel gives it a label
        // without any resources.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private LinearLayout openAppList() {
        // Passes the same From_Main_Activity value of 1000 that the notification page sends.
        Intent intent = new Intent(app, AppListActivity.class).putExtra("From_Main_Activity", 1000);
        return Robolectric.buildActivity(AppListActivity.class, intent).setup().get().findViewById(R.id.app_list);
    }

    @Test
    public void appListStoresCheckedPackagesAndShowsThemCheckedOnNextVisit() {
        addLauncherApp("com.whatsapp", "Messenger");
        addLauncherApp("com.example.mail", "Mail");
        LinearLayout rows = openAppList();
        AppListActivity list = (AppListActivity) rows.getContext();
        // Each checkbox is found by a tag equal to its package name, and a new one must start
        // unchecked.
        CheckBox messenger = rows.findViewWithTag("com.whatsapp");
        assertFalse(messenger.isChecked());
        messenger.performClick();
        ((CheckBox) rows.findViewWithTag("com.example.mail")).performClick();
        list.findViewById(R.id.btn_done).performClick();

        // Both packages go into one string under "pkgName" in the "lockedApps" file; only
        // containment is checked, not the separator or order.
        String stored = app.getSharedPreferences("lockedApps", Context.MODE_PRIVATE).getString("pkgName", "");
        assertTrue(stored.contains("com.whatsapp") && stored.contains("com.example.mail"));
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());

        // A second visit reads the stored string back, so both boxes must start checked.
        rows = openAppList();
        assertTrue(((CheckBox) rows.findViewWithTag("com.whatsapp")).isChecked());
        assertTrue(((CheckBox) rows.findViewWithTag("com.example.mail")).isChecked());
    }

    @Test
    public void mainMenuOpensSettingsAndSetupPagesWhoseBackReturnsToMain() {
        grantAccess();
        // With access granted, launch() returns the main-screen intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_setup);
        Intent setup = shadowOf(main).getNextStartedActivity();
        assertEquals(StartupScreenActivity.class.getName(), setup.getComponent().getClassName());
        StartupScreenActivity pages = Robolectric.buildActivity(StartupScreenActivity.class, setup).setup().get();
        // Back on setup pages opened from the menu must open the main screen again and finish the
        // pages.
        pages.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pages.isFinishing());
    }
}
