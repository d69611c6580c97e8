/*
 * Static steps shared by the tests. file writes a file with a chosen modified time so list order
 * can be set. page builds the main screen and returns one pager fragment. press sends a held touch
 * while advancing the paused main looper. field reads private state by reflection, and clickText
 * finds a view by its text depth-first and clicks it.
 */
package com.teltezo.recovery;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.whatsdelete.view.deleted.message.recovery.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Shared steps: files in the app's folders, the main screen on a page, touches on a view. */
public final class Pages {

    public static File file(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The content is the name's bytes, so every file is non-empty.
        Files.write(file.toPath(), name.getBytes());
        // The time is in milliseconds and decides newest-first order, so a file given 2000 lists
        // ahead of one given 1000.
        file.setLastModified(modified);
        return file;
    }

    /** The main screen, moved to the given page as its tabs do; returns that page. */
    public static Fragment page(int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.viewPager.setCurrentItem(index);
        // Running the queued main-thread work lets the pager create and attach the page before it
        // is looked up.
        shadowOf(getMainLooper()).idle();
        Fragment page = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + index);
        return page;
    }

    /** A finger down on the middle of target, held for holdMillis, then up; sent to root. */
    public static void press(View root, View target, long holdMillis) {
        int[] r = new int[2];
        int[] t = new int[2];
        root.getLocationInWindow(r);
        target.getLocationInWindow(t);
        // Coordinates are taken relative to root because the events go to root. Root at (0,100)
        // and a 40x60 target at (20,300) give x = 20 + 20 = 40 and y = 200 + 30 = 230.
        float x = t[0] - r[0] + target.getWidth() / 2f;
        float y = t[1] - r[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper clock by holdMillis lets delayed long-press messages fire. A hold
        // of 0 gives a plain tap.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
        // Reusing the down time ties the up event to the same gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Reads a private field that a test checks but the class does not hand out. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only sees fields declared on the runtime class itself, not on its
        // superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Clicks the first shown view under root whose text is text (an action-mode item). */
    public static boolean clickText(View root, String text) {
        // isShown also requires every ancestor to be visible, so text in hidden menus is skipped.
        if (root.isShown() && root instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root.performClick();
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The first match ends the search, so later views with the same text are never
                // clicked.
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
