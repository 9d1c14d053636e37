/*
 * Supplies list rows for remote files, each showing the last segment of the remote path next to a
 * folder or file icon. Row data comes from the adapter's own list, not from ArrayAdapter's
 * internal storage, because getItem and getCount are overridden to read it. The selectable flag
 * enables or disables every row at once.
 */
package com.galmelin.btswebdav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import res.DrawableIds;
import res.ViewIds;

import java.io.File;
import java.util.List;

public class RemoteFileAdapter extends ArrayAdapter
{
    /**
     * Raw list of RemoteFile objects; getItem casts each element, so any other element type fails
     * with a ClassCastException.
     */
    private List items;
    private int itemLayout;
    private boolean selectable;

    RemoteFileAdapter(Context context, int layout, List items)
    {
        super(context, layout);
        this.items = items;
        this.itemLayout = layout;
        this.selectable = true;
    }

    @Override
    public RemoteFile getItem(int index)
    {
        return (RemoteFile)items.get(index);
    }

    public void setSelectable(boolean enabled)
    {
        selectable = enabled;
    }

    /**
     * Only swaps the reference; it does not notify the adapter's observers, so a shown list
     * changes only after the caller notifies them.
     */
    public void setItems(List items)
    {
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run once per inflated row.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View newView = null;
            if (inflater != null)
            {
                newView = inflater.inflate(itemLayout, parent, false);
            }
            holder = new ViewHolder();
            if (newView != null)
            {
                holder.nameView = newView.findViewById(ViewIds.file_name);
                holder.iconView = newView.findViewById(ViewIds.file_icon);
                newView.setTag(holder);
                convertView = newView;
            }
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        RemoteFile item = getItem(position);
        String mimeType = item.getMimeType();
        File path = new File(item.getRemotePath());
        holder.nameView.setText(path.getName());

        // The mime type is compared with "DIR", the marker WebdavHelper sets for folders; every
        // other value gets the file icon.
        if (mimeType.contentEquals("DIR"))
        {
            holder.iconView.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.ic_folder, getContext().getTheme()));
        }
        else
        {
            holder.iconView.setImageDrawable(getContext().getResources().getDrawable(DrawableIds.ic_file, getContext().getTheme()));
        }

        if (convertView != null)
        {
            // Alpha 0x00 makes the background fully transparent, which also clears any colour left
            // on a recycled row.
            convertView.setBackgroundColor(0x00FFFFFF);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // The same answer for every position, so setSelectable(false) disables all rows together.
        return selectable;
    }

    private class ViewHolder
    {
        TextView nameView;
        ImageView iconView;
    }
}
