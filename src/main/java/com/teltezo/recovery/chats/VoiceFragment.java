/*
 * Lists voice notes from the voice-note folder and its hidden counterpart in a RecyclerView, with
 * playback handled by the adapter. A long press stops playback, opens a contextual action bar and
 * starts selection; further taps toggle items while selection mode lasts, and the bar offers
 * select-all and delete. Selection is kept here in selectedFiles and pushed into the adapter's
 * public fields by refreshAdapter. Delete asks for confirmation, removes files on a background
 * task behind a progress dialog, then drops removed notes from allFiles. The list is rebuilt on
 * the app's reload broadcast and when the page becomes visible; the receiver lives with the view.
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

public class VoiceFragment extends Fragment {
    Context context;
    private ProgressDialog progressDialog;
    /**
     * True from the first long press until the bar is destroyed; plain taps toggle items only
     * while it is set.
     */
    private boolean selectionMode = false;
    private RecyclerView recyclerView;
    /**
     * The list the adapter shows and the index space for tapped positions; setFiles stores the
     * caller's list itself, not a copy.
     */
    private List<File> allFiles = new ArrayList<>();
    /**
     * Replaced by a new empty list when selection starts and when the bar closes, so
     * refreshAdapter must hand the new list to the adapter each time.
     */
    private List<File> selectedFiles = new ArrayList<>();
    private AudioFileAdapter adapter;
    private ArrayList<File> files;
    private TextView emptyView;
    /**
     * Null whenever no bar is open; toggleSelection and selectAll do nothing then.
     */
    private ActionMode actionMode;
    private BroadcastReceiver reloadReceiver;
    /**
     * One callback object, reused by every action bar a long press starts.
     */
    private ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                // From API 21 the dialog uses the light Material alert theme; older devices get
                // the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to delete these Voice Notes ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // onPreExecute shows the progress dialog on the main thread,
                                // doInBackground deletes off it, and onPostExecute updates the
                                // list back on the main thread.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            // Any exception ends the loop quietly, and
                                            // onPostExecute runs either way.
                                            for (int i = 0; i < selectedFiles.size(); i++) {
                                                File file = selectedFiles.get(i);
                                                // Notes already gone are skipped rather than counted
                                                // as failures here.
                                                if (file.exists()) {
                                                    file.delete();
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // Only the notes that are gone leave the list, which is
                                        // changed here on the main thread that draws it.
                                        boolean allDeleted = FileActionUtils.removeDeleted(selectedFiles, allFiles);
                                        adapter.notifyDataSetChanged();
                                        FileActionUtils.updateEmptyView(adapter.getItemCount(), emptyView);
                                        // removeDeleted has to run before this, because closing
                                        // the bar replaces selectedFiles with an empty list.
                                        finishActionMode();
                                        Toast.makeText(context, allDeleted ? "Voice Notes deleted successfully." : "Some files could not be deleted.", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // The dialog cannot be dismissed, so the list stays
                                        // covered until the delete finishes.
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }
                                }.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining closes the bar, which discards the selection.
                                finishActionMode();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Buttons exist only after show, so the colors are set after it; back cancels the
                // dialog but an outside touch does not.
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));

                return true;
            } else {
                // Select-all, like any other item here, returns false.
                if (item.getItemId() == R.id.select_all) {
                    selectAll();
                }
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets selection mode and hands the adapter an empty selection, which clears the
            // highlights.
            actionMode = null;
            selectionMode = false;
            selectedFiles = new ArrayList<>();
            refreshAdapter();
            finishActionMode();
        }
    };

    private void setFiles(List<File> files) {
        this.allFiles = files;
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Runs once per created view; the first list comes from the two voice-note folders.
     */
    private void setupViews(View view, Context context) {

        files = FileLoader.loadFiles(StoragePaths.voiceNotesDir.getAbsolutePath(),
                StoragePaths.hiddenVoiceNotesDir.getAbsolutePath());
        // One progress dialog per view, reused by every delete.
        progressDialog = new ProgressDialog(context);
        emptyView = view.findViewById(R.id.tv_nofile_details);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        if (getActivity() != null) {
            // Registered on the activity only when attached; the field keeps it for onDestroyView.
            getActivity().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    files = FileLoader.loadFiles(StoragePaths.voiceNotesDir.getAbsolutePath(),
                            StoragePaths.hiddenVoiceNotesDir.getAbsolutePath());
                    showFiles(files);
                }
            }, new IntentFilter("com.whatsdelete.view.deleted.message.recovery_reload_data"));
        }
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Plain taps matter here only during selection.
                if (selectionMode) {
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Playback stops before selection starts so no note keeps playing under the bar.
                if (adapter != null) {
                    adapter.stopPlayback();
                }
                // Only the first long press opens the bar; later long presses just toggle like
                // taps.
                if (!selectionMode) {
                    selectedFiles = new ArrayList<>();
                    selectionMode = true;
                    actionMode = getActivity().startActionMode(actionCallback);
                }
                toggleSelection(position);
            }
        }));
        showFiles(files);
    }

    /**
     * Worked example: selecting note A gives title "1"; tapping A again empties the selection, the
     * title becomes empty, and the bar finishes, which resets selection mode.
     */
    private void toggleSelection(int position) {
        if (actionMode != null) {
            if (selectedFiles.contains(allFiles.get(position))) {
                selectedFiles.remove(allFiles.get(position));
            } else {
                selectedFiles.add(allFiles.get(position));
            }
            if (selectedFiles.size() > 0) {
                actionMode.setTitle("" + selectedFiles.size());
            } else {
                actionMode.setTitle("");
            }
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            refreshAdapter();
        }
    }

    /**
     * Points the adapter at the current selection and list objects, since both fields may have
     * been replaced.
     */
    private void refreshAdapter() {
        adapter.selectedFiles = selectedFiles;
        adapter.files = allFiles;
        adapter.notifyDataSetChanged();
    }

    /**
     * A null list leaves the old adapter in place; otherwise a new adapter is built with the
     * current selection.
     */
    private void showFiles(List<File> files) {
        if (files != null) {
            setFiles(files);
            adapter = new AudioFileAdapter(context, files, allFiles, selectedFiles);
            recyclerView.setAdapter(adapter);
            FileActionUtils.updateEmptyView(adapter.getItemCount(), emptyView);
        }
    }

    /**
     * Contains-checks keep the selection free of duplicates. Example: with 5 notes and 2 selected,
     * 3 are added and the title reads "5"; an empty list leaves the title empty.
     */
    private void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < allFiles.size(); i++) {
                if (!selectedFiles.contains(allFiles.get(i))) {
                    selectedFiles.add(allFiles.get(i));
                }
            }
            actionMode.setTitle(selectedFiles.size() > 0 ? "" + allFiles.size() : "");
            refreshAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice, container, false);
        // context is set before setupViews, which the adapter and reload checks rely on.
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
        // When isVisibleToUser is false, the selection and its bar are dropped. When it is true,
        // the voice note folders are read again, once onCreateView has made the list: the pager
        // may show a page before its view.
        if (!isVisibleToUser) {
            // Hiding also stops any note that is playing.
            finishActionMode();
            if (adapter != null) {
                adapter.stopPlayback();
            }
        } else if (context != null) {
            // A fresh read also builds a new adapter through showFiles.
            files = FileLoader.loadFiles(StoragePaths.voiceNotesDir.getAbsolutePath(),
                    StoragePaths.hiddenVoiceNotesDir.getAbsolutePath());

            showFiles(files);
        }
    }
}
