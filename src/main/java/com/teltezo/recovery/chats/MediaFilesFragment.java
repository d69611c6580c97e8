/*
 * Shows the image files of two storage folders in a grid, opens a viewer on tap, and supports
 * multi-select delete and share. A click count kept in SharedPreferences sends the tap that brings
 * it to three through an interstitial ad unless the stored purchase value is "Purchased": the
 * tap's position is parked in pendingViewerOpen and pendingPosition, and openPendingViewer opens
 * it when the ad closes or at once if no ad is ready. The file list is reloaded when the page
 * visibility changes, when a selection ends, and when the viewer or a delete reports completion.
 * The preference helpers read through the context field, so they need onCreateView to have run.
 */
package com.teltezo.recovery.chats;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.teltezo.recovery.AppActivities.ImageViewerActivity;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.adapters.FileGridAdapter;
import com.teltezo.recovery.callbacks.OperationCallback;
import com.teltezo.recovery.utils.FileActionUtils;
import com.teltezo.recovery.utils.FileLoader;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFilesFragment extends Fragment {

    private FileGridAdapter adapter;
    /**
     * The current list from both image folders; grid positions and selectedPositions index into
     * it, and reloadFiles replaces it together with the adapter's data.
     */
    private ArrayList<File> files;
    private TextView emptyText;
    private ActionMode actionMode;
    /**
     * Taken from the adapter's toggleSelection and selectAll results; null until the first
     * selection.
     */
    private List<Integer> selectedPositions;
    /**
     * Created only when the purchase value is not "Purchased"; null otherwise.
     */
    private InterstitialAd interstitialAd;

    /**
     * Set in onCreateView; null before that, which setUserVisibleHint checks.
     */
    Context context;

    /**
     * True from a parked tap until openPendingViewer runs; it guards both the ad listener and
     * openPendingViewer, so the viewer opens at most once per parked tap.
     */
    private boolean pendingViewerOpen = false;
    /**
     * Grid position of the parked tap; -1 until one has been parked.
     */
    private int pendingPosition = -1;

    /**
     * onAdClosed opens the held-back viewer. onAdLoaded calls show() only while a tap is still pending, so if this
     * fires with nothing waiting, it does nothing.
     */
    class InterstitialListener extends AdListener {
        @Override
        public void onAdClosed() {
            openPendingViewer();
        }

        /**
         * Nothing happens on a load failure; a later third tap requests a new ad.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdLoaded() {
            if (pendingViewerOpen) {
                interstitialAd.show();
            }
        }
    }

    /**
     * The flag is cleared before opening, so a second trigger, such as the ad closing after an
     * immediate open, does nothing. The callback toasts the viewer's message and reloads the grid.
     */
    private void openPendingViewer() {
        if (pendingViewerOpen) {
            pendingViewerOpen = false;

            ImageViewerActivity.openViewer(context, files, pendingPosition, new OperationCallback() {
                @Override
                public void onComplete(boolean success, String message) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    reloadFiles();
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // Both branches reload. Hiding also ends any selection. The context check skips both cases
        // before onCreateView has stored a context, as the pager may show a page before its view.
        if (isVisible && context != null) {
            reloadFiles();
        } else if (context != null) {
            reloadFiles();
            finishActionMode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        // Must be set before initViews, whose purchase check reads preferences through this field.
        context = getContext();
        initViews(view, context);
        // A page that the pager showed before its view existed loads here what that hint skipped.
        if (getUserVisibleHint()) {
            reloadFiles();
        }
        return view;
    }

    private void initViews(View view, final Context context) {
        // A missing purchase value reads as "", so ads are set up by default.
        if (!getPurchaseStatus().equals("Purchased")) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(getString(R.string.interstial_adds_keys));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new InterstitialListener());
        }

        files = FileLoader.loadFiles(StoragePaths.imagesDir.getAbsolutePath(),
                StoragePaths.hiddenImagesDir.getAbsolutePath());
        emptyText = view.findViewById(R.id.tv_nofile_details);
        GridView gridView = view.findViewById(R.id.grid_view);
        adapter = new FileGridAdapter(context, files, 0);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener((parent, view1, position, id) -> {
            // The count is stored before it is checked. Example: from 0, taps one and two store 1
            // and 2 and open the viewer directly; tap three stores 3, is parked, and the count
            // resets to 0.
            incrementClickCount();

            // Every third click goes through the interstitial before the viewer opens
            if (getClickCount() == 3) {
                pendingViewerOpen = true;
                pendingPosition = position;
                showAdIfNeeded();
                resetClickCount();
                return;
            }

            ImageViewerActivity.openViewer(context, files, position, new OperationCallback() {
                @Override
                public void onComplete(boolean success, String message) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    reloadFiles();
                }
            });
        });

        // In modal multi-choice mode a long press starts the action mode and later taps toggle
        // checks, reported to onItemCheckedStateChanged.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The adapter keeps the selection and returns it; the title shows its size.
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle(""+selectedPositions.size());
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Delete and share finish the mode themselves; select all keeps it open with the
                // new count as title.
                switch (item.getItemId()) {
                    case R.id.delete:
                        confirmDelete(context);
                        break;
                    case R.id.share:
                        shareSelectedFiles(context);
                        break;

                    case R.id.select_all:
                        selectedPositions = adapter.selectAll();
                        mode.setTitle(""+selectedPositions.size());
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The grid is reloaded whenever the mode ends, whether by delete, share, back or a
                // page change.
                reloadFiles();
            }
        });
    }

    /**
     * Each selected file becomes a content URI through the FileProvider whose authority is the app
     * package name plus a fixed suffix; getUriForFile throws if that authority or the file's
     * folder is not configured for the provider.
     */
    private void shareSelectedFiles(Context context) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            imageUris.add(FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.putExtra(Intent.EXTRA_TEXT, FileActionUtils.getShareText());
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent, "Share files to.."));
        finishActionMode();
    }

    /**
     * The mode is finished whichever button is pressed. getSelectedFiles runs before
     * finishActionMode, whose reload would replace the list the positions refer to; the reload
     * after deleting comes from the callback.
     */
    private void confirmDelete(final Context context) {

        FileActionUtils.showConfirmDialog(context,"Confirm!", "Are you sure to delete selected files?",
                "DELETE", "CANCEL", true, true,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FileActionUtils.deleteFiles(context, getSelectedFiles(), new OperationCallback() {
                        @Override
                        public void onComplete(boolean success, String message) {
                            reloadFiles();
                        }
                    });
                }
                finishActionMode();
            }
        });

    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Returns "" when never set.
     */
    private String getPurchaseStatus() {
        return context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE).getString("Value", "");
    }

    /**
     * Maps positions through the current files list, so it must run before a reload replaces that
     * list.
     */
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> selectedFiles = new ArrayList<>();
        for (Integer pos : selectedPositions) {
            selectedFiles.add(files.get(pos));
        }
        return selectedFiles;
    }

    /**
     * Kept in preferences, so the count persists between visits; it defaults to 0.
     */
    private int getClickCount() {
        return context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).getInt("Value", 0);
    }

    /**
     * When purchased, the parked tap opens at once without an ad.
     */
    private void showAdIfNeeded() {
        if (!getPurchaseStatus().equals("Purchased")) {
            showInterstitialAd();
        } else {
            openPendingViewer();
        }
    }

    private void incrementClickCount() {
        int count = getClickCount();
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).edit();
        editor.putInt("Value", count + 1);
        editor.apply();
    }

    private void resetClickCount() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).edit();
        editor.putInt("Value", 0);
        editor.apply();
    }

    private void showInterstitialAd() {
        // If isLoaded() is true, the ad is shown and the viewer waits for the listener. Otherwise a new
        // request is made and the viewer opens immediately, so the tap is not lost.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());

            openPendingViewer();
        }
    }

    /**
     * Rereads both folders, hands the list to the adapter and shows the empty text by its count.
     * It needs the adapter from initViews, so callers run it only once the view exists.
     */
    private void reloadFiles() {
        files = FileLoader.loadFiles(StoragePaths.imagesDir.getAbsolutePath(),
                StoragePaths.hiddenImagesDir.getAbsolutePath());
        adapter.updateFiles(files);
        FileActionUtils.updateEmptyView(adapter.getCount(), emptyText);
    }
}
