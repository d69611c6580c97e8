/*
 * Lists the audio files found in two storage folders in a RecyclerView, lets the user long-press
 * to pick files in an action mode, and deletes the picked files on a background thread.
 * setupViews, called from onCreateView, loads the files, builds the adapter through showFiles and
 * registers a broadcast receiver that reloads the list; onDestroyView unregisters that receiver.
 * allFiles and selectedFiles are shared with the adapter: updateSelectionState hands both lists to
 * it and redraws after each selection change. Playback in the adapter is stopped before a
 * selection starts and when the page is hidden.
 */
package com.teltezo.recovery.chats;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.adapters.AudioFileAdapter;
import com.teltezo.recovery.utils.FileActionUtils;
import com.teltezo.recovery.utils.FileLoader;
import com.teltezo.recovery.utils.RecyclerItemClickListener;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//AUDIO TAB
public class AudioFilesFragment extends Fragment {
    /**
     * Set from getContext() in onCreateView and used by the dialogs, toasts and adapter; null
     * until then.
     */
    Context context;
    private RecyclerView recyclerView;
    private AudioFileAdapter adapter;
    /**
     * Result of the latest folder scan; showFiles makes allFiles point at this same list.
     */
    private ArrayList<File> fileList;
    private ProgressDialog progressDialog = null;
    private TextView noFilesTextView;
    /**
     * Non-null only while the selection action mode is open; toggleSelection and selectAll do
     * nothing without it.
     */
    private ActionMode actionMode;
    private boolean selectionMode = false;
    private BroadcastReceiver reloadReceiver;
    private List<File> allFiles = new ArrayList<>();
    /**
     * Files picked in the current selection; replaced by a new list when a selection starts or the
     * action mode ends, and passed to the adapter through updateSelectionState.
     */
    private List<File> selectedFiles = new ArrayList<>();
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete asks for confirmation first; the files are removed only if the user taps Yes.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setTitle(Html.fromHtml("")).setMessage("Are you sure you to delete these Audio Files ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    @SuppressLint("StaticFieldLeak")
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog opens in onPreExecute on the main thread, the files
                        // are deleted off it, and onPostExecute closes the dialog and refreshes
                        // the list back on the main thread.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                // An exception from any delete ends the loop early and the files
                                // after it are not tried; onPostExecute still runs, and
                                // removeDeleted's result picks which toast is shown.
                                try {
                                    for (int i = 0; i < selectedFiles.size(); i++) {
                                        if (selectedFiles.get(i).exists()) {
                                            selectedFiles.get(i).delete();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void unused) {
                                super.onPostExecute(unused);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Only the files that are gone leave the list, which is changed
                                // here on the main thread that draws it.
                                boolean allDeleted = FileActionUtils.removeDeleted(selectedFiles, allFiles);
                                adapter.notifyDataSetChanged();
                                FileActionUtils.updateEmptyView(adapter.getItemCount(), noFilesTextView);
                                // Ending the action mode runs onDestroyActionMode, which clears
                                // the selection and redraws the list.
                                finishActionMode();
                                Toast.makeText(context, allDeleted ? "Audio Files deleted successfully." : "Some files could not be deleted.", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // progressDialog is created in setupViews, so it exists by the
                                // time this dialog can be reached.
                                progressDialog.setMessage("Please wait...");
                                progressDialog.show();
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                            }
                        }.execute();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping No ends the action mode and so clears the selection; closing the
                        // dialog with Back keeps the selection, since the dialog is cancelable.
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                // The negative and positive buttons exist only after show(), so this must follow
                // it.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                // Returning true marks the delete click as handled; select_all falls through to
                // return false after selecting.
                return true;
            } else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the action mode ends (after No, after deletion, on an empty selection
            // or when the page is hidden): it leaves selection mode, drops the picked files and
            // redraws the list with nothing marked.
            actionMode = null;
            selectionMode = false;
            selectedFiles = new ArrayList<>();
            updateSelectionState();
            finishActionMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu needs no update.
            return false;
        }
    };


    private void setFiles(List<File> files) {
        allFiles = files;
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void setupViews(View rootView, Context context) {
        // Both audio folders are scanned before the views are wired, so showFiles at the end has a
        // list to display.
        fileList = FileLoader.loadFiles(StoragePaths.audioDir.getAbsolutePath(), StoragePaths.hiddenAudioDir.getAbsolutePath());
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        progressDialog = new ProgressDialog(context);
        noFilesTextView = rootView.findViewById(R.id.tv_nofile_details);
        // The reload receiver is registered only while getActivity() is non-null; on each broadcast it
        // rescans both folders and rebuilds the adapter.
        if (getActivity() != null) {
            getActivity().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    fileList = FileLoader.loadFiles(StoragePaths.audioDir.getAbsolutePath(), StoragePaths.hiddenAudioDir.getAbsolutePath());
                    showFiles(fileList);
                }
            }, new IntentFilter("com.whatsdelete.view.deleted.message.recovery_reload_data"));
        }
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // A plain tap only changes the selection while selection mode is on; otherwise it
                // does nothing here.
                if (selectionMode) {
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // The adapter stays null if the first scan returned null, since showFiles then
                // skips building it.
                if (adapter != null) {
                    adapter.stopPlayback();
                }
                // The first long press starts a fresh selection and the action mode;
                // toggleSelection then marks the pressed item, so the count starts at 1. A long
                // press during a selection just toggles that item.
                if (!selectionMode) {
                    selectedFiles = new ArrayList<>();
                    selectionMode = true;
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }
                toggleSelection(position);
            }
        }));
        showFiles(fileList);
    }

    /**
     * position indexes allFiles, the list the adapter draws. The title shows the count of picked
     * files, e.g. picking two files shows "2"; unpicking both sets an empty title, which ends the
     * action mode and clears the selection through onDestroyActionMode.
     */
    private void toggleSelection(int position) {
        if (actionMode != null) {
            if (selectedFiles.contains(allFiles.get(position))) {
                selectedFiles.remove(allFiles.get(position));
            } else {
                selectedFiles.add(allFiles.get(position));
            }
            if (selectedFiles.size() > 0) {
                actionMode.setTitle(selectedFiles.size() + "");
            } else {
                actionMode.setTitle("");
            }
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            updateSelectionState();
        }
    }

    private void updateSelectionState() {
        // Hands the adapter the same list objects held here, then redraws every row.
        adapter.selectedFiles = selectedFiles;
        adapter.files = allFiles;
        adapter.notifyDataSetChanged();
    }

    /**
     * A null list leaves the current adapter and list as they are. Otherwise allFiles becomes the
     * given list and a new adapter replaces the old one, taking the current selectedFiles.
     */
    private void showFiles(List<File> audioFiles) {
        if (audioFiles != null) {
            setFiles(audioFiles);
            adapter = new AudioFileAdapter(context, audioFiles, allFiles, selectedFiles);
            recyclerView.setAdapter(adapter);
            FileActionUtils.updateEmptyView(adapter.getItemCount(), noFilesTextView);
        }
    }

    /**
     * Adds each listed file not yet picked, so no file is added twice; the title then shows the
     * size of allFiles.
     */
    private void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < allFiles.size(); i++) {
                if (!selectedFiles.contains(allFiles.get(i))) {
                    selectedFiles.add(allFiles.get(i));
                }
            }
            if (selectedFiles.size() > 0) {
                actionMode.setTitle(allFiles.size() + "");
            } else {
                actionMode.setTitle("");
            }
            updateSelectionState();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        // context must be set before setupViews, because showFiles builds the adapter from this
        // field rather than from the parameter.
        context = getContext();
        setupViews(view, context);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reload receiver belongs to this view; the next onCreateView registers a new one.
        if (reloadReceiver != null) {
            getActivity().unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page ends any selection and stops playback; the adapter check covers a hint
        // that arrives before onCreateView has built it.
        if (!isVisibleToUser) {
            finishActionMode();
            if (adapter != null) {
                adapter.stopPlayback();
            }
        }
    }
}
