/*
 * Shows the chats stored for other apps as a list sorted newest first, and lets the user open one
 * or select several and erase them. loadChats reads the titles from DatabaseHelper on a background
 * thread, sorts them by their date string, points visibleChats at the result, and on the main
 * thread builds a new OtherChatAdapter over those lists and the cached file paths. A long press
 * starts an action mode whose static handle currentActionMode is shared with the pull-to-refresh
 * listener, the broadcast receiver and updateEmptyState. These skip reloads or end the mode while
 * it is active. The selection lists are handed to the adapter on every change so it can mark rows.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltezo.recovery.AppActivities.OpenSingleChatActivityOther;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.adapters.OtherChatAdapter;
import com.teltezo.recovery.database.DatabaseHelper;
import com.teltezo.recovery.database.StringPair;
import com.teltezo.recovery.utils.RecyclerItemClickListener;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChatListFragment extends Fragment {
    /**
     * Rows from getOtherAppTitles, replaced by each loadChats on its background thread. getFirst
     * is the key passed to the delete calls and getSecond is the date string used for sorting. It
     * stays null until the first load finishes.
     */
    private List<StringPair> chatItems;

    private RecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    /**
     * The last listing of the cache directory, used only to fill chatPaths.
     */
    private File[] chatFiles;
    /**
     * Absolute paths of the cached files, rebuilt by loadChatPaths and passed to each new adapter.
     */
    private ArrayList<String> chatPaths;
    private DatabaseHelper dbHelper;

    /**
     * True from the long press that starts a selection until onDestroyActionMode; while true, a
     * tap toggles a row instead of opening the chat.
     */
    private boolean selectionMode;
    /**
     * Static, so it is shared by every instance of this fragment. Non-null means a selection is in
     * progress, and reloads from the pull gesture or the broadcast are skipped then.
     */
    public static ActionMode currentActionMode;

    private OtherChatAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Chats picked in the action mode. It is replaced by a new list when a long press starts a
     * mode and when the mode ends, and it is shared with the adapter by reference.
     */
    private List<StringPair> selectedChats;
    /**
     * The list whose positions match the rows, so toggleSelection can index it with the adapter
     * position.
     */
    private List<StringPair> visibleChats;
    private ProgressDialog progressDialog;
    /**
     * Scratch fields written by the sort comparator on the background thread.
     */
    private Date firstDate, secondDate;
    /**
     * Registered in initViews, unregistered and cleared in onDestroyView.
     */
    private BroadcastReceiver reloadReceiver;

    /**
     * The path and selection lists start empty so the selection code can use them at once;
     * chatItems stays null until the first load.
     */
    public ChatListFragment() {
        chatPaths = new ArrayList<>();
        selectionMode = false;
        visibleChats = new ArrayList<>();
        selectedChats = new ArrayList<>();
        progressDialog = null;
    }

    /**
     * Makes visibleChats the same list object as chatItems, not a copy, so both refer to the
     * freshly sorted rows.
     */
    private void syncVisibleChats() {
        visibleChats = chatItems;
    }

    /**
     * Paths are read before the first loadChats, and the progress dialog is created before any
     * delete can use it. loadChats runs asynchronously, so the updateEmptyState call at the end
     * may still see the previous adapter or none; the call in onPostExecute sets the empty view
     * from the new data.
     */
    private void initViews(View view) {
        dbHelper = new DatabaseHelper(getContext());
        loadChatPaths();

        recyclerView = view.findViewById(R.id.rw_chat_titles);
        emptyLayout = view.findViewById(R.id.hide_layout);
        swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        progressDialog = new ProgressDialog(getContext());
        loadChats();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onRefresh() {
                // While chats are selected the list is not reloaded; the spinner is only stopped.
                if (currentActionMode == null)
                    loadChats();
                else if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int i) {
                // In selection mode a tap adds or removes the row instead of opening it.
                if (selectionMode) {
                    toggleSelection(i);
                    return;
                }
                Intent intent = new Intent(getActivity(), OpenSingleChatActivityOther.class);
                intent.putExtra("title", adapter.getChatTitle(i));
                // findMediaPath gives either a String or a number, and both go under the same
                // "user_icon" extra; anything that isn't a String is unboxed as an int.
                Object path = adapter.findMediaPath(adapter.getChatTitle(i));
                if (path instanceof String) {
                    intent.putExtra("user_icon", (String) path);
                } else {
                    intent.putExtra("user_icon", (int) (path));
                }

                // A failure to start the chat screen is swallowed, so the tap then does nothing.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }

            @Override
            public void onItemLongClick(View view, int i) {
                // Only the long press that begins a selection starts the mode with a fresh list;
                // later long presses just toggle, like a tap.
                if (!selectionMode) {
                    selectedChats = new ArrayList<>();
                    selectionMode = true;
                    currentActionMode = getActivity().startActionMode(actionCallback);
                }
                toggleSelection(i);
            }
        }));
        // Reloads when the matching broadcast arrives, unless a selection is in progress. With no
        // context (fragment detached) no receiver is registered.
        if (getContext() != null) {
            getContext().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (currentActionMode == null)
                        loadChats();
                }
            }, new IntentFilter("com.whatsdelete.view.deleted.message.recovery.USER_ACTION_OTHER"));
        }

        updateEmptyState();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_other_noti, viewGroup, false);
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reload receiver belongs to this view; the next onCreateView registers a new one.
        if (reloadReceiver != null) {
            getContext().unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
    }

    /**
     * Becoming visible updates the empty view, which also ends any selection; becoming hidden ends
     * the selection directly.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            updateEmptyState();
        } else if (currentActionMode != null) {
            currentActionMode.finish();
        }
    }

    /**
     * Shows emptyLayout when the adapter has no rows and hides it otherwise; with no adapter yet
     * the visibility is left as it is. It also ends any open action mode, so each finished reload
     * and each showing of the page clears the selection.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        if (currentActionMode != null) {
            currentActionMode.finish();
        }
    }

    /**
     * Works only while an action mode exists. The title is the number of selected chats; removing
     * the last one sets it to "" and the mode is finished. Example: with two selected, tapping one
     * gives "1", and tapping the other gives "" and ends the mode.
     */
    private void toggleSelection(int i) {
        if (currentActionMode != null) {
            if (selectedChats.contains(visibleChats.get(i))) {
                selectedChats.remove(visibleChats.get(i));
            } else {
                selectedChats.add(visibleChats.get(i));
            }
            if (selectedChats.size() > 0) {
                currentActionMode.setTitle("" + selectedChats.size());
            } else {
                currentActionMode.setTitle("");
            }
            if (currentActionMode.getTitle().equals("")) {
                currentActionMode.finish();
            }
            updateAdapter(i);
        }
    }

    /**
     * Hands the current lists to the adapter and redraws only row i.
     */
    private void updateAdapter(int i) {
        this.adapter.selectedChats = this.selectedChats;
        this.adapter.visibleChats = this.visibleChats;
        this.adapter.notifyItemChanged(i);
    }

    /**
     * Same hand-over as updateAdapter but redraws every row, for changes that touch many rows at
     * once.
     */
    private void refreshAdapter() {
        this.adapter.selectedChats = this.selectedChats;
        this.adapter.visibleChats = this.visibleChats;
        this.adapter.notifyDataSetChanged();
    }

    private void selectAllChats() {
        if (currentActionMode != null) {
            // The loop and the title follow visibleChats, the rows shown, even while a reload has
            // already replaced chatItems. The title is the total count, for example 7 chats gives "7".
            for (int i = 0; i < visibleChats.size(); i++) {
                if (!selectedChats.contains(visibleChats.get(i))) {
                    selectedChats.add(visibleChats.get(i));
                }
            }
            currentActionMode.setTitle(selectedChats.size() > 0 ? String.valueOf(visibleChats.size()) : "");
            refreshAdapter();
        }
    }

    /**
     * Drives the selection mode started by a long press: its menu offers delete and select all.
     */
    private android.view.ActionMode.Callback actionCallback = new android.view.ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
            // Returning false tells the system the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
            // Delete first asks for confirmation; on Yes the title and messages of every selected
            // chat are removed off the main thread, then the list reloads. The action mode stays
            // open meanwhile, and the reload ends it through updateEmptyState.
            if (menuItem.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                builder.setTitle(Html.fromHtml("")).setMessage("Are you sure you to erase chat ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("StaticFieldLeak")
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An exception in the loop is swallowed and stops it: chats before the
                        // failing one stay deleted, and the list still reloads.
                        new android.os.AsyncTask<Void, Void, Void>() {
                            @Override
                            public Void doInBackground(Void... voidArr) {
                                try {
                                    for (int i = 0; i < selectedChats.size(); i++) {
                                        dbHelper.deleteOtherAppTitle(selectedChats.get(i).getFirst());
                                        dbHelper.deleteOtherAppMessages(selectedChats.get(i).getFirst());
                                    }
                                } catch (Exception e) {
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void voidR) {
                                super.onPostExecute(voidR);
                                // A screen destroyed meanwhile (the phone turned) has no context,
                                // and its dialog's window is gone although isShowing() still says
                                // true: neither the dismiss nor the toast can run.
                                if (progressDialog != null && progressDialog.isShowing() && getContext() != null) {
                                    progressDialog.dismiss();
                                }
                                loadChats();
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), "Chat Erased", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onPreExecute() {
                                super.onPreExecute();
                                // Made non-cancelable so it stays up until onPostExecute dismisses
                                // it.
                                progressDialog.setMessage("Please wait...");
                                progressDialog.show();
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);
                            }
                        }.execute();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                // getButton only returns the buttons after show(), which is why the colours are
                // set here.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                return true;
            } else if (menuItem.getItemId() == R.id.select_all) {
                // Select all keeps the mode open and only changes its title and the marked rows.
                selectAllChats();
                return false;
            } else {
                return false;
            }
        }

        // Runs however the mode ends: back, the last deselect, or updateEmptyState. It clears the
        // static handle so reloads are allowed again, then redraws the rows with nothing selected.
        @Override
        public void onDestroyActionMode(android.view.ActionMode actionMode) {
            currentActionMode = null;
            selectionMode = false;
            selectedChats = new ArrayList<>();
            refreshAdapter();
        }
    };

    /**
     * Rebuilt from scratch on each call, so files gone from the cache drop out.
     */
    public void loadChatPaths() {
        chatPaths = new ArrayList<>();
        File folder = new File(StoragePaths.cacheDir.getPath());
        // If the cache path is missing, not a directory or can't be listed, chatPaths stays empty.
        if (folder.isDirectory()) {
            chatFiles = folder.listFiles();
            if (chatFiles != null) {
                for (File cachedFile : chatFiles) {
                    chatPaths.add(cachedFile.getAbsolutePath());
                }
            }
        }

    }

    /**
     * Each call starts its own task. onPreExecute shows the spinner and rereads the paths on the
     * main thread, doInBackground fetches and sorts the titles, and onPostExecute replaces the
     * adapter entirely, then updates the empty view.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadChats() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voidArr) {
                chatItems = dbHelper.getOtherAppTitles();
                Collections.sort(chatItems, new Comparator<StringPair>() {
                    @Override
                    public int compare(StringPair o1, StringPair o2) {
                        // Dates are compared in the form "yyyy-MM-dd HH:mm:ss.SSS". A date that
                        // doesn't read counts as the oldest, and a missing one sorts after all dates.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                        if (o1.getSecond() == null || o2.getSecond() == null) {
                            // Example: o1 dated and o2 null gives Boolean.compare(false, true) =
                            // -1, so o1 sorts first; two nulls give 0 and keep their order.
                            return Boolean.compare(o1.getSecond() == null, o2.getSecond() == null);
                        } else {
                            try {
                                firstDate = sdf.parse(o1.getSecond());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                // Date(0) is the epoch, earlier than any real date, so the row
                                // goes to the end of the dated rows.
                                firstDate = new Date(0);
                            }

                            try {
                                secondDate = sdf.parse(o2.getSecond());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                secondDate = new Date(0);
                            }
                            // The arguments are reversed, so later dates come first.
                            return secondDate.compareTo(firstDate);
                        }

                    }
                });
                syncVisibleChats();
                return null;
            }

            @Override
            protected void onPostExecute(Void voidR) {
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                try {
                    // A new adapter and layout manager are set on every load; any exception here
                    // is swallowed and the empty-state update still runs.
                    adapter = new OtherChatAdapter(getActivity(), chatItems, chatPaths, visibleChats, selectedChats);
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
                    recyclerView.setAdapter(adapter);
                } catch (Exception e) {
                }
                updateEmptyState();
                super.onPostExecute(voidR);
            }

            @Override
            protected void onPreExecute() {
                if (!swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(true);
                loadChatPaths();
                super.onPreExecute();
            }

        }.execute();
    }
}
