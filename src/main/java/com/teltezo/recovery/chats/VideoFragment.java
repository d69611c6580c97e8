/*
 * Shows the videos found in the video folder and its hidden counterpart in a grid. A tapped video
 * opens in the viewer activity, and a multi-choice action bar offers delete, share and select-all.
 * Taps are counted in shared preferences, and every third tap goes through an interstitial ad
 * first unless the purchase preference reads "Purchased"; that tapped position waits in
 * pendingOpen and pendingPosition until the ad closes or cannot be shown. The list is read again
 * after the viewer or a delete reports back, whenever the action bar closes, and on each
 * visibility change once the view exists.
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

public class VideoFragment extends Fragment {
    TextView emptyView;
    /**
     * Set in onCreateView and null before it, which setUserVisibleHint uses to tell whether the
     * grid and adapter exist yet.
     */
    Context context;
    private FileGridAdapter adapter;
    /**
     * The list the grid shows; reloadFiles assigns a fresh list, and both viewer positions and
     * selected positions index into it.
     */
    private ArrayList<File> files;
    /**
     * Filled only by the action bar callbacks from the adapter's selection, so getSelectedFiles is
     * meant to run only while a selection is active.
     */
    private List<Integer> selectedPositions;
    /**
     * Kept from onCreateActionMode so share, delete and a page switch can close the bar.
     */
    private ActionMode actionMode;
    /**
     * Created only when the purchase check fails, so it stays null for purchased users and
     * showInterstitialAd is reached only behind that check.
     */
    private InterstitialAd interstitialAd;
    /**
     * pendingOpen and pendingPosition carry a tapped position across the ad path, and
     * openPendingViewer consumes them.
     */
    private boolean pendingOpen = false;
    private int pendingPosition = -1;

    /**
     * The flag is cleared before opening, so a later close or load event cannot open the same tap
     * a second time; the callback shows the viewer's message and rereads the folders, since the
     * viewer may have changed files.
     */
    private void openPendingViewer() {
        if (pendingOpen) {
            pendingOpen = false;
            ImageViewerActivity.openViewer(context, files, pendingPosition, new
                    OperationCallback() {
                        @Override
                        public void onComplete(boolean result, String message) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            reloadFiles();
                        }
                    });
        }
    }

    /**
     * An empty string comes back when nothing was stored, and that counts as not purchased.
     */
    private String getPurchaseStatus() {
        SharedPreferences P_SHARED = context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE);
        return P_SHARED.getString("Value", "");
    }

    private int getClickCount() {
        return context.getSharedPreferences("Click_ad", Context.MODE_PRIVATE).getInt("Value", 0);
    }

    /**
     * apply updates the in-memory preferences at once, so the getClickCount right after this call
     * already sees count + 1.
     */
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

    /**
     * Purchased users skip the ad and the waiting tap opens straight away.
     */
    private void showAdIfNotPurchased() {
        if (!getPurchaseStatus().equals("Purchased")) {
            showInterstitialAd();
        } else {
            openPendingViewer();
        }
    }

    /**
     * The ad starts loading here so it has time to be ready by the third tap.
     */
    private void setupViews(View view, Context context) {
        /*Ads*/
        if (!getPurchaseStatus().equals("Purchased")) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(getString(R.string.interstial_adds_keys));
            AdRequest interstitialAdRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(interstitialAdRequest);
            interstitialAd.setAdListener(new VideoAdListener());
        }
        files = FileLoader.loadFiles(StoragePaths.videosDir.getAbsolutePath(),
                StoragePaths.hiddenVideosDir.getAbsolutePath());
        emptyView = view.findViewById(R.id.tv_nofile_details);
        GridView gridView = view.findViewById(R.id.grid_view);
        adapter = new FileGridAdapter(context, files, 1);
        gridView.setAdapter(adapter);

        // Worked example: taps one and two set the counter to 1 and 2 and open directly; tap three
        // makes it 3, goes through the ad path and resets it to 0, so the cycle repeats and
        // survives restarts because it lives in preferences.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                incrementClickCount();
                if (getClickCount() == 3) {
                    pendingOpen = true;
                    pendingPosition = position;
                    showAdIfNotPurchased();
                    // The reset follows the ad request immediately; the viewer for this tap opens
                    // later from the listener or from the not-loaded branch.
                    resetClickCount();
                } else {
                    ImageViewerActivity.openViewer(context, files, position, new OperationCallback() {
                        @Override
                        public void onComplete(boolean result, String message) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            reloadFiles();
                        }
                    });
                }
            }
        });

        // In this mode a long press starts the action bar and later taps check or uncheck items.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The adapter owns the selection and returns the current positions, whose count
                // becomes the bar title.
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle("" + selectedPositions.size());
                Log.e("Position", "" + position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                Log.e("Position", "" + item.getTitle());
                switch (item.getItemId()) {
                    case R.id.delete:
                        confirmDelete(context);
                        return true;
                    case R.id.select_all:
                        selectedPositions = adapter.selectAll();
                        mode.setTitle("" + selectedPositions.size());
                        return true;
                    case R.id.share:
                        shareFiles(context);
                        return true;
                    // Unknown items are still reported as handled.
                    default:
                        return true;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Every close of the bar, from share, delete, cancel or back, rereads the folders.
                reloadFiles();

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }

    /**
     * When no ad is ready, a new load is requested and the viewer opens at once; openPendingViewer
     * clears pendingOpen, so that load finishing later does not pop the ad up for this tap.
     */
    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
            openPendingViewer();
        }
    }

    class VideoAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            openPendingViewer();
        }

        /**
         * A failed load needs no action, because showInterstitialAd already opens the viewer
         * itself whenever no ad is loaded.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdLoaded() {
            // A freshly loaded ad appears only while a tap is waiting; otherwise it stays loaded
            // for the next third tap.
            if (pendingOpen) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Each selected file becomes a content URI; the authority must name the FileProvider the app
     * declares, or getUriForFile throws.
     */
    private void shareFiles(Context context) {
        ArrayList<Uri> filesUri = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            filesUri.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, FileActionUtils.getShareText());
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent, "Share files to.."));
        // Closing the bar right after the chooser starts also reloads the grid through
        // onDestroyActionMode.
        finishActionMode();
    }

    private void confirmDelete(final Context context) {
        FileActionUtils.showConfirmDialog(context, "Confirm!", "Are you sure to delete selected files?",
                "DELETE", "CANCEL", true, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getSelectedFiles runs before finishActionMode, whose close reloads
                        // files, so the positions still index the list the user selected from; any
                        // answer closes the bar.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            FileActionUtils.deleteFiles(context, getSelectedFiles(), new OperationCallback() {
                                @Override
                                public void onComplete(boolean result, String message) {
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
     * Needs the adapter and empty view from setupViews, which is why callers check context first.
     */
    private void reloadFiles() {
        files = FileLoader.loadFiles(StoragePaths.videosDir.getAbsolutePath(),
                StoragePaths.hiddenVideosDir.getAbsolutePath());
        adapter.updateFiles(files);
        FileActionUtils.updateEmptyView(adapter.getCount(), emptyView);
    }

    /**
     * Maps the adapter's positions to files in the current list; positions must come from that
     * same list.
     */
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> selectedFiles = new ArrayList<>();
        for (int position : selectedPositions) {
            selectedFiles.add(files.get(position));
        }
        return selectedFiles;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        context = getContext();
        setupViews(view, context);
        // A page that the pager showed before its view existed loads here what that hint skipped.
        if (getUserVisibleHint()) {
            reloadFiles();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A created page rereads the folders whether it is shown or hidden; only hiding also
        // closes the bar, so a selection does not carry over to another page.
        if (isVisibleToUser && context != null) {
            reloadFiles();
        } else {
            // A null context means onCreateView has not run yet, so there is nothing to reload or
            // close; the pager may show a page before its view.
            if (context != null) {
                reloadFiles();
                finishActionMode();
            }
        }
    }
}
