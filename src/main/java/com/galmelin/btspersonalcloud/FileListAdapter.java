/*
 * Binds a list of RemoteFile entries to rows of a list view. Each row shows the entry's last path
 * segment and a folder or file icon. The list is kept here, not in the ArrayAdapter base, so
 * getCount and getItem read it directly and setFiles swaps it whole. Each row caches its two child
 * views in a ViewHolder stored as the view's tag, and one shared flag enables or disables every
 * row at once.
 */
package com.galmelin.btspersonalcloud;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import common.DrawableIds;
import com.galmelin.btspersonalcloud.ViewIds;

import java.io.File;
import java.util.List;

public class FileListAdapter extends ArrayAdapter {
    private int layoutRes;
    private List files;
    private boolean enabled;

    FileListAdapter(Context context, int layout, List items) {
        // The base adapter is given no items, so every count and lookup goes through files
        // instead.
        super(context, layout);
        files = items;
        layoutRes = layout;
        enabled = true;
    }

    private class ViewHolder {
        TextView nameView;
        ImageView iconView;
    }

    @Override
    public RemoteFile getItem(int index) {
        return (RemoteFile) files.get(index);
    }

    /**
     * One flag covers every row, and isEnabled ignores the position.
     */
    public void setItemsEnabled(boolean enabled) { this.enabled = enabled; }
    public void setFiles(List list) { files = list; }

    @Override
    public int getCount() {

        return files.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // A new row looks up its child views once and keeps them in the tag; a recycled row reuses
        // that holder.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                view = inflater.inflate(layoutRes, parent, false);
            }
            holder = new ViewHolder();
            if (view != null) {
                holder.nameView = view.findViewById(ViewIds.file_name);
                holder.iconView = view.findViewById(ViewIds.file_icon);
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }

        RemoteFile entry = this.getItem(position);
        String type = entry.getMimeType();

        File file = new File(entry.getRemotePath());
        // The shown name is the last path segment, so a remote path of /photos/a.jpg shows as
        // a.jpg.
        String name = file.getName();
        holder.nameView.setText(name);

        // Only the exact type DIR gets the folder icon; any other type, such as FILE, gets the
        // file icon.
        if (type.contentEquals("DIR")) {
            holder.iconView.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.ic_folder, getContext().getTheme()));
        } else {
            holder.iconView.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.ic_file, getContext().getTheme()));
        }

        if (view != null) {
            // Alpha zero makes the row transparent. Setting it on every bind clears any colour
            // left on a recycled row.
            view.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff));
        }

        return view;
    }

    @Override
    public boolean isEnabled(int pos) { return enabled; }

}
