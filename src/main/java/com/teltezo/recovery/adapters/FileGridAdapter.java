/*
 * Backs a grid of files. getView reuses or inflates a cell, lets bindCell fill it and shows the
 * selection mark when the position is selected. Subclasses override only bindCell, so selection
 * and recycling stay here. Positions, not files, are stored, so they hold only while files is
 * unchanged; updateFiles is the way to swap the list.
 */
package com.teltezo.recovery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the media grids. type is the page's index in MainActivity: 0 images, 1 videos,
 * 3 statuses. The selection is kept here as positions into files; toggleSelection and selectAll
 * hand back a copy of it.
 */
public class FileGridAdapter extends BaseAdapter {

    protected Context context;
    protected List<File> files;
    private final int type;
    private final List<Integer> selectedPositions = new ArrayList<>();

    public FileGridAdapter(Context context, List<File> files, int type) {
        this.context = context;
        this.files = files;
        this.type = type;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grids_cell_file, parent, false);
        bindCell(view, files.get(position));
        view.findViewById(R.id.iv_selected).setVisibility(
                selectedPositions.contains(position) ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Images and videos show a Glide thumbnail; videos (every file of the video page, and mp4
     * statuses) carry the play mark.
     */
    protected void bindCell(View cell, File file) {
        cell.findViewById(R.id.tv_file_name).setVisibility(View.GONE);
        Glide.with(context).load(file).into((ImageView) cell.findViewById(R.id.iv_thumbnail));
        // type 1 gives every file the play mark. On other pages only names ending in .mp4, in any
        // letter case, get it.
        boolean video = type == 1 || file.getName().toLowerCase().endsWith(".mp4");
        cell.findViewById(R.id.iv_play).setVisibility(video ? View.VISIBLE : View.GONE);
    }

    public List<Integer> toggleSelection(int position) {
        // Integer.valueOf makes this remove the value rather than the element at that index.
        // Example: with selection [2, 5], toggling 5 removes it and leaves [2]; toggling 3 then
        // adds it and gives [2, 3].
        if (!selectedPositions.remove(Integer.valueOf(position))) {
            selectedPositions.add(position);
        }
        notifyDataSetChanged();
        // A copy, so callers cannot change the selection without going through these methods.
        return new ArrayList<>(selectedPositions);
    }

    public List<Integer> selectAll() {
        // Clearing first keeps each position only once; an empty list leaves the selection empty.
        selectedPositions.clear();
        for (int i = 0; i < files.size(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
        return new ArrayList<>(selectedPositions);
    }

    /**
     * A new list invalidates the old positions, so the selection is cleared with it.
     */
    public void updateFiles(List<File> files) {
        this.files = files;
        selectedPositions.clear();
        notifyDataSetChanged();
    }
}
