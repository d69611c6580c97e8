/*
 * A single Robolectric test that follows the chain of started activities. It builds each screen
 * with the intent that started it and advances the main looper five seconds so delayed starts
 * fire. It then prints the screen's visible text and takes the next started intent as the
 * following screen. The loop ends when nothing was started or after five screens; texts gathers
 * the text depth-first.
 */
package com.teltezo.recovery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltezo.recovery.NotiService.NotiService_Sticky;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric (its host here): resolves the launcher activity from the
 * manifest's MAIN/LAUNCHER intent, launches it, lets its timers run and prints each screen it
 * reaches. With -Dstart.granted=true storage and notification access are granted first.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property, so only an explicit -Dstart.granted=true
        // takes this branch.
        if (Boolean.getBoolean("start.granted")) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The secure setting holds the flattened names of enabled notification listeners.
            // Writing the listener service's component there makes it read as enabled.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, NotiService_Sticky.class).flattenToString());
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cap of five ends the run even when screens keep starting one another.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Five seconds of looper time lets splash-style timers post their next activity before
            // the screen is read.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            System.out.println("screen: " + screen.getSimpleName() + texts(activity.getWindow().getDecorView()));
            // The intent is taken from the activity just shown, so the next round builds whatever
            // that screen started, or stops on null.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView with text ends the descent there. A Button, being a TextView subclass, is
        // printed the same way.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return " | " + ((TextView) view).getText();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
