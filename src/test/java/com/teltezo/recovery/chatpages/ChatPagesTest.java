/*
 * Tests the chats page (pager page 2) and the two single-chat screens. The page holds a
 * TabbedPagesFragment whose tabs are ChatTitlesFragment for recorded chats and ChatListFragment
 * for other-app chats. Data is written straight through DatabaseHelper, and the screens load it
 * with AsyncTasks on background threads. waitFor therefore polls, sleeping for real while
 * advancing the main looper. touch and action drive gestures and action-mode buttons, and the
 * receiver checks count registrations held by ShadowApplication.
 */
package com.teltezo.recovery.chatpages;

import static android.os.Looper.getMainLooper;
import static com.teltezo.recovery.Pages.clickText;
import static com.teltezo.recovery.Pages.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.teltezo.recovery.AppActivities.OpenSingleChatActivity;
import com.teltezo.recovery.AppActivities.OpenSingleChatActivityOther;
import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.chats.ChatListFragment;
import com.teltezo.recovery.chats.ChatTitlesFragment;
import com.teltezo.recovery.chats.TabbedPagesFragment;
import com.teltezo.recovery.database.DatabaseHelper;
import com.whatsdelete.view.deleted.message.recovery.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The chats page, one chat, one other-app chat. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rows written through this helper are what the screens are expected to show, as the
     * assertions check against it.
     */
    private final DatabaseHelper db = new DatabaseHelper(app);

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock and runs the tasks that come due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets AsyncTasks finish and their results reach the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms real sleep plus 20 ms looper time give background loads about
        // ten seconds. The final assertion fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void recordChats() {
        // Bob's later time puts him first in the newest-first list. His 18:40 shows as 06:40 PM.
        db.insertChatTitle("Alice", "2024-03-01 09:15:00.000");
        db.insertChatTitle("Bob", "2024-03-02 18:40:00.000");
        db.insertChat("Alice", "hi", "0");
        db.insertChat("Alice", "see you", "0");
        db.insertChat("Bob", "hello", "0");
        db.insertChat("Bob", "📷 Photo", "0");
        // Alice's count of 0 leaves her badge hidden, and Bob's 2 shows as the badge text.
        db.insertUnread("Alice", 0);
        db.insertUnread("Bob", 2);
    }

    private static MainActivity openChatsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 2 of the main pager is the chats page. The 100 ms idle lets the pager create it and
        // its tabs.
        MainActivity.viewPager.setCurrentItem(2);
        idle(100);
        return main;
    }

    private static <T extends Fragment> RecyclerView list(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabbedPagesFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    // Both tabs keep their list under the same id, so the fragment type decides
                    // which list is returned.
                    if (type.isInstance(c)) return c.getView().findViewById(R.id.rw_chat_titles);
                }
            }
        }
        // Failing here means the tab's fragment has not been created yet.
        throw new AssertionError(type + " not shown");
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out or bound. row and
        // text pass that null on, which the waitFor conditions read as "not loaded yet".
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        View row = row(list, position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> all = new ArrayList<>();
        // Before an adapter is set the list reads as empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            all.add(text(list, i, id));
        }
        return all;
    }

    private static void touch(RecyclerView list, int position, boolean longPress) {
        press(list, row(list, position), longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 0);
        // Idling past the double-tap timeout also covers a tap that is reported only once the
        // double-tap window has passed.
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** Taps an action-mode button; "Delete" is then confirmed with "Yes". */
    private static void action(android.app.Activity activity, String title) {
        assertTrue(clickText(activity.getWindow().getDecorView(), title));
        idle(50);
        if (title.equals("Delete")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Delete asks for confirmation, and the positive button is the "Yes" that carries it
            // out.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void chatsPageListsNewestFirstWithLastMessageTimeAndBadge() throws Exception {
        recordChats();
        MainActivity main = openChatsPage();
        RecyclerView chats = list(main, ChatTitlesFragment.class);
        // Titles appear before their last messages and badges are filled, so the wait covers both
        // the second row's message and the first row's badge.
        waitFor(() -> "see you".equals(text(chats, 1, R.id.tv_last_message)) && "2".equals(text(chats, 0, R.id.tv_unread_msg)));

        assertEquals(Arrays.asList("Bob", "Alice"), texts(chats, R.id.tv_chat_name));
        assertEquals(Arrays.asList("📷 Photo", "see you"), texts(chats, R.id.tv_last_message));
        assertEquals(Arrays.asList("06:40 PM", "09:15 AM"), texts(chats, R.id.tv_date));
        assertEquals(View.VISIBLE, row(chats, 0).findViewById(R.id.rl_unread_msg).getVisibility());
        assertEquals(View.INVISIBLE, row(chats, 1).findViewById(R.id.rl_unread_msg).getVisibility());
        // The Others tab has nothing recorded and says so.
        View othersEmpty = ((View) list(main, ChatListFragment.class).getParent().getParent()).findViewById(R.id.hide_layout);
        waitFor(() -> othersEmpty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void openingAChatShowsItsMessagesClearsTheBadgeAndAPhotoTapOpensImages() throws Exception {
        recordChats();
        MainActivity main = openChatsPage();
        RecyclerView chats = list(main, ChatTitlesFragment.class);
        waitFor(() -> "2".equals(text(chats, 0, R.id.tv_unread_msg)));

        // Row 0 is Bob, the chat with two unread messages.
        touch(chats, 0, false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenSingleChatActivity.class.getName(), intent.getComponent().getClassName());
        OpenSingleChatActivity chat = Robolectric.buildActivity(OpenSingleChatActivity.class, intent).setup().get();
        RecyclerView messages = chat.findViewById(R.id.rw_Chat_List);
        waitFor(() -> text(messages, 1, R.id.tv_message) != null);

        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(Arrays.asList("hello", "📷 Photo"), texts(messages, R.id.tv_message));
        // Opening the chat writes its unread count back to 0.
        assertEquals(0, db.getUnreadCount("Bob"));
        // The list hears the screen's broadcast and hides Bob's badge.
        waitFor(() -> row(chats, 0).findViewById(R.id.rl_unread_msg).getVisibility() == View.INVISIBLE);

        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        touch(messages, 1, false);
        // Tapping the photo message switches the main pager to page 0.
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
    }

    @Test
    public void erasingSelectedMessagesRemovesThemAndLastlyTheChatTitle() throws Exception {
        // Carol starts with two messages, "one" then "two".
        db.insertChatTitle("Carol", "2024-03-01 09:15:00.000");
        db.insertChat("Carol", "one", "0");
        db.insertChat("Carol", "two", "1");
        Intent intent = new Intent(app, OpenSingleChatActivity.class).putExtra("title", "Carol");
        OpenSingleChatActivity chat = Robolectric.buildActivity(OpenSingleChatActivity.class, intent).setup().get();
        RecyclerView messages = chat.findViewById(R.id.rw_Chat_List);
        waitFor(() -> text(messages, 1, R.id.tv_message) != null);

        // A long press on row 0 selects "one", so deleting leaves only "two" and keeps the chat
        // title.
        touch(messages, 0, true);
        action(chat, "Delete");
        waitFor(() -> Arrays.asList("two").equals(texts(messages, R.id.tv_message)));
        assertEquals(1, db.countChatMessages("Carol"));
        assertTrue(db.hasChat("Carol"));

        // Selecting all and deleting empties the chat, which closes the screen and removes Carol's
        // title as well.
        touch(messages, 0, true);
        action(chat, "Select all");
        action(chat, "Delete");
        waitFor(chat::isFinishing);
        assertEquals(0, db.countChatMessages("Carol"));
        assertFalse(db.hasChat("Carol"));
    }

    @Test
    public void erasingAChatFromTheListRemovesItsTitleMessagesAndUnreadCount() throws Exception {
        recordChats();
        MainActivity main = openChatsPage();
        RecyclerView chats = list(main, ChatTitlesFragment.class);
        waitFor(() -> text(chats, 1, R.id.tv_chat_name) != null);

        // A long press selects Bob, the first row. Deleting removes his title, messages and unread
        // count while Alice's two messages stay.
        touch(chats, 0, true);
        action(main, "Delete");
        waitFor(() -> Arrays.asList("Alice").equals(texts(chats, R.id.tv_chat_name)));
        assertFalse(db.hasChat("Bob"));
        assertEquals(0, db.countChatMessages("Bob"));
        assertFalse(db.hasUnread("Bob"));
        assertEquals(2, db.countChatMessages("Alice"));
    }

    @Test
    public void othersTabListsOpensAndErasesAnotherAppsChat() throws Exception {
        db.insertOtherAppTitle("Team", "2024-03-01 09:15:00.000");
        // Dan's later time lists him before Team.
        db.insertOtherAppTitle("Dan", "2024-03-02 18:40:00.000");
        db.insertOtherAppMessage("Dan", "ping");
        db.insertOtherAppMessage("Dan", "pong");
        db.insertOtherAppMessage("Team", "standup");
        MainActivity main = openChatsPage();
        ((TabLayout) main.findViewById(R.id.tbl_pages)).getTabAt(1).select();
        RecyclerView others = list(main, ChatListFragment.class);
        waitFor(() -> text(others, 1, R.id.tv_chat_name) != null);
        assertEquals(Arrays.asList("Dan", "Team"), texts(others, R.id.tv_chat_name));

        touch(others, 0, false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenSingleChatActivityOther.class.getName(), intent.getComponent().getClassName());
        OpenSingleChatActivityOther chat = Robolectric.buildActivity(OpenSingleChatActivityOther.class, intent).setup().get();
        RecyclerView messages = chat.findViewById(R.id.rw_Chat_List);
        waitFor(() -> text(messages, 1, R.id.tv_message) != null);
        assertEquals(Arrays.asList("ping", "pong"), texts(messages, R.id.tv_message));

        touch(messages, 0, true);
        action(chat, "Select all");
        action(chat, "Delete");
        waitFor(chat::isFinishing);
        // Only Dan's messages and title go; Team's single message remains.
        assertEquals(0, db.countOtherAppMessages("Dan"));
        assertFalse(db.hasOtherAppTitle("Dan"));
        assertEquals(1, db.countOtherAppMessages("Team"));
        // The list hears the screen's broadcast and drops Dan.
        waitFor(() -> Arrays.asList("Team").equals(texts(others, R.id.tv_chat_name)));
    }

    private int chatScreenReceivers() {
        // Sums the receivers registered for the two broadcast actions the single-chat screens
        // listen to.
        return shadowOf(app).getReceiversForIntent(new Intent("com.whatsdelete.view.deleted.message.recovery.USER_ACTION")).size()
                + shadowOf(app).getReceiversForIntent(new Intent("com.whatsdelete.view.deleted.message.recovery.USER_ACTION_OTHER")).size();
    }

    @Test
    public void moveToTopBeforeTheFirstLoadAndClosedChatScreensLeaveNoReceiver() {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // first loads still running
        int before = chatScreenReceivers();
        ActivityController<OpenSingleChatActivity> chat = Robolectric.buildActivity(OpenSingleChatActivity.class).setup();
        ActivityController<OpenSingleChatActivityOther> other = Robolectric.buildActivity(OpenSingleChatActivityOther.class).setup();
        other.get().findViewById(R.id.img_move_top).performClick();
        // Tapping move-to-top before any load finishes must not throw. Each screen adds exactly
        // one receiver, hence before + 2.
        assertEquals(before + 2, chatScreenReceivers());
        chat.pause().stop().destroy();
        other.pause().stop().destroy();
        // Destroying both screens must unregister both receivers.
        assertEquals(before, chatScreenReceivers());
    }

    @Test
    public void aDateThatDoesNotReadPutsTheChatLastWithNoTime() throws Exception {
        db.insertChatTitle("Alice", "2024-03-01 09:15:00.000");
        // A date in another format cannot be read, so Eve lists after Alice with an empty time.
        db.insertChatTitle("Eve", "1 March 2024");
        db.insertChat("Eve", "hey", "0");
        db.insertOtherAppTitle("Team", "2024-03-01 09:15:00.000");
        // The unreadable date also puts Old after Team in the Others tab.
        db.insertOtherAppTitle("Old", "1 March 2024");
        MainActivity main = openChatsPage();
        RecyclerView chats = list(main, ChatTitlesFragment.class);
        waitFor(() -> "hey".equals(text(chats, 1, R.id.tv_last_message)) && "09:15 AM".equals(text(chats, 0, R.id.tv_date)));
        assertEquals(Arrays.asList("Alice", "Eve"), texts(chats, R.id.tv_chat_name));
        assertEquals("", text(chats, 1, R.id.tv_date));

        ((TabLayout) main.findViewById(R.id.tbl_pages)).getTabAt(1).select();
        RecyclerView others = list(main, ChatListFragment.class);
        waitFor(() -> Arrays.asList("Team", "Old").equals(texts(others, R.id.tv_chat_name)));
    }

    @Test
    public void chatListsRemadeWithTheirPageKeepOneReloadReceiverEach() {
        FragmentManager pages = openChatsPage().getSupportFragmentManager();
        Fragment chatsPage = pages.findFragmentByTag("android:switcher:" + R.id.main_pager + ":2");
        // The main pager detaches a page that leaves its window and attaches it on return.
        pages.beginTransaction().detach(chatsPage).commitNow();
        // Reattaching recreates the page's child lists.
        pages.beginTransaction().attach(chatsPage).commitNow();
        idle(100);
        for (String action : new String[]{"USER_ACTION", "USER_ACTION_OTHER"}) {
            int receivers = 0;
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                if (wrapper.getIntentFilter().hasAction("com.whatsdelete.view.deleted.message.recovery." + action)) receivers++;
            }
            // Exactly one receiver per action means the recreated lists did not add to the earlier
            // registrations.
            assertEquals(action, 1, receivers);
        }
    }
}
