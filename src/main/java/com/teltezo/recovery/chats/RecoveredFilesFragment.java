/*
 * Shows the files from the status folder and its hidden counterpart in a grid, and opens
 * ImageViewerActivity over the whole list when a file is tapped. A tap counter kept in
 * SharedPreferences carries over between sessions and sends every third tap to the interstitial ad
 * path for users without the stored "Purchased" marker. That tap is held in pendingViewerOpen and
 * pendingPosition until the ad closes or turns out not to be loaded. Long-press starts a
 * multi-select action mode whose delete, share and select-all actions work through
 * selectedPositions. Viewer callbacks, deletions, the end of the action mode and visibility
 * changes all reload the list from disk.
 */
package com.teltezo.recovery.chats;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class RecoveredFilesFragment extends Fragment {

    private InterstitialAd interstitialAd;
    /**
     * Set in onCreateView. setUserVisibleHint also treats it as the sign that the view and adapter
     * exist.
     */
    Context context;
    TextView emptyView;
    private ActionMode actionMode;
    private FileGridAdapter adapter;
    /**
     * The list of positions returned by the adapter; it stays null until the first selection or
     * select-all.
     */
    private List<Integer> selectedPositions;
    /**
     * Replaced on every reload. The current list is what the viewer receives and what
     * getSelectedFiles indexes into.
     */
    private ArrayList<File> files;
    /**
     * Raised by the third tap of a cycle and cleared by showPendingImageViewer, which opens the
     * viewer at pendingPosition.
     */
    private boolean pendingViewerOpen = false;
    private int pendingPosition = -1;

    /**
     * onAdClosed opens the held-back viewer. onAdLoaded calls show() only while an opening is still pending.
     */
    class InterstitialAdListener extends AdListener {
        public void onAdClosed() {
            showPendingImageViewer();
        }

        public void onAdFailedToLoad(int errorCode) {
        }

        public void onAdLoaded() {
            if (pendingViewerOpen) {
                interstitialAd.show();
            }
        }
    }

    /**
     * The flag is cleared before opening, so onAdClosed and the direct call in showInterstitialAd
     * together open the viewer at most once for each pending tap.
     */
    private void showPendingImageViewer() {
        if (pendingViewerOpen) {
            pendingViewerOpen = false;
            ImageViewerActivity.openViewer(context,
                    files,
                    pendingPosition,
                    new OperationCallback() {
                        public void onComplete(boolean success, String message) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            // The grid is rebuilt from disk after the viewer reports back, so any
                            // change made there shows up.
                            reloadFiles();
                        }
                    });
        }
    }

    /**
     * Only the positive button deletes. Either button then ends the action mode, whose
     * onDestroyActionMode reloads the grid as well.
     */
    private void confirmDelete(final Context context) {
        FileActionUtils.showConfirmDialog(context,
                "Confirm!",
                "Are you sure to delete selected files?",
                "DELETE",
                "CANCEL",
                true,
                true,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The selection is read when the button is pressed, not when the
                            // dialog was opened.
                            FileActionUtils.deleteFiles(context,
                                    getSelectedFiles(),
                                    new OperationCallback() {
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
     * A missing entry returns the empty default, which never equals "Purchased", so the user is
     * handled as not purchased.
     */
    private String getPurchaseValue() {
        return context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE)
                .getString("Value", "");
    }

    /**
     * Maps each selected position to the file at that index of the current list, in selection
     * order; for example, positions [2, 0] give file 2 and then file 0.
     */
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> selectedFiles = new ArrayList<>();
        for (Integer selectedPosition : selectedPositions) {
            selectedFiles.add(files.get(selectedPosition));
        }
        return selectedFiles;
    }

    private int getClickCount() {
        return context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE)
                .getInt("Value", 0);
    }

    /**
     * Only users without the Purchased marker reach showInterstitialAd. initViews creates
     * interstitialAd under the same check.
     */
    private void maybeShowInterstitial() {
        if (!getPurchaseValue().equals("Purchased")) {
            showInterstitialAd();
        }
    }

    private void initViews(final View view, final Context context) {
        // Ad setup is skipped for purchasers, so interstitialAd stays null for them.
        if (!getPurchaseValue().equals("Purchased")) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(getString(R.string.interstial_adds_keys));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new InterstitialAdListener());
        }

        // Lists the status folder together with its hidden counterpart.
        files = FileLoader.loadFiles(StoragePaths.statusDir.getAbsolutePath(),
                StoragePaths.hiddenStatusDir.getAbsolutePath());

        emptyView = view.findViewById(R.id.tv_nofile_details);

        GridView gridView = view.findViewById(R.id.grid_view);
        adapter = new FileGridAdapter(context, files, 3);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view,
                                            int position,
                                            long id) {
                        // The counter is raised before it is read, so it runs 1, 2, 3 and the
                        // third tap matches. apply() updates the in-memory preferences at once, so
                        // getClickCount sees the new value straight away.
                        incrementClickCount();
                        // Every third click shows an interstitial before opening the viewer
                        if (getClickCount() == 3) {
                            pendingViewerOpen = true;
                            pendingPosition = position;
                            maybeShowInterstitial();
                            // The counter goes back to 0 right after the ad path starts, so the
                            // next two taps open the viewer directly.
                            resetClickCount();
                            return;
                        }
                        // Taps one and two of each cycle take this direct path.
                        ImageViewerActivity.openViewer(context,
                                files,
                                position,
                                new OperationCallback() {
                                    public void onComplete(boolean success, String message) {
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                        reloadFiles();
                                    }
                                });
                    }
                });

        // In modal multi-choice mode a long press starts the action mode, and every check change
        // calls onItemCheckedStateChanged.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
                // Every exit from the mode rebuilds the grid from disk, including after a delete
                // or a share.
                reloadFiles();
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Kept so that confirmDelete, shareSelectedFiles and setUserVisibleHint can close
                // the mode through finishActionMode.
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.e("Position", "" + item.getTitle());
                switch (item.getItemId()) {
                    case R.id.delete:
                        confirmDelete(context);
                        break;
                    case R.id.share:
                        shareSelectedFiles(context);
                        break;
                    case R.id.select_all:
                        // Replaces the selection with the adapter's full list, so the title shows
                        // the total count, for example "12".
                        selectedPositions = adapter.selectAll();
                        mode.setTitle(String.valueOf(selectedPositions.size()));
                        break;
                }
                // Returning true for every item, handled or not, consumes the click.
                return true;
            }

            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The adapter owns the selection state, and its returned list replaces ours so the
                // title count stays right, for example "3" after three checks.
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle(String.valueOf(selectedPositions.size()));
                Log.e("Position", "" + position);
            }
        });
    }

    /**
     * Reads, adds one and writes back to the same preferences file that getClickCount and
     * resetClickCount use.
     */
    private void incrementClickCount() {
        int count = getClickCount();
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad",
                Context.MODE_PRIVATE).edit();
        editor.putInt("Value", count + 1);
        editor.apply();
    }

    private void resetClickCount() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Click_ad",
                Context.MODE_PRIVATE).edit();
        editor.putInt("Value", 0);
        editor.apply();
    }

    private void shareSelectedFiles(Context context) {
        ArrayList<Uri> shareFiles = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            shareFiles.add(FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName()
                            + ".my.package.name.provider",
                    file));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFiles);
        shareIntent.putExtra(Intent.EXTRA_TEXT, FileActionUtils.getShareText());
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent, "Share files to.."));
        // The action mode is closed as soon as the chooser is launched.
        finishActionMode();
    }

    /**
     * When isLoaded() reports true, show() is called and the viewer waits for the listener. Otherwise a new
     * ad is requested and the viewer opens right away, so the tap is never lost.
     */
    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return;
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
        showPendingImageViewer();
    }

    /**
     * Reloads the list, hands it to the adapter, then shows or hides the empty-state text based on
     * the adapter's count.
     */
    private void reloadFiles() {
        files = FileLoader.loadFiles(StoragePaths.statusDir.getAbsolutePath(),
                StoragePaths.hiddenStatusDir.getAbsolutePath());
        adapter.updateFiles(files);
        FileActionUtils.updateEmptyView(adapter.getCount(), emptyView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        // context is assigned before initViews because the preference reads, ad setup and
        // listeners all use it.
        context = getContext();
        initViews(view, context);
        // A page that the pager showed before its view existed loads here what that hint skipped.
        if (getUserVisibleHint()) {
            reloadFiles();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both cases wait for onCreateView to set context, as the pager may show a page before its
        // view.
        if (isVisibleToUser && context != null) {
            reloadFiles();
            return;
        }
        // When the page is hidden, the list is refreshed as well and any open selection mode is
        // closed.
        if (context != null) {
            reloadFiles();
            finishActionMode();
        }
    }
}
