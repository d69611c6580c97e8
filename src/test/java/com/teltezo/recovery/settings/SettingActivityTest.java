/*
 * Tests the Settings screen under Robolectric, reaching it the way a user does, through the main
 * screen's menu, and then driving its switches, confirmation dialogs and menu. The helpers take
 * the screen through its whole start-up, read boolean values back from named preference files,
 * press one button on the newest alert dialog, and compare a row's icon filter and label colour
 * with one colour resource. Each test opens its own screen, so no activity is shared between
 * tests. Preferences and database rows are written and read through the same application object.
 */
package com.teltezo.recovery.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;


import com.teltezo.recovery.AppActivities.SettingActivity;
import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.database.DatabaseHelper;
import com.whatsdelete.view.deleted.message.recovery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingActivityTest {

    /**
     * The application object the activity also runs under, so preference files and the database
     * the screen writes can be read back through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens Settings from the main screen's menu, with the intent the main screen sends. */
    private SettingActivity open() {
        // setup() drives create, start and resume, so the options menu exists before clickMenuItem
        // runs the main screen's menu handler.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity removes the intent from the queue, and Settings is built from
        // that same intent, so any extras the main screen adds reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * A missing key reads as false, so assertFalse passes both when false was stored and when
     * nothing was written at all.
     */
    private boolean pref(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Fails unless the newest dialog is still showing. After the click it idles the main looper so
     * work posted by the button handler runs before the caller asserts.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    /**
     * Resolves the colour resource to an ARGB int and expects it twice: as an SRC_ATOP colour
     * filter on the icon and as the label's current text colour.
     */
    private void assertTint(SettingActivity activity, int icon, int label, int color) {
        int value = activity.getColor(color);
        assertEquals(new PorterDuffColorFilter(value, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(icon)).getColorFilter());
        assertEquals(value, ((TextView) activity.findViewById(label)).getCurrentTextColor());
    }

    @Test
    public void eachMediaSwitchStoresItsSettingAndTintsItsRow() {
        SettingActivity activity = open();
        // Columns are switch id, preference file, key, icon id and label id; each file is named
        // after its switch, e.g. btnimage stores under "checked1".
        Object[][] rows = {
                {R.id.btnimage, "btnimage", "checked1", R.id.img_imgs, R.id.tv_img},
                {R.id.btnvideo, "btnvideo", "checked2", R.id.img_vid, R.id.tv_vid},
                {R.id.btnaudio, "btnaudio", "checked3", R.id.img_mic, R.id.tv_aud},
                {R.id.btndocument, "btndocument", "checked4", R.id.img_doc, R.id.tv_doc},
                {R.id.btnvoice, "btnvoice", "checked5", R.id.img_aud, R.id.tv_vn},
                {R.id.btnstatus, "btnstatus", "checked6", R.id.img_status, R.id.tv_status}};
        for (Object[] row : rows) {
            Switch toggle = activity.findViewById((int) row[0]);
            // Every media switch must start checked, so the first click always turns it off.
            assertTrue(toggle.isChecked());
            toggle.performClick();
            // The file name is the failure message, so a failing row is named.
            assertFalse((String) row[1], pref((String) row[1], (String) row[2]));
            assertTint(activity, (int) row[3], (int) row[4], R.color.color_unsetting);
            // The second click turns the switch back on, leaving the screen as it was before the
            // next row is tried.
            toggle.performClick();
            assertTrue(pref((String) row[1], (String) row[2]));
            assertTint(activity, (int) row[3], (int) row[4], R.color.color_se_setting);
        }
    }

    @Test
    public void duplicationAndHideDataAskFirstAndStoreOnlyOnOk() {
        SettingActivity activity = open();
        Switch duplication = activity.findViewById(R.id.toggle_duplication);
        // The switch asks before storing anything, so the value is still unset right after the
        // click.
        duplication.performClick();
        assertFalse(pref("btncheckbox", "checked7"));
        // Cancel must put the switch back off and still store nothing.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(duplication.isChecked());
        assertFalse(pref("btncheckbox", "checked7"));

        duplication.performClick();
        // Only OK both keeps the switch on and writes true under "checked7".
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(duplication.isChecked());
        assertTrue(pref("btncheckbox", "checked7"));
        assertTint(activity, R.id.img_dup, R.id.tv_dup, R.color.color_se_setting);

        Switch hideData = activity.findViewById(R.id.toggle_hidden_data);
        hideData.performClick();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // Back leaves the choice open
        // answer() asserts the dialog is still showing, which is what proves the back press did
        // not dismiss it.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(hideData.isChecked());
        assertFalse(pref("btnhidedata", "checked8"));
    }

    @Test
    public void clearAllEmptiesChatTablesAndTellsTheLists() {
        // Seeds both the chat tables and the other-app tables through the app's own helper before
        // the screen opens.
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertChatTitle("Ann", "2024-01-01 10:00:00.000");
        db.insertChat("Ann", "hello", "0");
        db.insertOtherAppTitle("Bob", "2024-01-01 10:00:00.000");
        db.insertOtherAppMessage("Bob", "hi");
        SettingActivity activity = open();

        activity.findViewById(R.id.clear_all_messages).performClick();
        // Confirming the clear dialog must empty titles and messages in both table sets.
        answer(AlertDialog.BUTTON_POSITIVE);

        assertTrue(db.getChatTitles().isEmpty());
        assertEquals(0, db.countChatMessages("Ann"));
        assertTrue(db.getOtherAppTitles().isEmpty());
        assertEquals(0, db.countOtherAppMessages("Bob"));
        // getBroadcastIntents keeps every broadcast sent so far, so anyMatch accepts the action
        // regardless of order or of other broadcasts.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent ->
                "com.whatsdelete.view.deleted.message.recovery.USER_ACTION".equals(sent.getAction())));
    }

    @Test
    public void menuItemShowsHowItWorks() {
        SettingActivity activity = open();
        // action_setting is this screen's own menu item, distinct from the main screen's
        // action_settings.
        shadowOf(activity).clickMenuItem(R.id.action_setting);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("How it Works?", shadowOf(dialog).getTitle().toString());
    }
}
