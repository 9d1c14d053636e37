/*
 * Shows Google Drive File entries as rows, each with a name and an icon. The icon is the folder
 * icon for the Drive folder MIME type and the file icon for anything else. The adapter keeps its
 * own list instead of ArrayAdapter's storage, so getCount and getItem read that list and setItems
 * swaps it. setItems does not notify observers, so a caller must follow it with
 * notifyDataSetChanged. One enabled flag covers every row at once, and rows are recycled through a
 * ViewHolder stored in each view's tag.
 */
package com.galmelin.btsgoogledrive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import drive.IconResources;
import drive.ItemViewIds;

import java.util.List;

//////////////////////////////////////////////////////////////////////////////
public class DriveFileAdapter extends ArrayAdapter
{
    /**
     * Raw list of Drive File objects; getItem casts each element to File, so an element of any
     * other type fails at that cast.
     */
    private List items;
    private int rowLayoutId;
    /**
     * Applies to every position alike, because isEnabled ignores the position it is given.
     */
    private boolean enabled;
//////////////////////////////////////////////////////////////////////////////
    public DriveFileAdapter(Context context_, int rowLayoutId_, List items_)
    {
        // Only the layout id goes to the superclass, so its internal list stays empty; the
        // overrides below read items instead.
        super(context_, rowLayoutId_);

        items = items_;
        rowLayoutId = rowLayoutId_;
        enabled = true;
    }
//////////////////////////////////////////////////////////////////////////////
    public void setEnabled(boolean enabled_)
    {
        enabled = enabled_;
    }
//////////////////////////////////////////////////////////////////////////////
    public void setItems(List items_)
    {
        // Replaces the list reference without notifying observers; the view shows the new rows
        // only after notifyDataSetChanged.
        items = items_;
    }
//////////////////////////////////////////////////////////////////////////////
    public int getCount()
    {
        return items.size();
    }
//////////////////////////////////////////////////////////////////////////////
    public File getItem(int position)
    {
        return (File) items.get(position);
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isEnabled(int position)
    {
        // An AdapterView treats rows reporting false as not clickable, so one false here blocks
        // clicks on every row.
        return enabled;
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView;
        ViewHolder holder;

        // No recycled row: inflate a new one and cache its two child views in a holder kept as the
        // tag. A recycled row reuses the holder already in its tag, which skips the findViewById
        // lookups.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null)
            {
                // attachToRoot is false, so the parent's layout params apply while the AdapterView
                // adds the row itself.
                rowView = inflater.inflate(rowLayoutId, parent, false);
            }
            else
            {
                rowView = null;
            }

            holder = new ViewHolder();

            if (rowView != null)
            {
                holder.nameView = rowView.findViewById(ItemViewIds.nameText);
                holder.iconView = rowView.findViewById(ItemViewIds.iconImage);
                rowView.setTag(holder);
            }
        } else
        {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        File fileItem = getItem(position);
        String mimeType = fileItem.getMimeType();

        holder.nameView.setText(fileItem.getName());

        // Only this exact MIME type gets the folder icon; every other type, including other Google
        // document types, gets the file icon.
        if (mimeType.contentEquals("application/vnd.google-apps.folder"))
        {
            holder.iconView.setImageDrawable(getContext().getResources().getDrawable(IconResources.folderIcon, getContext().getTheme()));
        } else
        {
            holder.iconView.setImageDrawable(getContext().getResources().getDrawable(IconResources.fileIcon, getContext().getTheme()));
        }

        if (rowView != null)
        {
            // The alpha byte is 00, so the background is fully transparent; it is set on every
            // call so a recycled row carries no earlier color.
            rowView.setBackgroundColor(0x00ffffff);
        }

        return rowView;
    }

    private class ViewHolder
    {
        TextView nameView;
        ImageView iconView;
    }
}
//////////////////////////////////////////////////////////////////////////////
