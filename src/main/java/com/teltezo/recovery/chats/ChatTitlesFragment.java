/*
 * Lists chat titles read from a database, newest first, and lets the user open one or long-press
 * to select several and delete them through a contextual action mode. loadChats runs an AsyncTask
 * that reads and sorts the titles on a worker thread, then builds a new ChatListAdapter on the
 * main thread from the sorted list, the cache file paths and the shared selection list.
 * Swipe-to-refresh and a broadcast receiver start the same reload, but only while no action mode
 * is open. Selection state lives in selectedChats and the static actionMode, and ending the mode
 * clears both. When no purchase flag is stored, an interstitial ad follows each deletion.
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
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.teltezo.recovery.AppActivities.OpenSingleChatActivity;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.adapters.ChatListAdapter;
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

public class ChatTitlesFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment. Non-null means selection mode is
     * open, and reloads are skipped while it is set; onDestroyActionMode sets it back to null.
     */
    public static ActionMode actionMode;
    Context context;
    private ChatListAdapter chatAdapter;
    private RecyclerView chatRecycler;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout emptyLayout;
    /**
     * Scratch fields written by the sort comparator on the background thread.
     */
    private Date firstDate, secondDate;
    private DatabaseHelper database;
    private boolean inSelectionMode = false;
    /**
     * Indexed by adapter position in toggleSelection and selectAll; after each load it is the same
     * object as chats.
     */
    private List<StringPair> allChats = new ArrayList<>();
    /**
     * Replaced with a new list when selection mode starts or ends, so the refresh methods hand the
     * current list to the adapter again.
     */
    private List<StringPair> selectedChats = new ArrayList<>();
    private List<StringPair> chats;
    /**
     * Absolute paths of the files in the cache folder, passed to the adapter; loadFiles rebuilds
     * it.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    private File files[];
    private ProgressDialog progressDialog = null;
    /**
     * Stays true once set, so every later ad load that finishes is shown as soon as onAdLoaded
     * fires.
     */
    private boolean showAdOnLoad = false;
    private InterstitialAd interstitialAd;
    /**
     * Registered in initViews and unregistered in onDestroyView.
     */
    private BroadcastReceiver reloadReceiver;

    public ChatTitlesFragment() {
    }

    private void syncChatList() {
        // allChats and chats become the same list object, so an adapter position indexes the same
        // entry in both; selection code reads allChats.
        allChats = chats;
    }

    /**
     * A new list is built before the scan, so a missing folder or a null listFiles result leaves
     * it empty rather than stale; an adapter built earlier keeps its old list.
     */
    private void loadFiles() {
        filePaths = new ArrayList<>();
        File mFolder = new File(StoragePaths.cacheDir.getPath());
        if (mFolder.isDirectory()) {
            files = mFolder.listFiles();
            if (files != null) {
                for (File file : files)
                    filePaths.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * A missing key yields the default value, which fails the callers' "Purchased" check, so ads
     * stay on.
     */
    private String getPurchaseStatus() {
        SharedPreferences prefs = context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE);
        String value = prefs.getString("Value", "");
        return value;
    }

    /**
     * Depends on initViews having created interstitialAd under the same purchase check.
     */
    private void showAdAfterAction() {

        if (!getPurchaseStatus().equals("Purchased")) {
            showAdOnLoad = true;
            showInterstitialAd();
        }
    }

    private void initViews(View view) {

        // The context must be set first, because the ad, the database helper, the dialog and the
        // receiver all use it.
        context = getContext();

        if (!getPurchaseStatus().equals("Purchased")) {
            // Created and loaded once per view. The listener lets a later load show the ad when
            // showAdOnLoad is set.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(getString(R.string.interstial_adds_keys));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new InterstitialAdListener());
        }

        database = new DatabaseHelper(context);

        loadFiles();

        chatRecycler = view.findViewById(R.id.rw_chat_titles);

        emptyLayout = view.findViewById(R.id.hide_layout);
        swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        // One dialog that the delete task reuses for each deletion.
        progressDialog = new ProgressDialog(context);

        // AsyncTask runs onPreExecute at once on this thread, and it touches swipeRefresh, so the
        // views must be found before this call.
        loadChats();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onRefresh() {

                // A reload would replace the adapter and end the action mode, so during selection
                // the pull only clears the spinner.
                if (actionMode == null)
                    loadChats();
                else {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }
        });

        chatRecycler.addOnItemTouchListener(new RecyclerItemClickListener(context, chatRecycler, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {

                // During selection a tap toggles the row instead of opening the chat.
                if (inSelectionMode) {
                    toggleSelection(position);
                } else {
                    Intent intent = new Intent(context, OpenSingleChatActivity.class);

                    intent.putExtra("title", chatAdapter.getChatTitle(position));

                    // findMediaPath gives either a String or a non-String value that is cast to
                    // int, and the extra is stored with the matching type.
                    Object userIcon = chatAdapter.findMediaPath(chatAdapter.getChatTitle(position));
                    if (userIcon instanceof String)
                        intent.putExtra("user_icon", (String) userIcon);
                    else
                        intent.putExtra("user_icon", (int) userIcon);

                    // If the launch fails, the exception is ignored and the tap has no effect.
                    try {
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

                // The first long-press opens the mode with a fresh selection list and then selects
                // the pressed row. A long-press during the mode only toggles.
                if (!inSelectionMode) {
                    selectedChats = new ArrayList<>();
                    inSelectionMode = true;
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }

                toggleSelection(position);
            }
        }));

        if (context != null) {

            // The receiver is stored in the field within the same expression, so onDestroyView can
            // unregister it; each broadcast reloads unless selection mode is open.
            context.registerReceiver(reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (actionMode == null) {
                        loadChats();
                    }
                }
            }, new IntentFilter("com.whatsdelete.view.deleted.message.recovery.USER_ACTION"));
        }
    }

    /**
     * Membership uses StringPair equality through contains and remove. The title shows the count:
     * with two rows selected, deselecting one sets "1", and deselecting the last sets "", which
     * finishes the mode. onDestroyActionMode then swaps in an empty selection before this row is
     * redrawn.
     */
    private void toggleSelection(int position) {
        // Does nothing until startActionMode has returned. onItemLongClick assigns actionMode
        // before it calls this.
        if (actionMode != null) {
            if (selectedChats.contains(allChats.get(position))) {
                selectedChats.remove(allChats.get(position));
            } else {
                selectedChats.add(allChats.get(position));
            }
            if (selectedChats.size() > 0) {
                actionMode.setTitle("" + selectedChats.size());
            } else {
                actionMode.setTitle("");
            }

            if (actionMode.getTitle().equals(""))
                actionMode.finish();

            // Only the changed row is rebound.
            refreshAdapterItem(position);
        }
    }

    /**
     * Each run replaces the adapter. It also ends any open action mode through updateEmptyState,
     * because the rows it indexed are rebuilt.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadChats() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if (!swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                }
                // Rescans the cache folder on the main thread, so the new adapter gets current
                // paths.
                loadFiles();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // The returned list is sorted in place.
                chats = database.getChatTitles();

                // Newest chats first
                Collections.sort(chats, new Comparator<StringPair>() {
                    @Override
                    public int compare(StringPair object1, StringPair object2) {
                        // A new SimpleDateFormat per compare keeps the background sort from
                        // sharing a non-thread-safe formatter. A date that doesn't read counts as
                        // the oldest, and a missing one sorts after all dates.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        if (object1.getSecond() != null && (object2.getSecond() != null)) {
                            try {
                                firstDate = simpleDateFormat.parse(object1.getSecond());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                firstDate = new Date(0);
                            }
                            try {
                                secondDate = simpleDateFormat.parse(object2.getSecond());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                secondDate = new Date(0);
                            }

                            // Reversed order: when object2's date is earlier than object1's, the
                            // result is negative and object1 goes first.
                            return secondDate.compareTo(firstDate);
                        }
                        // When only object1 lacks a date, compare(true, false) returns 1 and
                        // object1 goes after; when both lack one, the result is 0.
                        return Boolean.compare(object1.getSecond() == null, object2.getSecond() == null);
                    }
                });

                // Runs on the worker thread, before onPostExecute reads either list.
                syncChatList();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // If construction fails, the exception is ignored and chatAdapter keeps its
                // previous value, which may still be null on the first load.
                try {
                    // chats and allChats are the same object here; the adapter also keeps the
                    // current selectedChats reference.
                    chatAdapter = new ChatListAdapter(context, chats, filePaths, allChats, selectedChats);

                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
                    chatRecycler.setLayoutManager(mLayoutManager);
                    chatRecycler.setItemAnimator(new DefaultItemAnimator());
                    chatRecycler.setAdapter(chatAdapter);
                } catch (Exception ignored) {
                }

                // Also finishes an open action mode.
                updateEmptyState();

                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Reassigns both lists because selectedChats may have been replaced since the adapter was
     * built.
     */
    private void refreshAdapterItem(int pos) {
        chatAdapter.selectedChats = selectedChats;
        chatAdapter.visibleChats = allChats;
        chatAdapter.notifyItemChanged(pos);
    }

    /**
     * Rebinds every row; used after select-all and when the mode ends.
     */
    private void refreshAdapter() {
        chatAdapter.selectedChats = selectedChats;
        chatAdapter.visibleChats = allChats;
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * The contains check keeps entries from being added twice when some are already selected.
     */
    private void selectAll() {
        if (actionMode != null) {

            // The loop and the title follow allChats, the rows shown, even while a reload has
            // already replaced chats. The title then shows the full count.
            for (int i = 0; i < allChats.size(); i++) {
                if (!selectedChats.contains(allChats.get(i))) {
                    selectedChats.add(allChats.get(i));
                }
            }

            if (selectedChats.size() > 0) {
                actionMode.setTitle("" + allChats.size());
            } else {
                actionMode.setTitle("");
            }
            refreshAdapter();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                // The Material alert theme is used only on API 21 and above; older versions use
                // the default dialog.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletion runs on a worker thread while a non-cancelable progress
                                // dialog blocks input.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }

                                    @Override
                                    protected Void doInBackground(Void... params) {

                                        try {
                                            // Each selected chat's first value is the key for
                                            // three deletions: the title, the chat and the unread
                                            // entry. An exception ends the loop and is ignored.
                                            for (int i = 0; i < selectedChats.size(); i++) {
                                                database.deleteChatTitle(selectedChats.get(i).getFirst());
                                                database.deleteChat(selectedChats.get(i).getFirst());
                                                database.deleteUnread(selectedChats.get(i).getFirst());
                                            }
                                        } catch (Exception e) {
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void res) {
                                        super.onPostExecute(res);
                                        // A screen destroyed meanwhile (the phone turned) has no
                                        // context, and its dialog's window is already gone.
                                        if (progressDialog != null && progressDialog.isShowing() && getContext() != null) {
                                            progressDialog.dismiss();
                                        }

                                        // The reload's onPostExecute finishes the action mode,
                                        // which clears the selection.
                                        loadChats();

                                        showAdAfterAction();

                                        Toast.makeText(context, "Chat Erased", Toast.LENGTH_SHORT).show();
                                    }
                                }.execute();

                            }
                        })

                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                // The dialog is shown before getButton is called, because its buttons exist only
                // after show.
                AlertDialog dialog = builder.create();

                dialog.show();
                // The back key can dismiss the dialog, but a touch outside cannot.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                // Delete consumes the click; select_all still returns false after selecting.
                return true;
            } else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            inSelectionMode = false;
            selectedChats = new ArrayList<>();
            refreshAdapter();
        }
    };

    /**
     * interstitialAd exists only when the app is not purchased, so call this only after that
     * check. If the ad is not ready, a load starts, and onAdLoaded shows it later because showAdOnLoad
     * is set.
     */
    private void showInterstitialAd() {

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Each new view builds a new adapter, database helper, dialog and receiver through initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_whats_app, container, false);
        // A process-wide setting that lets compat views load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initViews(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reload receiver belongs to this view; the next onCreateView registers a new one.
        if (reloadReceiver != null) {
            // Uses the context captured in initViews, the same one that registered the receiver.
            context.unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
    }

    /**
     * Shows the placeholder when the adapter has no rows and does nothing if no adapter was built.
     * It also finishes any open action mode.
     */
    private void updateEmptyState() {
        if (chatAdapter != null) {

            if (chatAdapter.getItemCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }

        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * The host pager calls this when the page becomes visible or hidden. Becoming visible rechecks
     * the empty state, which ends an open action mode; being hidden ends it too, so the static
     * actionMode does not carry over to another page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            updateEmptyState();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * onAdLoaded is the only callback here with a body.
     */
    class InterstitialAdListener extends AdListener {
        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

        }

        @Override
        public void onAdLoaded() {
            // Shows the ad only after a deletion has asked for one.
            if (showAdOnLoad)
                interstitialAd.show();
        }
    }
}
