/*
 * Binds the messages of one chat to bubble rows. Text and date come from each TripleString, side
 * and colour from its third value, and a highlight appears when the matching item is selected.
 * While binding it also writes into the static date header of OpenSingleChatActivity, skipping
 * that step when the field is null.
 */
package com.teltezo.recovery.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.recovery.AppActivities.OpenSingleChatActivity;
import com.teltezo.recovery.database.TripleString;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.util.List;

/**
 * One bubble per message of a chat. A row's third value is "1" for a message this app sent (shown
 * on the right), "0" for a received one and null for another app's message (both on the left).
 * Like ChatListAdapter, rows come from messages by position and the highlight from displayedItems at
 * that same position.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    /**
     * Bubble fill colours, packed as ARGB ints and applied directly rather than through resources.
     */
    private static final int SENT_BUBBLE = 0xFFDCF8C6;
    private static final int RECEIVED_BUBBLE = 0xFFFFFFFF;

    private List<TripleString> messages;
    public List<TripleString> displayedItems;
    public List<TripleString> selectedItems;
    Context context;

    public ChatAdapter(Context context, List<TripleString> messages, List<TripleString> displayedItems, List<TripleString> selectedItems) {
        this.context = context;
        this.messages = messages;
        this.displayedItems = displayedItems;
        this.selectedItems = selectedItems;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowforchatmessage, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // The count comes from messages alone, so displayedItems must have at least as many
        // entries or onBindViewHolder throws.
        return messages.size();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        TripleString message = messages.get(position);
        // The constant comes first, so a null third value reads as not sent instead of throwing.
        boolean sent = "1".equals(message.getThird());

        holder.text.setText(message.getFirst());
        holder.date.setText(message.getSecond());
        // The header above the list shows the date of the rows being bound.
        if (OpenSingleChatActivity.dateText != null) {
            // Rows are bound as they scroll into view, so the header ends up with the date of the
            // last row bound, from whichever end of the list it came.
            OpenSingleChatActivity.dateText.setText(message.getSecond());
        }
        // Gravity on the row layout moves the bubble to the right for sent messages and to the
        // left otherwise.
        holder.itemLayout.setGravity(sent ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundColor(sent ? SENT_BUBBLE : RECEIVED_BUBBLE);
        holder.itemLayout.setBackgroundColor((this.selectedItems.contains(this.displayedItems.get(position))) ? ContextCompat.getColor(this.context, R.color.list_item_selected_state) : ContextCompat.getColor(this.context, R.color.list_item_normal_state));
    }

    public void notifyChanged() {
        // Redraws every row, which is how changes to the selection and highlight become visible.
        notifyDataSetChanged();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        LinearLayout bubble;
        TextView text;
        TextView date;

        MessageViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.ll_message_row);
            bubble = itemView.findViewById(R.id.ll_bubble);
            text = itemView.findViewById(R.id.tv_message);
            date = itemView.findViewById(R.id.tv_message_date);
        }
    }
}
