/*
 * Binds a RecyclerView list of chats. Each row shows an avatar found by matching the chat title
 * against media file names, the title, and the last message, title date and unread count read from
 * DatabaseHelper on a background task. onCreateViewHolder inflates a row and ChatViewHolder caches
 * its views. onBindViewHolder fills them and starts loadChatInfo, whose onPostExecute writes the
 * database values into the row on the main thread, passing the stored date through formatTime. A
 * row is coloured as selected when its visibleChats entry is contained in selectedChats, lists the
 * caller keeps and can change through the public fields.
 */
package com.teltezo.recovery.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.teltezo.recovery.database.DatabaseHelper;
import com.teltezo.recovery.database.StringPair;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows are read from chats by position, while the selection colour looks up visibleChats at that
 * same position. The two lists must stay index-aligned, or binding throws or colours the wrong
 * row.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {


    private ArrayList<String> mediaPaths;
    private List<StringPair> chats;
    public List<StringPair> visibleChats;
    public List<StringPair> selectedChats;
    DatabaseHelper databaseHelper;
    Context context;

    public ChatListAdapter(Context context, List<StringPair> chats, ArrayList<String> mediaPath, List<StringPair> visibleChats, List<StringPair> selectedChats) {
        this.context = context;
        mediaPaths = mediaPath;
        this.chats = chats;
        this.visibleChats = visibleChats;
        this.selectedChats = selectedChats;
        databaseHelper = new DatabaseHelper(this.context);

    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowforlistviewallchat, parent, false);

        return new ChatViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Returns the first path whose file name, minus its last four characters, equals the title:
     * '/media/Team.jpg' gives 'Team.jpg', then 'Team', which matches title 'Team'. With no match
     * it returns the logo resource id, which Glide also accepts, hence the Object type. Only a dot
     * and a three-letter extension are stripped, so 'Team.jpeg' leaves 'Team.' and does not match.
     * A file name under four characters makes substring throw.
     */
    public Object findMediaPath(String chatTitle) {
        int a;
        String fileName;
        for (a = 0; a < mediaPaths.size(); a++) {
            fileName = mediaPaths.get(a).substring(mediaPaths.get(a).lastIndexOf("/") + 1);
            if (chatTitle.equals(fileName.substring(0, fileName.length() - 4))) {
                return mediaPaths.get(a);
            }
        }
        return R.drawable.logo;
    }

    public String getChatTitle(int position) {
        return this.chats.get(position).getFirst();
    }

    @Override
    public void onBindViewHolder(final ChatViewHolder holder, int position) {
        final String chatTitle = this.chats.get(position).getFirst();
        // A failure building the avatar request leaves the logo, not a recycled row's avatar, and
        // the row's text still gets bound.
        try {
            // Both caches are off, so each bind reads the file from storage again and a replaced
            // avatar at the same path shows instead of a cached image.
            RequestBuilder<Drawable> request = Glide.with(this.context).load(findMediaPath(chatTitle));
            request.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true));
            request.into(holder.avatar);
        }catch (Exception e){
            holder.avatar.setImageResource(R.drawable.logo);
        }
        holder.title.setText(chatTitle);
        // Starts a new background query on every bind; the text views are filled later, when that
        // task finishes.
        loadChatInfo(chatTitle, holder.lastMessage, holder.date, holder.unreadCount, holder.unreadLayout);
        // List.contains compares with StringPair's equals, so a selected entry need not be the
        // same object as the visible one.
        holder.itemLayout.setBackgroundColor((this.selectedChats.contains(this.visibleChats.get(position))) ? ContextCompat.getColor(this.context, R.color.list_item_selected_state) : ContextCompat.getColor(this.context, R.color.list_item_normal_state));
    }

    @SuppressLint("StaticFieldLeak")
    private void loadChatInfo(final String title,
                              final TextView lastMessage,
                              final TextView date,
                              final TextView unreadCount,
                              final RelativeLayout unreadLayout) {

        // doInBackground runs the three DatabaseHelper reads off the main thread and keeps the
        // results in the task's fields; onPostExecute then sets the views on the main thread.
        new AsyncTask<Void, Void, Void>() {
            String message;
            String dateStr;
            int unread;

            @Override
            protected void onPreExecute() {


            }

            @Override
            protected Void doInBackground(Void... voids) {
                message = databaseHelper.getLastChatMessage(title);
                dateStr = databaseHelper.getChatDate(title);
                unread = databaseHelper.getUnreadCount(title);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                lastMessage.setText(message);

                date.setText(formatTime(dateStr));

                // A zero count hides the badge, and getUnreadCount also returns zero for a title
                // with no row. INVISIBLE keeps the badge's space in the layout.
                if (unread > 0) {
                    unreadLayout.setVisibility(View.VISIBLE);
                    unreadCount.setText("" + unread);

                } else {
                    unreadLayout.setVisibility(View.INVISIBLE);
                }
            }
        }.execute();

    }

    /**
     * Input must match "yyyy-MM-dd K:mm:ss.SSS", where K is the hour 0–11; a time part of
     * "3:05:09.120" comes out as "03:05 AM". A missing or unreadable date gives no time.
     */
    private String formatTime(String time) {
        Log.e("TimeOnly", "" + time);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd K:mm:ss.SSS");
        Date date1 = null;

        try {
            date1 = df.parse(time);
            Log.e("TimeOnly1", date1.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        // 'hh' gives a two-digit 12-hour clock and 'a' the AM/PM marker, both in the default
        // locale.
        String sDate = new SimpleDateFormat("hh:mm a").format(date1);
        Log.e("TimeOnly2", sDate);
        return sDate;

    }


    class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView avatar;
        TextView lastMessage;
        TextView date;
        TextView unreadCount;
        RelativeLayout circleLayout;
        RelativeLayout itemLayout;
        RelativeLayout unreadLayout;


        ChatViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_chat_name);
            circleLayout = itemView.findViewById(R.id.rl_circle);
            avatar = itemView.findViewById(R.id.iv_circle);
            itemLayout = itemView.findViewById(R.id.ll_listitem);
            lastMessage = itemView.findViewById(R.id.tv_last_message);
            date = itemView.findViewById(R.id.tv_date);
            unreadLayout = itemView.findViewById(R.id.rl_unread_msg);
            unreadCount = itemView.findViewById(R.id.tv_unread_msg);

        }
    }

}
