/*
 * Drives the main screen's grid pages under Robolectric, using real files placed in the folders
 * StoragePaths names. setUp creates and empties every media folder before each test, so each count
 * starts at zero. grid() moves to a page by index and returns its GridView; it must run first,
 * because it sets the page that select() and the assertions read. tap, select and action then
 * click a cell, check an item, or choose an action-mode menu item. Each of them idles the main
 * looper so that posted work, dialogs and started activities are recorded before the asserts run.
 */
package com.teltezo.recovery.grids;

import static android.os.Looper.getMainLooper;
import static com.teltezo.recovery.Pages.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.teltezo.recovery.AppActivities.ImageViewerActivity;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.Pages;
import com.whatsdelete.view.deleted.message.recovery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** The image, video, status and document grids of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GridPagesTest {

    /**
     * The authority expected on every content URI that the share and document-view intents carry.
     */
    private static final String AUTHORITY =
            "com.whatsdelete.view.deleted.message.recovery.my.package.name.provider";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until grid() runs; each later grid() call replaces it.
     */
    private Fragment page;

    @Before
    public void setUp() {
        // StoragePaths keeps the storage folder of the run's first test; the provider's
        // external-path root must be that same folder.
        ShadowEnvironment.setExternalStorageDirectory(StoragePaths.rootDir.getParentFile().toPath());
        // Both the visible and hidden folder of each kind are emptied, because a page lists the
        // two together. For example, the first test's three files, split over imagesDir and
        // hiddenImagesDir, give an adapter count of 3.
        for (File dir : new File[]{StoragePaths.imagesDir, StoragePaths.hiddenImagesDir,
                StoragePaths.videosDir, StoragePaths.hiddenVideosDir, StoragePaths.statusDir,
                StoragePaths.hiddenStatusDir, StoragePaths.documentsDir, StoragePaths.hiddenDocumentsDir,
                StoragePaths.voiceNotesDir, StoragePaths.hiddenVoiceNotesDir}) {
            // mkdirs comes first so listFiles returns an array rather than null when the folder
            // does not yet exist.
            dir.mkdirs();
            for (File file : dir.listFiles()) file.delete();
        }
    }

    @After
    public void tearDown() {
        // Resets Glide's singleton so the next test, which gets a fresh application, does not
        // reuse one built for this one.
        Glide.tearDown();
    }

    /** The main screen moved to a page as its tabs do; returns that page's grid. */
    private GridView grid(int index) {
        page = Pages.page(index);
        return page.getView().findViewById(R.id.grid_view);
    }

    private static void tap(GridView grid, int position) {
        // The position also serves as the row id. getChildAt(position) is the right cell only
        // while the grid's first cell is on screen, which holds for the handful of files these
        // tests create.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Idling lets the click's posted work run, so a started activity or toast is recorded
        // before the caller looks for it.
        shadowOf(getMainLooper()).idle();
    }

    /** A long press checks the item, which starts the page's selection mode. */
    private ActionMode select(GridView grid, int position) throws Exception {
        // Checking the item goes through the grid's choice mode, which is what opens the page's
        // action mode; idling lets that setup finish.
        grid.setItemChecked(position, true);
        shadowOf(getMainLooper()).idle();
        // getDeclaredField looks only at the concrete page class. If that class has no field named
        // actionMode, every selection test fails with NoSuchFieldException.
        Field field = page.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(page);
    }

    private static void action(ActionMode mode, int id) {
        // Flags 0 runs the item as if the user picked it. The idle lets a delete dialog appear or
        // a share chooser start before the caller checks.
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void imageGridListsBothFoldersNewestFirstAndEveryTapOpensTheViewer() throws Exception {
        // The test expects the file given 3000 to sit at position 0 and all three files, from both
        // folders, to be counted.
        file(StoragePaths.imagesDir, "old.jpg", 1000);
        File newest = file(StoragePaths.hiddenImagesDir, "new.jpg", 3000);
        file(StoragePaths.imagesDir, "mid.jpg", 2000);
        GridView grid = grid(0);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(newest, grid.getAdapter().getItem(0));
        assertEquals(View.GONE, page.getView().findViewById(R.id.tv_nofile_details).getVisibility());

        // The third tap takes the ad path; no ad loads here, so it opens the viewer at once.
        for (int tap = 1; tap <= 4; tap++) {
            // Every tap is on position 1, so only the count of taps changes between rounds, not
            // the item.
            tap(grid, 1);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals("tap " + tap, ImageViewerActivity.class.getName(), started.getComponent().getClassName());
        }
        // After four taps the value under Click_ad must be 1. The default of -1 makes a missing
        // key fail rather than pass.
        assertEquals(1, app.getSharedPreferences("Click_ad", 0).getInt("Value", -1));
    }

    @Test
    public void videoAndStatusCellsMarkVideosAndTheSelection() throws Exception {
        file(StoragePaths.hiddenVideosDir, "clip.3gp", 1000);
        GridView videos = grid(1);
        // A .3gp file in the hidden video folder still gets the play mark.
        assertEquals(View.VISIBLE, videos.getChildAt(0).findViewById(R.id.iv_play).getVisibility());

        file(StoragePaths.statusDir, "photo.jpg", 2000);
        file(StoragePaths.hiddenStatusDir, "story.mp4", 1000);
        // Index 3 is the status page. photo.jpg (2000) sorts before story.mp4 (1000), so cell 0 is
        // the photo without a play mark and cell 1 the video with one.
        GridView statuses = grid(3);
        assertEquals(View.GONE, statuses.getChildAt(0).findViewById(R.id.iv_play).getVisibility());
        assertEquals(View.VISIBLE, statuses.getChildAt(1).findViewById(R.id.iv_play).getVisibility());
        // Checking the second cell alone gives a title of "1", and only that cell shows the
        // selected mark.
        ActionMode mode = select(statuses, 1);
        assertEquals("1", mode.getTitle().toString());
        assertEquals(View.GONE, statuses.getChildAt(0).findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.VISIBLE, statuses.getChildAt(1).findViewById(R.id.iv_selected).getVisibility());
    }

    @Test
    public void selectAllAndConfirmedDeleteEmptiesTheVideoGrid() throws Exception {
        File a = file(StoragePaths.videosDir, "a.mp4", 2000);
        File b = file(StoragePaths.hiddenVideosDir, "b.mp4", 1000);
        GridView grid = grid(1);
        // Checking cell 0 opens the mode; select_all must then count the files of both video
        // folders, giving 2.
        ActionMode mode = select(grid, 0);
        action(mode, R.id.select_all);
        assertEquals("2", mode.getTitle().toString());

        action(mode, R.id.delete);
        // Delete asks first; the test presses the dialog's positive button to confirm.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the deletion and the grid's reload run before the files and count are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(a.exists() || b.exists());
        assertEquals(0, grid.getAdapter().getCount());
        // With no files left, the empty label replaces the grid's content.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.tv_nofile_details).getVisibility());
    }

    @Test
    public void cancelledDeleteKeepsTheFilesAndShareSendsContentUris() throws Exception {
        File kept = file(StoragePaths.statusDir, "kept.jpg", 2000);
        File shared = file(StoragePaths.hiddenStatusDir, "shared.mp4", 1000);
        GridView grid = grid(3);
        // kept.jpg is newer, so it is cell 0, and it is the one put up for deletion.
        action(select(grid, 0), R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative button both files remain and the adapter still holds 2.
        shadowOf(getMainLooper()).idle();
        assertTrue(kept.exists());
        assertEquals(2, grid.getAdapter().getCount());

        // Sharing cell 1 alone must send exactly one URI, for shared.mp4.
        action(select(grid, 1), R.id.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps ACTION_SEND_MULTIPLE even for a single file. Its URI must be a content
        // URI under AUTHORITY, not a file URI, and its last segment must be the file's name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals(AUTHORITY, uris.get(0).getAuthority());
        assertEquals(shared.getName(), uris.get(0).getLastPathSegment());
    }

    @Test
    public void documentTapOpensAPdfWithViewAndAnUnknownTypeGivesTheToast() throws Exception {
        File pdf = file(StoragePaths.hiddenDocumentsDir, "report.pdf", 2000);
        file(StoragePaths.documentsDir, "notes.xyz", 1000);
        // Index 6 is the documents page; report.pdf (2000) is newer, so it is cell 0 and its name
        // label shows the file name.
        GridView grid = grid(6);
        assertEquals("report.pdf", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString());

        // A PDF opens with ACTION_VIEW, the PDF MIME type, a content URI under AUTHORITY, and the
        // read-permission grant flag, which is tested as a bit of the flags.
        tap(grid, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(AUTHORITY, view.getData().getAuthority());
        assertEquals(pdf.getName(), view.getData().getLastPathSegment());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A file of a type the page does not know starts no activity and only raises the toast
        // whose text is checked word for word.
        tap(grid, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("You cannot open zip file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageThePagerShowsBeforeMakingItsViewSaysItIsEmptyOnceMade() {
        // These are the indexes of the pages that hold a grid. Each round builds its own
        // MainActivity so that page is the first one shown.
        for (int index : new int[]{0, 1, 3, 4, 6}) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
            // Shown first: the pager marks it visible before it makes the page's view.
            MainActivity.viewPager.setCurrentItem(index);
            // The rest of the lifecycle runs only after the current item is set, so the pager
            // creates that page's fragment already marked visible.
            main.start().postCreate(null).resume().visible();
            shadowOf(getMainLooper()).idle();
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<index>", which
            // finds the fragment for the chosen index.
            Fragment shown = main.get().getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + index);
            // setUp emptied every folder, so each page must show its empty label once its view
            // exists.
            assertEquals("page " + index, View.VISIBLE, shown.getView().findViewById(R.id.tv_nofile_details).getVisibility());
        }
    }
}
