/*
 * Shows the files handed to openViewer in a swipeable pager that starts at the chosen position,
 * and lets the user delete the page in view. openViewer must run before the activity starts,
 * because onCreate reads the static list, position and callback that it sets. A later openViewer
 * call replaces them for every viewer.
 */
package com.teltezo.recovery.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.teltezo.recovery.adapters.ImagePagerAdapter;
import com.teltezo.recovery.callbacks.OperationCallback;
import com.teltezo.recovery.utils.FileActionUtils;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Full-screen pager over a grid's files. The list, position and callback are static, set by
 * openViewer before launching, as VideoPlayerActivity does with its list.
 */
public class ImageViewerActivity extends AppCompatActivity {
    /**
     * The bar that a tap on a page shows or hides (see ImagePagerAdapter).
     */
    public static View controlsView;
    private static List<File> files;
    private static int startPosition;
    private static OperationCallback callback;
    private ViewPager viewPager;

    public static void openViewer(Context context, List<File> fileList, int position, OperationCallback operationCallback) {
        files = fileList;
        startPosition = position;
        callback = operationCallback;
        context.startActivity(new Intent(context, ImageViewerActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_viewer);
        // Published before the adapter is set, so the pages can reach the bar as soon as they are
        // created.
        controlsView = findViewById(R.id.viewer_controls);
        viewPager = findViewById(R.id.viewer_pager);
        viewPager.setAdapter(new ImagePagerAdapter(this, files));
        viewPager.setCurrentItem(startPosition);
        findViewById(R.id.btn_viewer_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The grid reloads through the callback, so the viewer closes once it has reported.
                File shown = files.get(viewPager.getCurrentItem());
                // deleteFiles reports before it returns, so the result reaches the grid's callback
                // and the viewer closes within the same click, even when success is false. That
                // callback is called without a null check, so openViewer needs a non-null one.
                FileActionUtils.deleteFiles(ImageViewerActivity.this, Collections.singletonList(shown), new OperationCallback() {
                    @Override
                    public void onComplete(boolean success, String message) {
                        callback.onComplete(success, message);
                        finish();
                    }
                });
            }
        });
    }
}
