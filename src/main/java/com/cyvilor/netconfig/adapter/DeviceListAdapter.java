/*
 * Binds a list of com.b.a.c.b entries to ListView rows inflated from item_device, putting each
 * entry's a() text in tv_name and its b() text in tv_mac. The list is held by reference, so the
 * owner changes its entries and then calls notifyDataSetChanged for the rows to follow.
 */
package com.cyvilor.netconfig.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvilor.netconfig.R;

import java.util.List;

/**
 * Rows with each found BLE device's name and MAC address, over the list it is given.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held, not copied: getCount and getView read it again on every layout pass.
     */
    private final List<com.b.a.c.b> devices;

    public DeviceListAdapter(Context context, List<com.b.a.c.b> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the inflated views, so only a fresh one is inflated. Both
        // texts are set every time because a reused row may still show an earlier entry.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        com.b.a.c.b device = devices.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(device.a());
        ((TextView) convertView.findViewById(R.id.tv_mac)).setText(device.b());
        return convertView;
    }
}
