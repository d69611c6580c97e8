/*
 * Reuses FileGridAdapter's cells and selection for the documents page, replacing the thumbnail
 * step with a fixed icon and the file name.
 */
package com.teltezo.recovery.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.List;

/**
 * The documents grid: FileGridAdapter's cells and selection, with the file name on a plain
 * placeholder instead of a thumbnail.
 */
public class DocumentFileAdapter extends FileGridAdapter {

    public DocumentFileAdapter(Context context, List<File> files) {
        // 6 is the documents page's index in MainActivity. type is never read here, because
        // bindCell is replaced.
        super(context, files, 6);
    }

    @Override
    protected void bindCell(View cell, File file) {
        ((ImageView) cell.findViewById(R.id.iv_thumbnail)).setImageResource(R.drawable.grids_document);
        TextView name = cell.findViewById(R.id.tv_file_name);
        name.setVisibility(View.VISIBLE);
        name.setText(file.getName());
        // These are set on every bind because cells are reused.
        cell.findViewById(R.id.iv_play).setVisibility(View.GONE);
    }
}
