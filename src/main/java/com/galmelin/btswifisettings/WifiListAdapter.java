/*
 * Fills a list view with Wi-Fi scan results, one row per result showing the network name, a lock
 * icon and a signal icon. The lock icon depends on the security type that WifiSecurity reads from
 * the result's capabilities text. The list is held by reference, and setResults only swaps it, so
 * the owning view must be told separately that the data changed.
 */
package com.galmelin.btswifisettings;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import wifiresources.Drawables;
import wifiresources.Ids;
import wifiresources.Layouts;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {
    Context context;
    /**
     * Raw list whose elements must be ScanResult objects, because getView casts each one; any
     * other element type throws ClassCastException when its row is drawn.
     */
    List results;

    /**
     * Static, so every adapter shares one inflater and each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;

    public WifiListAdapter(Context context, List results) {
        this.context = context;

        this.results = results;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void setResults(List results) {
        this.results = results;
    }

    @Override
    public int getCount() {
        // A null list throws here, so callers must pass an empty list rather than null.
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids move whenever the list is reordered or replaced.
        return position;
    }

    public class ViewHolder {
        TextView ssid;
        ImageView lockIcon;
        ImageView signalIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder and a freshly inflated row are made on every call, and convertView is
        // never reused.
        ViewHolder holder = new ViewHolder();

        View rowView = inflater.inflate(Layouts.wifi_list_item, null);

        holder.ssid = rowView.findViewById(Ids.ssid_name);
        holder.lockIcon = rowView.findViewById(Ids.lock_icon);
        holder.signalIcon = rowView.findViewById(Ids.signal_icon);

        holder.ssid.setText(((ScanResult)results.get(position)).SSID);

        // Default shares the NONE branch, so any unexpected type shows the unlocked icon.
        switch (WifiSecurity.securityOf((ScanResult) results.get(position))) {
            default:
            case NONE:
                holder.lockIcon.setImageResource(Drawables.ic_unlocked);
                break;
            case WEP:
            case WPA:
            case EAP:
                holder.lockIcon.setImageResource(Drawables.ic_locked);
                break;
        }

        // With 4 levels the platform maps the RSSI to 0 through 3, with stronger signals giving
        // higher numbers; default falls through to the weakest icon.
        switch (WifiManager.calculateSignalLevel(((ScanResult)results.get(position)).level, 4)) {
            case 0:
            default:
                holder.signalIcon.setImageResource(Drawables.ic_signal_0);
                break;
            case 1:
                holder.signalIcon.setImageResource(Drawables.ic_signal_1);
                break;
            case 2:
                holder.signalIcon.setImageResource(Drawables.ic_signal_2);
                break;
            case 3:
                holder.signalIcon.setImageResource(Drawables.ic_signal_3);
                break;
        }

        return rowView;

    }

}
