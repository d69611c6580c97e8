/*
 * Shows the document files found in two storage folders in a grid, opens a tapped file in another
 * app by its extension, and lets the user pick several files to delete or share. setupViews,
 * called from onCreateView, loads the files and wires the grid; the grid's multi-choice mode
 * drives an action mode whose callbacks keep selectedPositions in step with the adapter.
 * getSelectedFiles turns those positions into files for the delete and share actions. reloadFiles
 * rescans both folders and hands the new list to the adapter; it runs after deletion, when the
 * action mode ends and when the page is shown or hidden.
 */
package com.teltezo.recovery.chats;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;

import androidx.core.content.FileProvider;

import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.adapters.DocumentFileAdapter;
import com.teltezo.recovery.callbacks.OperationCallback;
import com.teltezo.recovery.utils.FileActionUtils;
import com.teltezo.recovery.utils.FileLoader;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//DOCUMENT TAB
public class DocumentFilesFragment extends Fragment {
    /**
     * Set from getContext() in onCreateView; setUserVisibleHint uses its null state to tell
     * whether the view has been built yet.
     */
    Context context;
    private DocumentFileAdapter adapter;
    /**
     * Latest scan result; grid positions index into this list.
     */
    private ArrayList<File> files;
    private ActionMode actionMode;
    /**
     * Positions picked in the grid, as returned by the adapter; null until the first item is
     * checked or select all is used, and getSelectedFiles needs it set.
     */
    private List<Integer> selectedPositions;
    private TextView noFilesTextView;

    private void showDeleteConfirmation(Context context) {
        FileActionUtils.showConfirmDialog(context, "Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive (DELETE) button deletes, but either button ends the action
                // mode.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // getSelectedFiles is evaluated here, before finishActionMode below reloads
                    // the list through onDestroyActionMode, so the positions still point at the
                    // files the user picked. Once deleteFiles reports back, success or not, the
                    // list is rescanned.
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
     * Maps each picked position to the file at that index, e.g. positions [0, 2] over [a.pdf,
     * b.zip, c.docx] give [a.pdf, c.docx]; order follows selectedPositions.
     */
    private ArrayList<File> getSelectedFiles() {
        ArrayList<File> selectedFiles = new ArrayList<>();
        for (Integer position : selectedPositions) {
            selectedFiles.add(files.get(position));
        }
        return selectedFiles;
    }

    private void setupViews(View rootView, final Context context) {
        files = FileLoader.loadFiles(StoragePaths.documentsDir.getAbsolutePath(), StoragePaths.hiddenDocumentsDir.getAbsolutePath());
        GridView gridView = rootView.findViewById(R.id.grid_view);
        noFilesTextView = rootView.findViewById(R.id.tv_nofile_details);
        adapter = new DocumentFileAdapter(context, files);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                // The extension is the text after the last dot, e.g. "report.final.pdf" gives
                // "pdf"; a name with no dot gives the whole name, as lastIndexOf returns -1 and
                // the substring starts at 0.
                String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                Intent intent;
                Uri uri;
                // The branches match by contains, in this order, so the first listed type whose
                // text appears in the extension wins. Each builds an ACTION_VIEW intent with a
                // content URI from the app's FileProvider and the matching MIME type; if no app
                // can handle it, startActivity throws and a toast is shown instead.
                if (extension.contains("pdf")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    // The authority must match the FileProvider the app declares; shareFiles
                    // builds the same one.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                    // The grant flag gives the receiving app read access to the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/pdf");
                    try {
                        context.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (extension.contains("docx")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    try {
                        context.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (extension.contains("rar")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/x-rar-compressed");
                    try {
                        context.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (extension.contains("zip")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/zip");
                    try {
                        context.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (extension.contains("apk")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    try {
                        context.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // Any other extension only shows a toast and opens nothing.
                    Toast.makeText(getActivity(), "You cannot open zip file", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
        // Multiple-choice modal mode: a long press starts an action mode and taps then
        // toggle items.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Keeping the mode lets finishActionMode end it from the dialog, share and
                // visibility paths.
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
                Log.e("Position", item.getTitle() + "");
                // Each menu item returns true below, marking the click handled.
                switch (item.getItemId()) {
                    case R.id.delete:
                        showDeleteConfirmation(context);
                        break;
                    case R.id.select_all:
                        // The adapter marks all items and returns the full list of positions,
                        // whose size becomes the title.
                        selectedPositions = adapter.selectAll();
                        mode.setTitle(selectedPositions.size() + "");
                        break;
                    case R.id.share:
                        shareFiles(context);
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Rescans when the action mode ends, so the grid shows the current folder contents
                // after a delete, a share or a cancel.
                reloadFiles();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The adapter toggles the item and returns the current picked positions; their
                // count is the title, e.g. "3" after checking three items.
                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle(selectedPositions.size() + "");
                Log.e("Position", position + "");
            }
        });
    }

    /**
     * Each picked file becomes a content URI for ACTION_SEND_MULTIPLE, sent with the share text
     * and a wildcard type so any matching app is offered in the chooser; the action mode ends once
     * the chooser is started.
     */
    private void shareFiles(Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file));
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, FileActionUtils.getShareText());
        intent.setType("*/*");
        context.startActivity(Intent.createChooser(intent, "Share files to.."));
        finishActionMode();
    }

    /**
     * Both folders are scanned again and the adapter gets the new list; the empty view follows the
     * adapter's new count.
     */
    private void reloadFiles() {
        files = FileLoader.loadFiles(StoragePaths.documentsDir.getAbsolutePath(), StoragePaths.hiddenDocumentsDir.getAbsolutePath());
        adapter.updateFiles(files);
        FileActionUtils.updateEmptyView(adapter.getCount(), noFilesTextView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document, container, false);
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
        // The list is reloaded both when shown and when hidden; either runs only after onCreateView
        // has set context, as the pager may show a page before its view.
        if (isVisibleToUser && context != null) {
            reloadFiles();
        } else if (context != null) {
            reloadFiles();
            // Hiding the page also ends any open selection.
            finishActionMode();
        }
    }
}
