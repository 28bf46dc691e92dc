package com.cyvilor.netconfig.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cyvilor.netconfig.R;

import java.util.List;

/**
 * Rows of the "name:address" strings it is given.
 */
public class DeviceNameListAdapter extends ArrayAdapter<String> {

    public DeviceNameListAdapter(List<String> devices, Context context) {
        super(context, R.layout.device_name, devices);
    }
}
