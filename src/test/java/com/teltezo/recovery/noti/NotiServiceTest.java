/*
 * Tests NotiService_Sticky by calling onNotificationPosted with hand-built StatusBarNotifications.
 * It then reads what was kept through DatabaseHelper, the static notificationCache, the cache
 * folder's pictures and the sent broadcasts. setUp writes a comma-separated package list under
 * lockedApps/pkgName so that the messenger and one other app count as chosen. It also clears the
 * cache, which is static and outlives each service, and creates a fresh service. Messenger notices
 * fill chats, and the other chosen app's notices go to separate other-app records. Replies typed
 * in OpenSingleChatActivity go out through the reply action the cache kept for that chat.
 */
package com.teltezo.recovery.noti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.Pages;
import com.teltezo.recovery.AppActivities.OpenSingleChatActivity;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.NotiService.NotiService_Sticky;
import com.teltezo.recovery.database.DatabaseHelper;
import com.teltezo.recovery.database.StringPair;
import com.teltezo.recovery.database.TripleString;
import com.whatsdelete.view.deleted.message.recovery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NotiServiceTest {
    private static final String MESSENGER = "com.whatsapp";
    private static final String OTHER = "org.telegram.messenger";
    /**
     * The fake reply PendingIntent broadcasts this action, so the test can pick the sent reply out
     * of all broadcasts.
     */
    private static final String REPLY = "test.REPLY";

    private Application app;
    private NotiService_Sticky service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("lockedApps", Context.MODE_PRIVATE).edit()
                .putString("pkgName", MESSENGER + "," + OTHER).commit();
        // Cleared before the service exists, so an earlier test's cached reply actions cannot
        // satisfy this test's checks.
        NotiService_Sticky.notificationCache.clear();
        service = Robolectric.buildService(NotiService_Sticky.class).create().get();
    }

    @After
    public void tearDown() {
        NotiService_Sticky.notificationCache.clear();
        Glide.tearDown();
    }

    private static Notification.Action replyAction(Context context) {
        // FLAG_MUTABLE is needed so the typed text can be added to the intent as RemoteInput
        // results when the reply is sent.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(REPLY),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return new Notification.Action.Builder(null, "Reply", intent)
                .addRemoteInput(new RemoteInput.Builder("reply_text").setLabel("Reply").build()).build();
    }

    private Notification.Builder builder(String title, String text) {
        return new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text);
    }

    private void post(String pkg, Notification notification) {
        int uid = 10123;
        // The same uid feeds the notification and its user handle, and every notice reuses id 1.
        // Idling one second of fake time afterwards lets the service's posted work finish before
        // the asserts.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, uid, 0, notification,
                UserHandle.getUserHandleForUid(uid), null, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private static Bitmap avatar() {
        // An 8×8 bitmap is enough for a large icon, which the service saves as <title>.png in
        // cacheDir.
        return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    }

    private boolean broadcastSent(String action) {
        // Broadcasts pile up for the whole test, so this returns true if a matching broadcast was
        // ever sent, not only after the last post.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    private static String dateOf(List<StringPair> pairs, String title) {
        // Returns null when the title is absent, which lets the other-app test show that an
        // unchosen app's title was never listed.
        for (StringPair pair : pairs) if (pair.getFirst().equals(title)) return pair.getSecond();
        return null;
    }

    @Test
    public void messengerMessagesFillTheChat() {
        // Picture and reply action together make a full first message. The third field is "0" for
        // a received message, while the user's own reply in replyGoesOutThroughTheCachedAction
        // stores "1".
        post(MESSENGER, builder("Alice", "Hi").setLargeIcon(avatar()).addAction(replyAction(app)).build());
        DatabaseHelper db = new DatabaseHelper(app);
        assertTrue(db.hasChat("Alice"));
        List<TripleString> messages = db.getChatMessages("Alice");
        assertEquals(1, messages.size());
        assertEquals("Hi", messages.get(0).getFirst());
        assertEquals("0", messages.get(0).getThird());
        assertEquals(1, db.getUnreadCount("Alice"));
        assertTrue(new File(StoragePaths.cacheDir, "Alice.png").isFile());
        assertNotNull(NotiService_Sticky.notificationCache.get("Alice"));
        assertTrue(broadcastSent("com.whatsdelete.view.deleted.message.recovery.USER_ACTION"));

        // A second message adds to the same chat, and the unread count follows it to 2.
        post(MESSENGER, builder("Alice", "How are you?").build());
        assertEquals(2, db.getChatMessages("Alice").size());
        assertEquals(2, db.getUnreadCount("Alice"));
        // a message without a reply action leaves no sender for the chat
        assertNull(NotiService_Sticky.notificationCache.get("Alice"));

        // A title with a colon splits into the group chat before it and a sender prefix on the
        // text, so only "Family" exists as a chat.
        post(MESSENGER, builder("Family: Bob", "Dinner at 8").build());
        assertTrue(db.hasChat("Family"));
        assertFalse(db.hasChat("Family: Bob"));
        String text = db.getChatMessages("Family").get(0).getFirst();
        assertTrue(text, text.startsWith("Bob:") && text.endsWith("Dinner at 8"));

        // a notice without text stores no message, neither the last one nor an empty one
        post(MESSENGER, builder("Alice", null).build());
        assertEquals(2, db.getChatMessages("Alice").size());
    }

    @Test
    public void deletedMessagePostsAlertThatOpensTheChat() {
        // This exact text posts an alert under id 84000997 whose tap intent opens
        // OpenSingleChatActivity for the chat's title.
        post(MESSENGER, builder("Alice", "This message was deleted").setLargeIcon(avatar()).build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(manager).getNotification(84000997);
        assertNotNull(alert);
        Intent opened = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(OpenSingleChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Alice", opened.getStringExtra("title"));

        // a notice without a picture neither alerts nor saves the previous chat's picture as its own
        post(MESSENGER, builder("Bruno", "This message was deleted").build());
        // The alert under that id still carries Alice's title, so Bruno's pictureless notice
        // replaced nothing.
        assertEquals("Alice", shadowOf(shadowOf(manager).getNotification(84000997).contentIntent).getSavedIntent().getStringExtra("title"));
        assertFalse(new File(StoragePaths.cacheDir, "Bruno.png").exists());

        // opened from the alert with no main screen in the process, a tap on a photo message does not crash
        MainActivity.viewPager = null;
        // The photo message becomes the chat's newest entry, which the tap below targets.
        post(MESSENGER, builder("Alice", "📷 Photo").build());
        // The chat is opened from the very intent that the alert saved.
        OpenSingleChatActivity chat = Robolectric.buildActivity(OpenSingleChatActivity.class, opened).setup().get();
        settle();
        RecyclerView messages = chat.findViewById(R.id.rw_Chat_List);
        Pages.press(messages, messages.getChildAt(messages.getChildCount() - 1), 0);
        // Waiting past the double-tap timeout lets a single-tap handler that waits for a second
        // tap fire before the check.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
        assertFalse(chat.isFinishing());
    }

    @Test
    public void otherChosenAppIsRecordedAndUnchosenAppIsNotListed() {
        post(OTHER, builder("Carol", "See you").setLargeIcon(avatar()).build());
        // Posts from an app not in the list, including one reusing Erin's title, must leave no
        // trace.
        post("com.example.game", builder("Daily bonus", "Come back").build());
        post(OTHER, builder("Erin", "Hello").build());
        post(OTHER, builder("Carol", null).build());
        post(OTHER, builder("Carol", "Running late").build());
        post("com.example.game", builder("Erin", "Free spins").build());
        DatabaseHelper db = new DatabaseHelper(app);
        List<StringPair> titles = db.getOtherAppTitles();
        assertEquals(2, titles.size());
        assertNull(dateOf(titles, "Daily bonus"));
        // Carol has 2 messages, not 3, so the notice with null text stored nothing.
        assertEquals(0, db.countOtherAppMessages("Daily bonus"));
        // a new message moves the chat's date past the other chat's, so it lists first; an
        // unchosen app's notice under the same title moves nothing
        assertTrue(dateOf(titles, "Carol").compareTo(dateOf(titles, "Erin")) > 0);
        assertEquals(2, db.countOtherAppMessages("Carol"));
        assertEquals("Running late", db.getLastOtherAppMessage("Carol"));
        // The other app's chats stay out of the messenger chat records.
        assertFalse(db.hasChat("Carol"));
        assertTrue(broadcastSent("com.whatsdelete.view.deleted.message.recovery.USER_ACTION_OTHER"));
    }

    /**
     * The title extra picks the chat; settle() waits for the chat's first load.
     */
    private OpenSingleChatActivity openChat(String title) {
        Intent intent = new Intent(app, OpenSingleChatActivity.class).putExtra("title", title);
        ActivityController<OpenSingleChatActivity> controller =
                Robolectric.buildActivity(OpenSingleChatActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private void sendReply(OpenSingleChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.ed_reply)).setText(text);
        activity.findViewById(R.id.iv_send).performClick();
        settle();
    }

    /** Lets the chat's AsyncTask reload finish on its executor and post back to the main looper. */
    private static void settle() {
        // This waits about 300 ms of real time, in ten rounds. No paused executor is installed in
        // this class, so the reload really runs on another thread, and each idle delivers whatever
        // it has posted back so far.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void replyGoesOutThroughTheCachedAction() {
        post(MESSENGER, builder("Alice", "Lunch?").addAction(replyAction(app)).build());
        OpenSingleChatActivity activity = openChat("Alice");

        // Empty text raises a toast and sends nothing.
        sendReply(activity, "");
        assertEquals("Enter some text first!", ShadowToast.getTextOfLatestToast());

        sendReply(activity, "Sure");
        // Keeps the last matching broadcast, which is the one sent for "Sure".
        Intent sent = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (REPLY.equals(intent.getAction())) sent = intent;
        }
        assertNotNull(sent);
        // The typed text must come back under the RemoteInput key that replyAction set.
        assertEquals("Sure", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text").toString());
        List<TripleString> messages = new DatabaseHelper(app).getChatMessages("Alice");
        assertEquals("Sure", messages.get(messages.size() - 1).getFirst());
        // The sent reply is also stored as the chat's newest message, marked "1" as the user's
        // own.
        assertEquals("1", messages.get(messages.size() - 1).getThird());
    }

    @Test
    public void wearableReplyActionIsFoundAndChatWithoutOneExpires() {
        // This action has no RemoteInput, so it is not a reply action. For Alice the reply action
        // exists only in the wearable extender, and the service must still find and cache it.
        Notification.Action markRead = new Notification.Action.Builder(null, "Mark as read",
                PendingIntent.getBroadcast(app, 1, new Intent("test.READ"), PendingIntent.FLAG_IMMUTABLE)).build();
        post(MESSENGER, builder("Alice", "Ping").addAction(markRead)
                .extend(new Notification.WearableExtender().addAction(replyAction(app))).build());
        assertNotNull(NotiService_Sticky.notificationCache.get("Alice"));

        // Bob's notice has no reply action anywhere, so his chat has nothing cached to send with.
        post(MESSENGER, builder("Bob", "No reply here").addAction(markRead).build());
        OpenSingleChatActivity activity = openChat("Bob");
        sendReply(activity, "Hello");
        assertEquals("Session Expired", ShadowToast.getTextOfLatestToast());
        // The failed reply is not stored; Bob still has only the one received message.
        assertEquals(1, new DatabaseHelper(app).getChatMessages("Bob").size());
    }
}
