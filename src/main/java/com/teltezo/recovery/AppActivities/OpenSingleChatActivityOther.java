/*
 * Displays the stored messages of one conversation, chosen by the "title" extra, and lets the user
 * select and erase them. loadChats reads getOtherAppMessages on a background thread into chatList,
 * prepareChatList points chats at that same list, and onPostExecute builds a fresh ChatAdapter
 * over chatList, chats and selectedChats. A long press starts an action mode in which taps toggle
 * items, and refreshAdapter pushes the current lists into the adapter. Closing the mode clears the
 * selection and reloads. Swipe-to-refresh, a broadcast receiver and the end of the action mode
 * each call loadChats again.
 */
package com.teltezo.recovery.AppActivities;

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
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.google.android.gms.ads.MobileAds;
import com.teltezo.recovery.AdsHelper.AdLoader;
import com.teltezo.recovery.adapters.ChatAdapter;
import com.teltezo.recovery.database.DatabaseHelper;
import com.teltezo.recovery.database.TripleString;
import com.teltezo.recovery.utils.RecyclerItemClickListener;
import com.whatsdelete.view.deleted.message.recovery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OpenSingleChatActivityOther extends AppCompatActivity {

    RecyclerView chatRecyclerView;
    ChatAdapter chatAdapter;
    DatabaseHelper database;
    String chatTitle = "";
    SwipeRefreshLayout swipeLayout;
    /**
     * Result of the most recent load; it stays null until a load with a non-empty title completes.
     */
    List<TripleString> chatList;
    private ProgressDialog progressDialog = null;
     Menu menu;
     ActionMode actionMode;
    /**
     * True from the first long press until onDestroyActionMode; plain taps select items only while
     * it is set.
     */
    boolean selectionMode = false;
    /**
     * After a load this is the same list object as chatList, so positions reported by the list
     * view index both.
     */
    List<TripleString> chats = new ArrayList<>();
    /**
     * Items chosen in the current action mode. A new list is assigned when selection mode starts
     * and when it ends, so the adapter's reference has to be refreshed by refreshAdapter or by a
     * reload.
     */
    List<TripleString> selectedChats = new ArrayList<>();
    RelativeLayout backLayout, titleLayout;
    TextView titleView;
    ImageView moveTopButton;
    private AdLoader adManager;
    CircleImageView profileIcon;
    /**
     * Kept so onDestroy can unregister the receiver that initViews registers on the application
     * context.
     */
    BroadcastReceiver chatsReceiver;


    /**
     * Reads the "Value" entry of the private "check_Purchased" preferences, or an empty string
     * when it is absent; anything other than "Purchased" means ads are set up.
     */
    private String getPurchaseStatus() {
        SharedPreferences prefs = getSharedPreferences("check_Purchased", Context.MODE_PRIVATE);
        return prefs.getString("Value", "");
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Status bar styling failures are swallowed so they cannot stop the screen from opening.
        try {
            setupStatusBar();
        } catch (Exception ignore) {
        }

        setContentView(R.layout.activity_open_single_chat_other);

        // Runs after setContentView because every view lookup in initViews needs the inflated
        // layout.
        initViews();

    }


    @SuppressLint("SetTextI18n")
    private void initViews() {

        if (!getPurchaseStatus().equals("Purchased")) {
            MobileAds.initialize(
                    this,
                    getString(R.string.appid));

            // Only created for non-purchasers, so adManager stays null otherwise.
            adManager = new AdLoader(this);
            adManager.loadNativeBanner(this, true);
        }

        chatRecyclerView = findViewById(R.id.rw_Chat_List);
        swipeLayout = findViewById(R.id.swipe_layout);
        backLayout = findViewById(R.id.rl_back);
        titleLayout = findViewById(R.id.rl_title);
        titleView = findViewById(R.id.tv_title);
        profileIcon = findViewById(R.id.iv_Dp);

        progressDialog = new ProgressDialog(this);

        moveTopButton = findViewById(R.id.img_move_top);


        moveTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first load finishes there is no layout manager (it is only set in
                // onPostExecute), and the list's scrollToPosition then does nothing.
                chatRecyclerView.scrollToPosition(0);
            }
        });

        database = new DatabaseHelper(this);

        // The title selects which conversation is loaded; when the intent has no extras chatTitle
        // stays empty and no messages are queried.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            try {
                chatTitle = bundle.getString("title");
            } catch (Exception ignored) {

            }
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                onBackPressed();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        // Starts the first load; later loads come from the broadcast receiver, the pull-to-refresh
        // gesture and the end of the action mode.
        loadChats();

        if (getApplicationContext() != null) {
            // Each broadcast with this action, including the one sendUserActionBroadcast sends,
            // reloads the list.
            getApplicationContext().registerReceiver(chatsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadChats();
                }
            }, new IntentFilter("com.whatsdelete.view.deleted.message.recovery.USER_ACTION_OTHER"));
        }

        swipeLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onRefresh() {
                loadChats();
            }
        });

        // A plain tap does something only in selection mode. The first long press creates an empty
        // selection, starts the action mode and then selects the pressed item, so the mode opens
        // with one item selected; later long presses just toggle.
        chatRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, chatRecyclerView, new RecyclerItemClickListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {
                if (selectionMode) {
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (!selectionMode) {
                    selectedChats = new ArrayList<>();
                    selectionMode = true;
                    actionMode = startActionMode(actionCallback);
                }
                toggleSelection(position);
            }
        }));

        titleView.setText("" + chatTitle);


        try {

            Intent intent = getIntent();

            if (intent != null) {

                // The "user_icon" extra is read both ways: Bundle returns null from getStringExtra
                // when the value is an int, and the default -1 from getIntExtra when it is not. A
                // resource id therefore loads the drawable, and anything else is treated as a
                // path. Any exception in this block leaves the icon as the layout set it.
                String path = intent.getStringExtra("user_icon");
                int res = intent.getIntExtra("user_icon", -1);

                RequestBuilder<?> requestBuilder;

                if (res == -1) {

                    Log.e("ICON_PATH", path);
                    requestBuilder = Glide.with(this).load(path);

                } else {

                    requestBuilder = Glide.with(this).load(res);
                }

                requestBuilder.into(profileIcon);

            }
        } catch (Exception ignored) {

        }
    }


    @SuppressLint("StaticFieldLeak")
    private void loadChats() {

        // Each call starts a new AsyncTask; execute runs them one after another, so overlapping
        // refreshes are queued rather than run together.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

                // Shows the spinner for loads not started by a swipe, since a swipe already shows
                // it.
                if (!swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(true);
                }
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // With an empty title the query is skipped and chatList keeps whatever the
                // previous load left.
                if (!chatTitle.equals("")) {
                    chatList = database.getOtherAppMessages(chatTitle);
                }

                prepareChatList();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {


                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }

                // A new adapter and layout manager are installed on every load, so the list is
                // rebuilt from the latest chatList, chats and selectedChats rather than updated in
                // place.
                chatAdapter = new ChatAdapter(OpenSingleChatActivityOther.this, chatList, chats, selectedChats);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(OpenSingleChatActivityOther.this);
                chatRecyclerView.setLayoutManager(mLayoutManager);
                chatRecyclerView.setItemAnimator(new DefaultItemAnimator());
                chatRecyclerView.setAdapter(chatAdapter);

                super.onPostExecute(result);
            }

        }.execute();
    }


    private ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The inflated menu supplies the delete and select-all items handled in
            // onActionItemClicked.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_delete_single_activity, menu);
            OpenSingleChatActivityOther.this.menu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete asks for confirmation first; only "Yes" runs the background erase.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(OpenSingleChatActivityOther.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(OpenSingleChatActivityOther.this);
                }
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {

                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {

                                        try {

                                            // Each selected message is erased by the first string
                                            // of its TripleString. The try wraps the whole loop,
                                            // so an exception silently stops the remaining
                                            // deletions.
                                            for (int i = 0; i < selectedChats.size(); i++) {


                                                database.deleteOtherAppMessageByText(selectedChats.get(i).getFirst());

                                            }

                                        } catch (Exception ignore) {
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);


                                        // When no messages remain for the title, the title itself
                                        // is removed, the update broadcast is sent and the screen
                                        // closes.
                                        if (database.countOtherAppMessages(chatTitle) == 0) {

                                            database.deleteOtherAppTitle(chatTitle);
                                            sendUserActionBroadcast();
                                            finish();
                                            onBackPressed();
                                        }


                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        // Finishing the action mode runs onDestroyActionMode,
                                        // which clears the selection and reloads the list.
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }

                                        chatAdapter.notifyChanged();
                                        Toast.makeText(OpenSingleChatActivityOther.this, "Chat Erased", Toast.LENGTH_SHORT).show();

                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // Shown before the erase starts and not cancellable, so
                                        // the list cannot be used while deletions run;
                                        // onPostExecute dismisses it.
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
                                // do nothing
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);
                // getButton returns the buttons only once the dialog is shown, so colouring them
                // has to come after show().
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));

                return true;
            }
            else if (item.getItemId()==R.id.select_all){

                // After selecting, this branch falls through to return false.
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Runs whenever the mode ends, whether from the close button, after an erase or when
            // toggleSelection empties the selection. It resets the selection state and reloads.
            actionMode = null;
            selectionMode = false;
            selectedChats = new ArrayList<>();
            loadChats();
        }

    };


    /**
     * Uses the same action as the receiver registered in initViews, so screens listening for it
     * reload.
     */
    private void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");

        Intent intent = new Intent("com.whatsdelete.view.deleted.message.recovery.USER_ACTION_OTHER");
        sendBroadcast(intent);
    }


    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_battery_bar_chat));
        }
    }


    /**
     * Assigns the reference, not a copy: chats and chatList become the same list.
     */
    public void prepareChatList() {
        chats = chatList;
    }

    /**
     * Membership is decided by List.contains, that is by TripleString.equals. The action mode
     * title shows the count: selecting two items gives "2", and deselecting both gives an empty
     * title, which finishes the mode and triggers a reload. Nothing happens when no action mode is
     * active.
     */
    public void toggleSelection(int pos) {
        if (actionMode != null) {
            if (selectedChats.contains(chats.get(pos))) {

                selectedChats.remove(chats.get(pos));

            } else {
                selectedChats.add(chats.get(pos));
            }

            if (selectedChats.size() > 0) {
                actionMode.setTitle("" + selectedChats.size());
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
     * Reassigns the adapter's lists because selectedChats may have been replaced by a new list
     * after the adapter was built.
     */
    public void refreshAdapter() {
        chatAdapter.selectedItems = selectedChats;
        chatAdapter.displayedItems = chats;
        chatAdapter.notifyChanged();
    }


    /**
     * Adds every item not already selected, then sets the title to the full list size. With 5
     * messages and 2 selected, for example, 3 are added and the title reads "5".
     */
    public void selectAll() {
        if (actionMode != null) {

            for (int i = 0; i < chatList.size(); i++) {
                if (!selectedChats.contains(chats.get(i))) {
                    selectedChats.add(chats.get(i));
                }
            }


            if (selectedChats.size() > 0) {
                actionMode.setTitle("" + chatList.size());
            } else {
                actionMode.setTitle("");
            }

            refreshAdapter();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered on the application context, which outlives this screen.
        if (chatsReceiver != null)
            getApplicationContext().unregisterReceiver(chatsReceiver);
        super.onDestroy();
    }

    /**
     * Only delegates to the default back behaviour.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
