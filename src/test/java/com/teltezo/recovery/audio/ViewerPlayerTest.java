/*
 * Tests the image viewer and the video player reached from the main grids. A grid tap must open
 * ImageViewerActivity at the tapped item, taps toggle its controls, and delete removes the shown
 * file and reloads the grid. The play button opens VideoPlayerActivity, which steps between mp4
 * files only. Robolectric records started activities rather than launching them, so next builds
 * each one from the recorded intent.
 */
package com.teltezo.recovery.audio;

import static android.os.Looper.getMainLooper;
import static com.teltezo.recovery.Pages.file;
import static com.teltezo.recovery.Pages.page;
import static com.teltezo.recovery.Pages.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.teltezo.recovery.AppActivities.ImageViewerActivity;
import com.teltezo.recovery.AppActivities.VideoPlayerActivity;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.VideoPlayer.BetterVideoPlayer;
import com.whatsdelete.view.deleted.message.recovery.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A grid tap opens the viewer, whose delete and play reach their results. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ViewerPlayerTest {

    @After
    public void tearDown() {
        // Resetting the Glide singleton keeps loads or caches from one test out of the next.
        Glide.tearDown();
    }

    /** Builds the activity that the last tap started, with the intent it was started with. */
    private static <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent from the recorded queue, so each call sees the
        // next start in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static ImageViewerActivity openFromGrid(GridView grid, int position) {
        // The position doubles as the item id, which is enough for the grid's click listener.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(getMainLooper()).idle();
        return next(ImageViewerActivity.class);
    }

    /** The page the pager shows: the one whose left edge is at the pager's scroll position. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager lays pages side by side and scrolls to the current one. With a 480-pixel
            // width and item 1 shown, scrollX is 480 and that page's left edge is 480.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void viewerOpensAtTheTappedImageTapTogglesControlsAndDeleteReloadsTheGrid() throws Exception {
        // The newer file, at time 2000, is grid position 0. The tapped one, at 1000 from the
        // hidden folder, is position 1.
        File newer = file(StoragePaths.imagesDir, "IMG-newer.jpg", 2000);
        File tapped = file(StoragePaths.hiddenImagesDir, "IMG-tapped.jpg", 1000);
        GridView grid = page(0).getView().findViewById(R.id.grid_view);
        ImageViewerActivity viewer = openFromGrid(grid, 1);
        ViewPager pager = viewer.findViewById(R.id.viewer_pager);
        assertEquals(1, pager.getCurrentItem());

        View root = viewer.getWindow().getDecorView();
        View image = shownPage(pager).findViewById(R.id.imageView);
        // Each tap on the image flips the controls, first hidden and then shown again.
        press(root, image, 0);
        assertEquals(View.INVISIBLE, ImageViewerActivity.controlsView.getVisibility());
        press(root, image, 0);
        assertEquals(View.VISIBLE, ImageViewerActivity.controlsView.getVisibility());
        // A jpg page has no play button.
        assertEquals(View.GONE, shownPage(pager).findViewById(R.id.btn_play).getVisibility());

        // Delete removes only the shown file, closes the viewer and makes the grid drop to one
        // item.
        viewer.findViewById(R.id.btn_viewer_delete).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(tapped.exists());
        assertTrue(newer.exists());
        assertTrue(viewer.isFinishing());
        assertEquals("Files deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void playButtonOpensThePlayerWhoseNextAndPreviousSkipToOtherMp4s() throws Exception {
        // The newest-first order is first.mp4, photo.jpg, last.mp4. Grid position 0 is therefore
        // the mp4 whose page shows a play button.
        File first = file(StoragePaths.statusDir, "first.mp4", 3000);
        file(StoragePaths.statusDir, "photo.jpg", 2000);
        File last = file(StoragePaths.statusDir, "last.mp4", 1000);
        ImageViewerActivity viewer = openFromGrid(page(3).getView().<GridView>findViewById(R.id.grid_view), 0);
        View play = shownPage(viewer.<ViewPager>findViewById(R.id.viewer_pager)).findViewById(R.id.btn_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();

        VideoPlayerActivity player = next(VideoPlayerActivity.class);
        VideoView video = player.findViewById(R.id.bvp_video);
        assertEquals("first.mp4", BetterVideoPlayer.titleView.getText().toString());
        assertEquals(Uri.fromFile(first).toString(), shadowOf(video).getVideoURIString());

        // Next skips photo.jpg and lands on last.mp4; previous goes back to first.mp4.
        player.findViewById(R.id.bvp_next).performClick();
        assertEquals("last.mp4", BetterVideoPlayer.titleView.getText().toString());
        assertEquals(Uri.fromFile(last).toString(), shadowOf(video).getVideoURIString());
        player.findViewById(R.id.bvp_previous).performClick();
        assertEquals("first.mp4", BetterVideoPlayer.titleView.getText().toString());

        // The rotation button asks for landscape orientation.
        player.findViewById(R.id.imageview_rotation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void playerRestoredInANewProcessClosesForWantOfItsList() {
        VideoPlayerActivity.files = null; // as in a new process, where start() never ran
        // Passing a Bundle makes the activity start as if restoring saved state.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup(new Bundle()).get();
        assertTrue(player.isFinishing());
    }
}
