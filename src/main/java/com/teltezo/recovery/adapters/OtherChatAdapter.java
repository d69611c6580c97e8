/*
 * Binds a RecyclerView list of chat titles with an avatar and a selection colour. It uses the same
 * title-to-file matching and selection lookup as ChatListAdapter but makes no database reads, so
 * rows show no last message, date or unread count. onBindViewHolder reads the title from chats by
 * position and checks the visibleChats entry at that same position against selectedChats, so both
 * lists need an entry for every position chats covers.
 */
package com.teltezo.recovery.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.teltezo.recovery.database.StringPair;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.util.ArrayList;
import java.util.List;

public class OtherChatAdapter extends RecyclerView.Adapter<OtherChatAdapter.OtherChatViewHolder> {


    private ArrayList<String> mediaPaths;
    private List<StringPair> chats;
    public List<StringPair> visibleChats;
    public List<StringPair> selectedChats;
    Context context;

    public OtherChatAdapter(Context context, List<StringPair> chats, ArrayList<String> mediaPath, List<StringPair> visibleChats,List<StringPair> selectedChats) {
        this.context = context;
        this.mediaPaths = mediaPath;
        this.chats = chats;
        this.visibleChats = visibleChats;
        this.selectedChats = selectedChats;

    }


    @Override
    public int getItemCount() {
        return chats.size();
    }


    /**
     * Strips the directory and the last four characters of each file name before comparing, so
     * '/media/Team.png' matches title 'Team'. With no match it returns the logo's resource id,
     * which Glide loads in place of a path.
     */
    public Object findMediaPath(String title) {
        int a;
        String name;
        for (a = 0; a < mediaPaths.size(); a++) {
            name = mediaPaths.get(a).substring(mediaPaths.get(a).lastIndexOf("/") + 1);
            if (title.equals(name.substring(0, name.length() - 4))) {
                return mediaPaths.get(a);
            }
        }
        return R.drawable.logo;
    }


    public String getChatTitle(int position) {
        return this.chats.get(position).getFirst();
    }

    @Override
    public void onBindViewHolder(OtherChatViewHolder holder, int position) {
        String title = this.chats.get(position).getFirst();

        try {
            RequestBuilder<Drawable> request = Glide.with(this.context).load(findMediaPath(title));
            // With disk and memory caching off, each bind decodes the avatar file again, so a file
            // replaced under the same name shows anew.
            request.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true));
            request.into(holder.avatar);
        }catch (Exception e){
            holder.avatar.setImageResource(R.drawable.logo);
        }

        // With a null title setText is skipped, so a recycled row keeps the name it showed before.
        // A null title also makes findMediaPath throw whenever any media path exists; the catch
        // above then shows the logo.
        if (title != null) {
            holder.title.setText(title);

        }

        // A row counts as selected when selectedChats.contains finds its visibleChats entry by
        // equals. Every bind sets one of the two colours, so a recycled row never keeps its old
        // one.
        holder.itemLayout.setBackgroundColor((this.selectedChats.contains(this.visibleChats.get(position))) ? ContextCompat.getColor(this.context, R.color.list_item_selected_state) : ContextCompat.getColor(this.context, R.color.list_item_normal_state));


    }

    @Override
    public OtherChatAdapter.OtherChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowforlistotherchat, parent, false);
        return new OtherChatAdapter.OtherChatViewHolder(v);
    }


    /**
     * Holds the views found once per inflated row, so binding does not search the layout again.
     */
    class OtherChatViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView avatar;
        RelativeLayout circleLayout;
        RelativeLayout itemLayout;


        OtherChatViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.tv_chat_name);
            this.circleLayout = itemView.findViewById(R.id.rl_circle);
            this.avatar = itemView.findViewById(R.id.iv_circle);
            this.itemLayout = itemView.findViewById(R.id.ll_listitem);
        }
    }

}
