/*
 * Adapts a list of NextCloud RemoteFile entries to list rows showing a name and a folder or file
 * icon. The list is kept in its own field and is never passed to ArrayAdapter, so getCount and
 * getItem read only that field and setItems swaps in the whole list. getView reuses recycled rows
 * through a ViewHolder stored in the view tag. setEnabled switches clickability for every row at
 * once through isEnabled.
 */
package com.galmelin.btsnextcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import resources.ActivityViewIds;
import resources.DrawableIds;

import java.io.File;
import java.util.List;

public class RemoteFileAdapter extends ArrayAdapter {

    private int layoutResId;

    /**
     * This is a raw List. getItem casts each element to RemoteFile, so any element of another type
     * throws ClassCastException.
     */
    private List items;

    private boolean enabled;

    RemoteFileAdapter(Context context, int layoutResourceId, List items) {
        // The list is not handed to the superclass, so ArrayAdapter's add and clear do not change
        // what is shown.
        super(context, layoutResourceId);

        this.items = items;
        this.layoutResId = layoutResourceId;

        enabled = true;
    }

    @Override
    public RemoteFile getItem(int position) {
        return (RemoteFile)items.get(position);
    }

    public void setEnabled(boolean value) {

        enabled = value;
    }

    public void setItems(List newItems) {
        items = newItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    private class ViewHolder {
        TextView nameView;
        ImageView iconView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;

        if (view == null) {

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                view = inflater.inflate(layoutResId, parent, false);
            }
            holder = new ViewHolder();

            if (view != null) {
                holder.nameView = view.findViewById(ActivityViewIds.name_view);
                holder.iconView = view.findViewById(ActivityViewIds.icon_view);

                view.setTag(holder);
            }

        } else {
            // A recycled view already holds its ViewHolder in its tag from when it was inflated.
            holder = (ViewHolder)view.getTag();
        }

        RemoteFile item = getItem(position);

        String mimeType = item.getMimeType();

        // Only the last path segment is shown. For example, "/Photos/a.jpg" gives "a.jpg", and
        // "/Photos/" gives "Photos" because File drops the trailing separator.
        holder.nameView.setText(new File(item.getRemotePath()).getName());

        // Only an exact "DIR" gets the folder icon, and every other MIME type gets the file icon.
        if (mimeType.contentEquals("DIR")) {
            holder.iconView.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.folder_icon, getContext().getTheme()));
        }
        else {
            holder.iconView.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.file_icon, getContext().getTheme()));
        }

        if (view != null) {
            // An alpha of 0x00 makes the background fully transparent, which resets a recycled
            // row's background.
            view.setBackgroundColor(0x00ffffff);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {

        return enabled;
    }
}
