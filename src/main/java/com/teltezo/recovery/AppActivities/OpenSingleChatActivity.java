/*
 * Shows one stored chat conversation, chosen by the title passed in the launching intent, by
 * reading its messages from the database on a background task and binding them to a list through
 * ChatAdapter. Replies are sent through the MessageSender cached in
 * NotiService_Sticky.notificationCache under the same title, and the reply box is shown only while
 * such a sender exists. A long press starts an action mode that collects selected messages, which
 * can then be deleted after a confirmation dialog. The screen sends and listens for the same
 * USER_ACTION broadcast, and any receipt reloads the list. Back navigation updates a counter in
 * shared preferences that decides when an interstitial ad is offered.
 */
package com.teltezo.recovery.AppActivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.teltezo.recovery.AdsHelper.AdLoader;
import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.NotiService.NotiService_Sticky;
import com.teltezo.recovery.adapters.ChatAdapter;
import com.teltezo.recovery.database.DatabaseHelper;
import com.teltezo.recovery.database.TripleString;
import com.teltezo.recovery.utils.RecyclerItemClickListener;
import com.teltezo.recovery.notification.reply.MessageSender;
import com.whatsdelete.view.deleted.message.recovery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OpenSingleChatActivity extends AppCompatActivity {
    EditText replyEditText;
    ImageView sendButton, moveTopButton;
    RecyclerView chatList;
    RelativeLayout backLayout, titleLayout, replyLayout;
    TextView titleText;
    ChatAdapter chatAdapter;
    /**
     * Messages loaded for chatTitle. It is replaced on every reload, and displayedMessages is then
     * pointed at this same list object.
     */
    List<TripleString> chatMessages;
    DatabaseHelper chatDatabase;
    String chatTitle = "";
    CircleImageView profileImage;
    MessageSender messageSender;
    private ProgressDialog progressDialog = null;
    private AdLoader adManager;
    /**
     * Comes from the "Check_Back" extra. When it is true, back goes to SplashActivity instead of
     * returning to the previous screen.
     */
    boolean backToSplash = false;
    boolean selectionMode = false;
    List<TripleString> displayedMessages = new ArrayList<>();
    /**
     * Messages picked while the action mode is active. A new list is assigned when a selection
     * starts and again when the action mode ends.
     */
    List<TripleString> selectedMessages = new ArrayList<>();
    ActionMode actionMode;
    Menu actionMenu;
    InterstitialAd mInterstitialAd;
    BroadcastReceiver messagesReceiver;

    private void updateReplyVisibility() {
        // The assignment inside the condition also stores the sender that the send button uses.
        // When no notification is cached for this title, messageSender becomes null and the reply
        // box is hidden.
        if ((messageSender = NotiService_Sticky.notificationCache.get(chatTitle)) != null) {
            replyLayout.setVisibility(View.VISIBLE);
        } else {
            replyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        try {

            // Any exception while styling the status bar is swallowed, so the layout is still set
            // and the views are still initialised.
            applyStatusBarColor();
        } catch (Exception ignored) {

        }
        setContentView(R.layout.activity_open_single_chat);
        initViews();
    }

    private String getPurchaseStatus() {
        SharedPreferences prefrence = getSharedPreferences("check_Purchased", MODE_PRIVATE);
        // Returns "" when nothing is stored, so any value other than "Purchased" is treated as not
        // purchased.
        return prefrence.getString("Value", "");
    }

    private int getFirstAdCount() {
        SharedPreferences prefrence = getSharedPreferences("first_ad", MODE_PRIVATE);
        // Back-press counter used to space out interstitial ads. It reads 0 until the first write.
        return prefrence.getInt("Value", 0);
    }

    private void showAdIfNotPurchased() {
        if (!getPurchaseStatus().equals("Purchased")) {
            showInterstitialAd();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void initViews() {
        // Ads are set up only for users who have not purchased, so otherwise mInterstitialAd stays
        // null. In this file it is reached only through showAdIfNotPurchased, which checks the
        // same flag.
        if (!getPurchaseStatus().equals("Purchased")) {

            MobileAds.initialize(this, getString(R.string.appid));
            adManager = new AdLoader(this);
            adManager.loadNativeBanner(this, true);
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstial_adds_keys));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }

        chatList = findViewById(R.id.rw_Chat_List);
        backLayout = findViewById(R.id.rl_back);
        titleLayout = findViewById(R.id.rl_title);
        titleText = findViewById(R.id.tv_title);
        profileImage = findViewById(R.id.iv_dp);
        dateText = findViewById(R.id.tv_date);
        replyEditText = findViewById(R.id.ed_reply);
        sendButton = findViewById(R.id.iv_send);
        replyLayout = findViewById(R.id.rl_edittext);
        progressDialog = new ProgressDialog(OpenSingleChatActivity.this);
        moveTopButton = findViewById(R.id.img_move_top);
        chatDatabase = new DatabaseHelper(this);
        // Without extras, chatTitle keeps its "" default and backToSplash stays false.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            try {
                chatTitle = b.getString("title");
                backToSplash = b.getBoolean("Check_Back", false);

            } catch (Exception ignored) {

            }
        }
        // Opening the chat resets this title's unread count to zero before the list is loaded.
        chatDatabase.updateUnread(chatTitle, 0);
        sendUserActionBroadcast();
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backToSplash) {
                    Intent in = new Intent(getApplicationContext(), SplashActivity.class);
                    finish();
                    startActivity(in);
                } else {
                    if (getFirstAdCount() == 4) {
                        showAdIfNotPurchased();
                        resetFirstAdCount();
                    }
                    incrementFirstAdCount();
                    finish();
                    // Calling the superclass method directly skips this class's onBackPressed
                    // override, so the counter is not incremented a second time and no second ad
                    // check runs.
                    OpenSingleChatActivity.super.onBackPressed();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        // Loading runs asynchronously, so the list fills in after onCreate returns.
        loadMessages();
        titleText.setText("" + chatTitle);

        updateReplyVisibility();

        if (getApplicationContext() != null) {
            // Any USER_ACTION broadcast, including the ones this screen sends itself after a
            // deletion, triggers a reload while the receiver is registered.
            getApplicationContext().registerReceiver(
                    messagesReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            loadMessages();
                        }
                    }, new IntentFilter("com.whatsdelete.view.deleted.message.recovery.USER_ACTION")
            );
        }
        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String replyText = replyEditText.getText().toString();
                        // The title doubles as the sender name under which the outgoing reply is
                        // stored.
                        final String sender = chatTitle;
                        try {
                            // A null sender means no notification for this title is cached
                            // anymore, so the reply box is hidden and nothing is sent.
                            if (messageSender == null) {
                                replyLayout.setVisibility(View.GONE);
                                Toast.makeText(OpenSingleChatActivity.this, "Session Expired", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only a completely empty box is rejected. Text made only of spaces
                            // passes this check and is trimmed only when it is stored.
                            if (replyText.equals("")) {
                                Toast.makeText(OpenSingleChatActivity.this, "Enter some text first!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // If the pending intent was cancelled, the catch below runs. Nothing
                            // is stored, and the typed text stays in the box.
                            messageSender.send(getApplicationContext(), replyText);
                            if (sender != null) {
                                try {
                                    // The title and the text are trimmed before they are stored. A
                                    // failed insert is ignored, so the box is still cleared and
                                    // the list is still reloaded.
                                    chatDatabase.insertChat(sender.trim(), replyText.trim(), "1");

                                } catch (Exception ignored) {

                                }
                            }
                            replyEditText.setText("");
                            // Reloading rebuilds the adapter so the stored reply appears at the
                            // bottom of the list.
                            loadMessages();

                        } catch (PendingIntent.CanceledException e) {
                            Toast.makeText(OpenSingleChatActivity.this, "No", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }
        );

        chatList.addOnItemTouchListener(
                new RecyclerItemClickListener(
                        this,
                        chatList,
                        new RecyclerItemClickListener.ItemClickCallback() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // While selecting, taps toggle rows. Otherwise the first matching
                                // media marker chooses a page on the main screen, checked in this
                                // order: 📷 page 0, 🎥 page 1, 🎤 page 4, 📄 page 6, 🎵 page 5. A text
                                // holding both 📷 and 🎥 therefore opens page 0.
                                if (selectionMode) {
                                    toggleMessageSelection(position);
                                } else if (MainActivity.viewPager != null) {

                                    // Clicked positions index the message list as the rows and the selection do.
                                    // Opened from the alert with no main screen yet, there is no page to switch.
                                    if (chatMessages.get(position).getFirst().contains("📷")) {
                                        openPhotoTab();
                                    } else if (chatMessages.get(position).getFirst().contains("🎥")) {
                                        openVideoTab();
                                    } else if (chatMessages.get(position).getFirst().contains("🎤")) {
                                        openVoiceTab();
                                    } else if (chatMessages.get(position).getFirst().contains("📄")) {
                                        openDocumentTab();
                                    } else if (chatMessages.get(position).getFirst().contains("🎵")) {
                                        openAudioTab();
                                    }

                                }
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {
                                // Only the first long press starts the action mode with an empty
                                // selection. Later long presses just toggle the row like a tap.
                                if (!selectionMode) {
                                    selectedMessages = new ArrayList<>();
                                    selectionMode = true;
                                    actionMode = startActionMode(actionModeCallback);
                                }
                                toggleMessageSelection(position);
                            }
                        }
                )
        );

        chatList.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        // The list's bottom edge moved up, for example when the keyboard opens, so
                        // it scrolls back to the last message.
                        if (bottom < oldBottom) {
                            chatList.smoothScrollToPosition(chatMessages.size() - 1);
                        }
                    }
                }
        );

        try {
            Intent intent = getIntent();
            if (intent != null) {
                String path = intent.getStringExtra("user_icon");
                // The same "user_icon" key is read both as a string path and as an int resource
                // id. When no int is stored, -1 is returned and the path is loaded instead. Any
                // failure leaves the default image.
                int res = intent.getIntExtra("user_icon", -1);
                if (res == -1) {
                    Log.e("ICON_PATH", path);
                    Glide.with(this)
                            .load(path)
                            .into(profileImage);
                } else {
                    Glide.with(this)
                            .load(res)
                            .into(profileImage);
                }
            }
        } catch (Exception e) {

        }

    }

    @SuppressLint("StaticFieldLeak")
    private void loadMessages() {
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Void doInBackground(Void... params) {

                // With an empty title the query is skipped, and chatMessages keeps whatever it
                // held before.
                if (!chatTitle.equals(""))
                    chatMessages = chatDatabase.getChatMessages(chatTitle);
                // This runs on the background thread before onPostExecute, so the adapter receives
                // the list that was just loaded.
                syncDisplayedMessages();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                chatAdapter = new ChatAdapter(
                        OpenSingleChatActivity.this,
                        chatMessages,
                        displayedMessages,
                        selectedMessages
                );
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(OpenSingleChatActivity.this);
                chatList.setLayoutManager(linearLayoutManager);
                chatList.setItemAnimator(new DefaultItemAnimator());
                chatList.setAdapter(chatAdapter);
                chatList.scrollToPosition(chatMessages.size() - 1);
                updateReplyVisibility();
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    private void sendUserActionBroadcast() {
        // The intent has only an action and no target. The dynamic receiver in initViews listens
        // for this same action.
        Log.e("BC_", "SENT");
        Intent intent = new Intent();
        intent.setAction("com.whatsdelete.view.deleted.message.recovery.USER_ACTION");
        sendBroadcast(intent);

    }

    private void incrementFirstAdCount() {

        int firstads_Count = getFirstAdCount();

        SharedPreferences sharedPreference = getSharedPreferences("first_ad", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        // The pre-increment stores the old value plus one. Starting from 0, four back presses
        // leave 4 stored, so the fifth press shows the ad. Each press that shows the ad resets the
        // counter and then raises it to 1, so later ads come on every fourth press.
        editor.putInt("Value", ++firstads_Count);
        // apply writes to disk in the background. Later reads from the same preferences see the
        // new value at once.
        editor.apply();
    }

    private void resetFirstAdCount() {

        SharedPreferences sharedPreference = getSharedPreferences("first_ad", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt("Value", 0);
        editor.apply();
    }

    public void applyStatusBarColor() {
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_battery_bar_chat));
        }
    }

    public void syncDisplayedMessages() {
        // This shares the reference rather than copying the list, so the adapter's two lists are
        // one object.
        displayedMessages = chatMessages;
    }

    public void toggleMessageSelection(int position) {
        if (actionMode != null) {
            // Membership uses TripleString equality. The position is read from displayedMessages,
            // the same list the rows are drawn from.
            if (selectedMessages.contains(displayedMessages.get(position))) {
                selectedMessages.remove(displayedMessages.get(position));
            } else {
                selectedMessages.add(displayedMessages.get(position));
            }

            // The action mode title shows how many messages are picked. For example, picking two
            // rows and then unpicking both shows "1", "2", "1" and then "".
            if (selectedMessages.size() > 0) {
                actionMode.setTitle("" + selectedMessages.size());
            } else {
                actionMode.setTitle("");
            }
            // An empty title means nothing is selected, so the action mode is finished. Its
            // destroy callback then clears the selection and reloads.
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            refreshAdapterSelection();
        }
    }

    public void refreshAdapterSelection() {
        // Both fields are reassigned because selectedMessages may have been replaced by a new list
        // since the adapter was built.
        chatAdapter.selectedItems = selectedMessages;
        chatAdapter.displayedItems = displayedMessages;
        chatAdapter.notifyChanged();
    }

    public void selectAllMessages() {
        if (actionMode != null) {
            // Adds every message not already selected. With 10 messages and 3 already picked, 7
            // are added and the title becomes "10".
            for (int i = 0; i < chatMessages.size(); i++) {
                if (!selectedMessages.contains(displayedMessages.get(i))) {
                    selectedMessages.add(displayedMessages.get(i));
                }
            }
            if (selectedMessages.size() > 0) {
                actionMode.setTitle("" + chatMessages.size());
            } else {
                actionMode.setTitle("");
            }
            refreshAdapterSelection();
        }
    }

    /**
     * Static handle to the date header, set in initViews and cleared in onDestroy.
     */
    public static TextView dateText;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_delete_single_activity, menu);
            actionMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed when the mode is refreshed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete asks for confirmation first. The work then runs on a background task while a
            // progress dialog that cannot be dismissed is shown.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(OpenSingleChatActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(OpenSingleChatActivity.this);
                }
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    @SuppressLint("StaticFieldLeak")
                                    public void onClick(DialogInterface dialog, int which) {
                                        @SuppressLint("StaticFieldLeak")
                                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                progressDialog.setMessage("Please wait...");
                                                progressDialog.show();
                                                progressDialog.setCancelable(false);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                super.onPostExecute(result);
                                                // This runs after the deletions. If no messages
                                                // remain for the title, the title entry is removed,
                                                // other screens are told through the broadcast, and
                                                // this screen closes.
                                                if (chatDatabase.countChatMessages(chatTitle) == 0) {
                                                    chatDatabase.deleteChatTitle(chatTitle);
                                                    sendUserActionBroadcast();
                                                    finish();
                                                    onBackPressed();
                                                }
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                // Finishing the action mode triggers
                                                // onDestroyActionMode, which clears the selection
                                                // and reloads the list from the database.
                                                if (actionMode != null) {
                                                    actionMode.finish();
                                                }
                                                chatAdapter.notifyChanged();
                                                Toast.makeText(OpenSingleChatActivity.this, "Chat Erased", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                try {

                                                    // Each selected message is deleted by matching its
                                                    // first string. An exception stops the loop
                                                    // silently, so later selections may stay stored.
                                                    for (int i = 0; i < selectedMessages.size(); i++) {
                                                        chatDatabase.deleteChatByText(selectedMessages.get(i).getFirst());
                                                    }

                                                } catch (Exception e) {
                                                }
                                                return null;
                                            }
                                        };

                                        task.execute();
                                    }
                                }
                        ).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // The buttons are fetched only after show(), because AlertDialog creates them when
                // it is first shown.
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);
                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.colorPrimary));
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(getResources().getColor(R.color.colorPrimary));
                return true;
            } else if (item.getItemId() == R.id.select_all) {
                selectAllMessages();
                // Select all keeps the action mode open, with every row marked and the count shown
                // in the title.
                return false;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whether the mode ends through delete, through an empty selection or through the
            // user closing it. It leaves selection mode and reloads, so the rebuilt adapter gets
            // the new empty selection list.
            actionMode = null;
            selectionMode = false;
            selectedMessages = new ArrayList<>();
            loadMessages();
        }
    };

    private void openPhotoTab() {
        // The page indices match the media markers checked in the item click handler.
        MainActivity.viewPager.setCurrentItem(0);
    }

    private void openVideoTab() {
        MainActivity.viewPager.setCurrentItem(1);
    }

    private void openVoiceTab() {
        MainActivity.viewPager.setCurrentItem(4);
    }

    private void openDocumentTab() {
        MainActivity.viewPager.setCurrentItem(6);
    }

    private void openAudioTab() {
        MainActivity.viewPager.setCurrentItem(5);
    }

    @Override
    protected void onResume() {
        // The cached sender may have appeared or expired while the screen was in the background,
        // so the reply box is checked again on every return.
        updateReplyVisibility();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered on the application context, which outlives this screen.
        if (messagesReceiver != null)
            getApplicationContext().unregisterReceiver(messagesReceiver);
        // The static date header is let go with this screen, unless a newer one has taken it.
        if (dateText == findViewById(R.id.tv_date))
            dateText = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (backToSplash) {
            Intent in = new Intent(getApplicationContext(), SplashActivity.class);
            finish();
            startActivity(in);
        } else {
            // An interstitial is offered once the back counter reaches 4, then the counter restarts
            if (getFirstAdCount() == 4) {
                showAdIfNotPurchased();
                resetFirstAdCount();
            }
            incrementFirstAdCount();
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    class InterstitialListener extends AdListener {
        /**
         * Attached only in showInterstitialAd. onAdLoaded shows the ad as soon as it arrives, so a
         * request made because no ad was ready still ends with the ad shown.
         */
        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

        }

        @Override
        public void onAdLoaded() {
            mInterstitialAd.show();
        }
    }

    public void showInterstitialAd() {
        // A ready ad is shown at once. Otherwise a new one is requested, and the listener set
        // below shows it once it loads.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

        }
        // Until this first call no listener is set, so the ad preloaded in initViews is not shown
        // on its own.
        mInterstitialAd.setAdListener(new InterstitialListener());
    }

}
